package app.book.model;

import java.util.List;

import app.cloud.books.CloudBookManager;

/**
 * A sync's serials put on the shelf (ReloadCallback); then the cloud's books are read with their
 * gifts (ImportCallback) before the shelf's books are matched to the cloud's files.
 */
class ReloadResultSession extends PageBase.BaseSessionTask {
    final ReloadCallback reloadCallback;

    ReloadResultSession(ReloadCallback reloadCallback, app.login.core.AccountSnapshot accountSnapshot, List items,
                        boolean replace, PageBase.CancelToken cancelToken) {
        // BaseSessionTask is an inner class of PageBase, so pageHit is the enclosing instance its
        // constructor needs.
        reloadCallback.pageHit.super(accountSnapshot, items, replace, cancelToken);
        this.reloadCallback = reloadCallback;
    }

    @Override
    protected void onSessionFailed() {
        super.onSessionFailed();
        reloadCallback.pageHit.hideProgress();
        // A cancelled sync ends quietly, with no error shown.
        if (!reloadCallback.cancelToken.isCancelled()) {
            reloadCallback.pageHit.showError("");
        }
    }

    @Override
    protected void onSessionSucceeded() {
        super.onSessionSucceeded();
        // If cancelled after the serials were put on the shelf, the cloud read is skipped.
        // Otherwise the progress stays up and ImportCallback carries on.
        if (reloadCallback.cancelToken.isCancelled()) {
            reloadCallback.pageHit.hideProgress();
            return;
        }
        CloudBookManager.getInstance().loadBooks(false, reloadCallback.force,
                new ImportCallback(reloadCallback.pageHit, reloadCallback.cancelToken, reloadCallback.reset,
                        reloadCallback.force, reloadCallback.mode, reloadCallback.accountSnapshot));
    }
}
