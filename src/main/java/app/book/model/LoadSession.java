/*
 * Session task opened by CloudLoadListener for PageLink's items. On success it starts the page
 * load only when the snapshot captured at request time matches the page's current loginState. A
 * mismatch or a session failure just hides progress.
 */
package app.book.model;

import java.util.List;

class LoadSession
    extends PageBase.BaseSessionTask {

    final CloudLoadListener loadListener;

    LoadSession(
        CloudLoadListener loadListener,
        app.login.core.AccountSnapshot accountSnapshot,
        List items,
        PageBase.CancelToken cancellationTokenWrapper)
    {
        // The qualified super call makes the listener's page the enclosing instance of this inner
        // BaseSessionTask.
        loadListener.pageHit.super(accountSnapshot, items, cancellationTokenWrapper);
        this.loadListener = loadListener;
    }

    @Override
    protected void onSessionFailed()
    {
        super.onSessionFailed();
        loadListener.pageHit.hideProgress();
    }

    @Override
    protected void onSessionSucceeded()
    {
        super.onSessionSucceeded();
        if (loadListener.accountSnapshot.matches(loadListener.pageHit.loginState)) {
            loadListener.pageHit.startLoad(loadListener.accountSnapshot);
            return;
        }
        loadListener.pageHit.hideProgress();
    }
}
