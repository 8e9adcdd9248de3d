/*
 * Turns an account lookup into a request for a chapter's idea count. On failure the lookup message
 * goes to the IntResultCallback. On success an IdeaCountTask is created with the account's key,
 * opened and added to the service's task list. The task reads bookId, chapterId and callback from
 * this listener.
 */
package app.cloud.books;

import app.login.core.Account2;
import app.login.core.AccountManagerListener;
import app.login.core.AccountTask;
import app.main.reader.domain.api.ApiDefaults;

class IdeaCountAccountListener
implements AccountManagerListener {
    final BookOrderService service;
    final String bookId;
    final String chapterId;
    final IntResultCallback callback;

    IdeaCountAccountListener(BookOrderService service, String bookId, String chapterId, IntResultCallback callback) {
        this.service = service;
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.callback = callback;
    }

    @Override
    public void onQueryAccountError(Account2 account, String message) {
        this.callback.onFailed(message);
    }

    @Override
    public void onQueryAccountOk(Account2 account) {
        String key = account.getKey();
        AccountTask task = new IdeaCountTask(this, key, ApiDefaults.DEFAULT, account);
        task.open();
        this.service.tasks.add(task);
    }
}
