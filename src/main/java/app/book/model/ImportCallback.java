/*
 * Runs after an import step. On success, if the token is not cancelled, it asks CloudBookManager
 * to load gift books and chains to an ImportResultCallback. On failure it shows the log text as an
 * error unless the token is cancelled.
 */
package app.book.model;

import app.cloud.books.CloudBookManager;

class ImportCallback
    implements app.reader.core.common.task.callback.CommentCallback<Void>
{
    final PageHit pageHit;
    final int mode;
    final boolean force;
    final boolean reset;
    final PageBase.CancelToken cancelToken;
    final app.login.core.AccountSnapshot accountSnapshot;

    ImportCallback(PageHit pageHit,
        PageBase.CancelToken cancelToken,
        boolean reset,
        boolean force,
        int mode,
        app.login.core.AccountSnapshot accountSnapshot)
    {
        super();
        this.pageHit = pageHit;
        this.cancelToken = cancelToken;
        this.reset = reset;
        this.force = force;
        this.mode = mode;
        this.accountSnapshot = accountSnapshot;
    }

    @Override
    public void onFailure(int statusCode, String log)
    {
        if (!cancelToken.isCancelled()) {
            pageHit.showError(log);
        }
    }

    @Override
    public void onSuccess(Void status)
    {
        if (!cancelToken.isCancelled()) {
            // Passes this instance on, so the result callback can reach the stored reset, force,
            // mode, snapshot and token.
            CloudBookManager.getInstance().loadGiftBooks(
                false, true, new ImportResultCallback(this));
        }
    }
}
