/*
 * Session task opened by FetchCallback. On success, if the token is not cancelled, it shows
 * progress and starts the page load with the callback's stored reset, force, mode, snapshot and
 * token. Otherwise it hides progress. A session failure also hides progress and reports an error
 * only while the token is still live.
 */
package app.book.model;

import java.util.List;

class FetchSession
    extends PageBase.BaseSessionTask
{
    final FetchCallback fetchCallback;

    FetchSession(FetchCallback fetchCallback,
        app.login.core.AccountSnapshot accountSnapshot, List items, PageBase.CancelToken cancellationTokenWrapper)
    {
        // The qualified super call makes the callback's page the enclosing instance of this inner
        // BaseSessionTask.
        fetchCallback.pageHit.super(accountSnapshot, items, cancellationTokenWrapper);
        this.fetchCallback = fetchCallback;
    }

    @Override
    protected void onSessionFailed()
    {
        super.onSessionFailed();
        fetchCallback.pageHit.hideProgress();
        if (!fetchCallback.cancelToken.isCancelled()) {
            fetchCallback.pageHit.showError("");
        }
    }

    @Override
    protected void onSessionSucceeded()
    {
        // The base handler runs before the page is touched, in both outcomes.
        super.onSessionSucceeded();
        if (!fetchCallback.cancelToken.isCancelled()) {
            fetchCallback.pageHit.showProgress();
            fetchCallback.pageHit.startLoad(
                fetchCallback.reset,
                fetchCallback.force,
                fetchCallback.mode,
                fetchCallback.accountSnapshot,
                fetchCallback.cancelToken);
            return;
        }
        fetchCallback.pageHit.hideProgress();
    }
}
