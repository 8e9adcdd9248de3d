/*
 * Starts a paged request for a book's ideas once an account is found. Lookup errors go to the
 * ListCallback. A found account yields an IdeaListTask keyed by the account, which is opened and
 * then kept in the service's task list. That task reads bookId, page and callback back from this
 * listener.
 */
package app.cloud.books;

import app.login.core.Account2;
import app.login.core.AccountManagerListener;
import app.login.core.AccountTask;
import app.main.reader.domain.api.ApiDefaults;

class IdeaListAccountListener
implements AccountManagerListener {
    final BookOrderService service;
    final String bookId;
    final int page;
    final BookOrderService.ListCallback callback;

    IdeaListAccountListener(BookOrderService service, String bookId, int page, BookOrderService.ListCallback callback) {
        this.service = service;
        this.bookId = bookId;
        this.page = page;
        this.callback = callback;
    }

    @Override
    public void onQueryAccountError(Account2 account, String message) {
        this.callback.onFailed(message);
    }

    @Override
    public void onQueryAccountOk(Account2 account) {
        String key = account.getKey();
        AccountTask task = new IdeaListTask(this, key, ApiDefaults.DEFAULT, account);
        task.open();
        this.service.tasks.add(task);
    }
}
