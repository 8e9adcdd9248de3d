/*
 * Fetches idea statistics for one chapter of a book in a session task, using the service's current
 * account. It delivers the IdeaStats to an ItemResultCallback. onSessionTry stores the reply in
 * result, and onSessionSucceeded reads it afterwards.
 */
package app.cloud.books;

import app.http.RequestOptions;
import app.http.ValueHolder;
import app.api.book.IdeaApiClient;

class IdeaStatsTask
extends BookOrderService.SessionTask {
    private ValueHolder result = null;
    final BookOrderService service;
    final String bookId;
    final long chapterId;
    final ItemResultCallback callback;

    IdeaStatsTask(BookOrderService service, RequestOptions requestOptions, String bookId, long chapterId, ItemResultCallback callback) {
        super(requestOptions);
        this.service = service;
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.callback = callback;
    }

    @Override
    protected void onSessionFailed() {
        this.callback.onFailed("");
    }

    @Override
    protected void onSessionSucceeded() {
        if (this.result.statusCode == 0) {
            // On status 0, result.value is cast to IdeaStats.
            this.callback.onSucceeded((IdeaStats)this.result.value);
        } else {
            // Session failure and any non-zero status both report an empty message, so
            // result.reason is not passed on.
            this.callback.onFailed("");
        }
    }

    @Override
    protected void onSessionTry() throws Exception {
        IdeaApiClient ideaApiClient = new IdeaApiClient(this, this.service.accountManager.getAccount());
        this.result = ideaApiClient.fetchIdeaStats(this.bookId, this.chapterId);
    }
}
