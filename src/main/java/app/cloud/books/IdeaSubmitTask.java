/*
 * Submits a new idea for a book through IdeaApiClient and reports the outcome to a feedback
 * callback. runTask writes result. onComplete maps status 0 to onSucceeded and any other status to
 * onFailed with result.reason. needsRetry requests another attempt on status 3.
 */
package app.cloud.books;

import app.http.RequestOptions;
import app.http.ValueHolder;
import app.login.core.Account2;
import app.login.core.AccountTask;
import app.api.book.IdeaApiClient;

class IdeaSubmitTask
extends AccountTask {
    private ValueHolder result = null;
    final IdeaSubmitAccountListener listener;
    final Account2 account;

    IdeaSubmitTask(IdeaSubmitAccountListener listener, String key, RequestOptions requestOptions, Account2 account) {
        super(key, requestOptions);
        this.listener = listener;
        this.account = account;
    }

    @Override
    public void runTask() throws Exception {
        IdeaApiClient ideaApiClient = new IdeaApiClient(this, this.account);
        this.result = ideaApiClient.submitIdea(this.listener.bookId, this.listener.content);
    }

    @Override
    public void onError(String message) {
        // Framework errors pass their message straight through.
        this.listener.callback.onFailed(message);
    }

    @Override
    public void onComplete() {
        if (this.result.statusCode == 0) {
            this.listener.callback.onSucceeded();
        } else {
            this.listener.callback.onFailed(this.result.reason);
        }
    }

    @Override
    public boolean needsRetry() {
        return this.result.statusCode == 3;
    }
}
