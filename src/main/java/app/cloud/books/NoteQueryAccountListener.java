/*
 * Connects an account lookup to fetching a book's annotations from the cloud. A lookup failure
 * forwards its message to the NoteQueryCallback. A found account starts a NoteQueryTask keyed by
 * the account, opens it and adds it to the service's task list. That task reads cloudId,
 * isDuokanBook, bookName and callback back from this listener.
 */
package app.cloud.books;

import app.login.core.Account2;
import app.login.core.AccountManagerListener;
import app.login.core.AccountTask;
import app.main.reader.domain.api.ApiDefaults;

class NoteQueryAccountListener
implements AccountManagerListener {
    final BookOrderService service;
    final String cloudId;
    final boolean isDuokanBook;
    final String bookName;
    final BookOrderService.NoteQueryCallback callback;

    NoteQueryAccountListener(BookOrderService service, String cloudId, boolean isDuokanBook, String bookName, BookOrderService.NoteQueryCallback callback) {
        this.service = service;
        this.cloudId = cloudId;
        this.isDuokanBook = isDuokanBook;
        this.bookName = bookName;
        this.callback = callback;
    }

    @Override
    public void onQueryAccountError(Account2 account, String message) {
        this.callback.onFailed(message);
    }

    @Override
    public void onQueryAccountOk(Account2 account) {
        String key = account.getKey();
        AccountTask task = new NoteQueryTask(this, key, ApiDefaults.DEFAULT, account);
        task.open();
        this.service.tasks.add(task);
    }
}
