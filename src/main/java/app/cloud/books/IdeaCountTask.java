/*
 * Fetches the idea count for one book chapter and hands the number to an IntResultCallback.
 * runTask fills result, and onComplete and needsRetry read it afterwards, so both assume runTask
 * has run. Framework errors pass their message straight to onFailed.
 */
package app.cloud.books;

import app.http.RequestOptions;
import app.http.ValueHolder;
import app.login.core.Account2;
import app.login.core.AccountTask;
import app.api.book.IdeaApiClient;

class IdeaCountTask
extends AccountTask {
    private ValueHolder result = null;
    final IdeaCountAccountListener listener;
    final Account2 account;

    IdeaCountTask(IdeaCountAccountListener listener, String key, RequestOptions requestOptions, Account2 account) {
        super(key, requestOptions);
        this.listener = listener;
        this.account = account;
    }

    @Override
    public void runTask() throws Exception {
        IdeaApiClient ideaApiClient = new IdeaApiClient(this, this.account);
        this.result = ideaApiClient.fetchCount(this.listener.bookId, this.listener.chapterId);
    }

    @Override
    public void onError(String message) {
        this.listener.callback.onFailed(message);
    }

    @Override
    public void onComplete() {
        if (this.result.statusCode == 0) {
            // On status 0 the value is cast to Integer and unboxed for onSucceeded(int).
            this.listener.callback.onSucceeded((Integer)this.result.value);
        } else {
            // Any status other than 0 reports result.reason.
            this.listener.callback.onFailed(this.result.reason);
        }
    }

    @Override
    public boolean needsRetry() {
        return this.result.statusCode == 3;
    }
}
