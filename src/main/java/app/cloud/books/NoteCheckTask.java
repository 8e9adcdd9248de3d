/*
 * Checks each note in the listener's list against the server and keeps the ones whose status check
 * returns 0. onSessionTry fills validItems, and onSessionSucceeded compares its size with the size
 * of the input list. Example: three notes with two passing give a size mismatch, so onFailed
 * receives an empty message and the two valid notes.
 */
package app.cloud.books;

import java.util.LinkedList;

import app.http.RequestOptions;
import app.http.ValueHolder;
import app.login.core.Account2;
import app.api.book.IdeaApiClient;

class NoteCheckTask
extends BookOrderService.SessionTask {
    final NoteCheckAccountListener listener;
    final Account2 account;
    /**
     * Collects the notes that passed, in input order.
     */
    LinkedList<ServerNote> validItems = new LinkedList<>();

    NoteCheckTask(NoteCheckAccountListener listener, RequestOptions requestOptions, Account2 account) {
        super(requestOptions);
        this.listener = listener;
        this.account = account;
    }

    @Override
    public void onSessionFailed() {
        // Session failure reports a null list, unlike a partial failure, which reports the notes
        // that passed.
        this.listener.callback.onFailed("", null);
    }

    @Override
    public void onSessionSucceeded() {
        if (this.validItems.size() == this.listener.notes.size()) {
            this.listener.callback.onSucceeded();
        } else {
            this.listener.callback.onFailed("", this.validItems);
        }
    }

    @Override
    public void onSessionTry() throws Exception {
        IdeaApiClient ideaApiClient = new IdeaApiClient(this, this.account);
        for (ServerNote serverNote : (LinkedList<ServerNote>) this.listener.notes) {
            ValueHolder valueHolder = ideaApiClient.checkStatus(serverNote.getServerId());
            // A note whose check returns a non-zero status is skipped without stopping the loop.
            if (valueHolder.statusCode != 0) continue;
            this.validItems.add(serverNote);
        }
    }
}
