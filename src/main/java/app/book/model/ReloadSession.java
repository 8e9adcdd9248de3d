package app.book.model;

import java.util.List;

/** Puts the cloud's serials on the shelf after they were read again (ReloadListener); the progress ends. */
class ReloadSession extends PageBase.BaseSessionTask {
    final ReloadListener reloadListener;

    ReloadSession(ReloadListener reloadListener, app.login.core.AccountSnapshot accountSnapshot, List items,
                  boolean replace, PageBase.CancelToken cancelToken) {
        // pageHit is the enclosing PageBase instance that the inner BaseSessionTask needs.
        reloadListener.pageHit.super(accountSnapshot, items, replace, cancelToken);
        this.reloadListener = reloadListener;
    }

    @Override
    protected void onSessionSucceeded() {
        super.onSessionSucceeded();
        // The progress ends on either outcome; a failure shows no error here.
        reloadListener.pageHit.hideProgress();
    }

    @Override
    protected void onSessionFailed() {
        super.onSessionFailed();
        reloadListener.pageHit.hideProgress();
    }
}
