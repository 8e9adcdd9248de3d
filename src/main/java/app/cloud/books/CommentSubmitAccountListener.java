/*
 * Bridges an account lookup to posting a comment on an idea. A lookup failure goes straight to
 * onFailed. A found account starts a CommentSubmitTask keyed by the account's key and registered
 * in the service's task list. The task reads ideaId, content and callback back from this listener.
 */
package app.cloud.books;

import app.login.core.Account2;
import app.login.core.AccountManagerListener;
import app.login.core.AccountTask;
import app.main.reader.domain.api.ApiDefaults;

class CommentSubmitAccountListener
implements AccountManagerListener {
    final BookOrderService service;
    final String ideaId;
    final String content;
    final BookOrderService.FeedbackCallback callback;

    CommentSubmitAccountListener(BookOrderService service, String ideaId, String content, BookOrderService.FeedbackCallback callback) {
        this.service = service;
        this.ideaId = ideaId;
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
        AccountTask task = new CommentSubmitTask(this, key, ApiDefaults.DEFAULT, account);
        task.open();
        this.service.tasks.add(task);
    }
}
