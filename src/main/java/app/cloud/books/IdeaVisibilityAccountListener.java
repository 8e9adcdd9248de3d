/*
 * Routes an account lookup into a request that makes an idea public or not. Lookup errors go to
 * the feedback callback. A found account starts an IdeaVisibilityTask keyed by the account, which
 * is opened and added to the service's task list. That task reads ideaId, isPublic and callback
 * back from this listener.
 */
package app.cloud.books;

import app.login.core.Account2;
import app.login.core.AccountManagerListener;
import app.login.core.AccountTask;
import app.main.reader.domain.api.ApiDefaults;

class IdeaVisibilityAccountListener
implements AccountManagerListener {
    final BookOrderService service;
    final String ideaId;
    final boolean isPublic;
    final BookOrderService.FeedbackCallback callback;

    IdeaVisibilityAccountListener(BookOrderService service, String ideaId, boolean isPublic, BookOrderService.FeedbackCallback callback) {
        this.service = service;
        this.ideaId = ideaId;
        this.isPublic = isPublic;
        this.callback = callback;
    }

    @Override
    public void onQueryAccountError(Account2 account, String message) {
        this.callback.onFailed(message);
    }

    @Override
    public void onQueryAccountOk(Account2 account) {
        String key = account.getKey();
        AccountTask task = new IdeaVisibilityTask(this, key, ApiDefaults.DEFAULT, account);
        task.open();
        this.service.tasks.add(task);
    }
}
