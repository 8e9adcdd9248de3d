package app.cloud.books;

import app.http.RequestOptions;
import app.http.ValueHolder;
import app.login.core.Account2;
import app.login.core.AccountTask;
import app.api.book.IdeaApiClient;

class IdeaSubmitTask
extends AccountTask {
    private ValueHolder result = null;
    final IdeaSubmitAccountListener this$1;
    final Account2 account;

    IdeaSubmitTask(IdeaSubmitAccountListener listener, String key, RequestOptions requestOptions, Account2 account) {
        super(key, requestOptions);
        this.this$1 = listener;
        this.account = account;
    }

    @Override
    public void runTask() throws Exception {
        IdeaApiClient ideaApiClient = new IdeaApiClient(this, this.account);
        this.result = ideaApiClient.submitIdea(this.this$1.bookId, this.this$1.content);
    }

    @Override
    public void onError(String message) {
        this.this$1.callback.onFailed(message);
    }

    @Override
    public void onComplete() {
        if (this.result.statusCode == 0) {
            this.this$1.callback.onSucceeded();
        } else {
            this.this$1.callback.onFailed(this.result.reason);
        }
    }

    @Override
    public boolean needsRetry() {
        return this.result.statusCode == 3;
    }
}
