/*
 * Fetches a slice of liked ideas for a book chapter, in a session task that uses the service's
 * current account. It delivers the list to a ListResultCallback. onSessionTry stores the reply in
 * result, and onSessionSucceeded reads it. onSessionFailed reports an empty message.
 */
package app.cloud.books;

import java.util.LinkedList;

import app.http.RequestOptions;
import app.http.ValueHolder;
import app.api.book.IdeaApiClient;

class LikedIdeasTask
extends BookOrderService.SessionTask {
    private ValueHolder result = null;
    final BookOrderService service;
    final String bookId;
    final long chapterId;
    final int mode;
    final int start;
    final int count;
    final BookOrderService.ListResultCallback callback;

    LikedIdeasTask(BookOrderService service, RequestOptions requestOptions, String bookId, long chapterId, int mode, int start, int count, BookOrderService.ListResultCallback callback) {
        super(requestOptions);
        this.service = service;
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.mode = mode;
        this.start = start;
        this.count = count;
        this.callback = callback;
    }

    @Override
    public void onSessionFailed() {
        this.callback.onFailed("");
    }

    @Override
    public void onSessionSucceeded() {
        if (this.result != null && this.result.statusCode == 0) {
            // Status 0 passes result.value on as a LinkedList. Otherwise result.reason goes to
            // onFailed.
            this.callback.onSucceeded((LinkedList)this.result.value);
        } else {
            this.callback.onFailed(this.result.reason);
        }
    }

    @Override
    public void onSessionTry() throws Exception {
        IdeaApiClient ideaApiClient = new IdeaApiClient(this, this.service.accountManager.getAccount());
        // mode, start and count go into the request unchanged, after the book id and chapter id.
        this.result = ideaApiClient.fetchLikedIdeas(this.bookId, this.chapterId, this.mode, this.start, this.count);
    }
}
