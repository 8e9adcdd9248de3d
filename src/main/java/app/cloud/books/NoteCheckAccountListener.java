/*
 * Starts a status check over a list of server notes once an account is found. Lookup failures go
 * to the NoteListCallback with a null list. Unlike the other listeners in this package, it opens
 * the NoteCheckTask without adding it to the service's task list.
 */
package app.cloud.books;

import java.util.LinkedList;

import app.login.core.Account2;
import app.login.core.AccountManagerListener;
import app.main.reader.domain.api.ApiDefaults;

class NoteCheckAccountListener
implements AccountManagerListener {
    final BookOrderService service;
    final LinkedList notes;
    final BookOrderService.NoteListCallback callback;

    NoteCheckAccountListener(BookOrderService service, LinkedList notes, BookOrderService.NoteListCallback callback) {
        this.service = service;
        this.notes = notes;
        this.callback = callback;
    }

    @Override
    public void onQueryAccountError(Account2 account, String message) {
        this.callback.onFailed(message, null);
    }

    @Override
    public void onQueryAccountOk(Account2 account) {
        new NoteCheckTask(this, ApiDefaults.DEFAULT, account).open();
    }
}
