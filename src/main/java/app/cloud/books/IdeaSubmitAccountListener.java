/*
 * Links an account lookup to publishing a new idea on a book. A failed lookup forwards its message
 * to onFailed. A found account starts an IdeaSubmitTask keyed by the account and adds it to the
 * service's task list. The task reads bookId, content and callback from this listener.
 */
package app.cloud.books;

import app.login.core.Account2;
import app.login.core.AccountManagerListener;
import app.login.core.AccountTask;
import app.main.reader.domain.api.ApiDefaults;

class IdeaSubmitAccountListener
implements AccountManagerListener {
    final BookOrderService service;
    final String bookId;
    final String content;
    final BookOrderService.FeedbackCallback callback;

    IdeaSubmitAccountListener(BookOrderService service, String bookId, String content, BookOrderService.FeedbackCallback callback) {
        this.service = service;
        this.bookId = bookId;
        this.content = content;
        this.callback = callback;
    }

    @Override
    public void onQueryAccountError(Account2 account, String message) {
        this.callback.onFailed(message);
    }

    @Override
    public void onQueryAccountOk(Account2 account) {
        String key = account.getKey();
        AccountTask task = new IdeaSubmitTask(this, key, ApiDefaults.DEFAULT, account);
        task.open();
        this.service.tasks.add(task);
    }
}
