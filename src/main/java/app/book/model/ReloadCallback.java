/*
 * Receives the drawable list from a BaseDrawable request. If the token is live, it opens a
 * ReloadResultSession over the data with the snapshot, the token and one combined flag. Failure
 * hides progress and shows the error only while the token is not cancelled; a cancelled success
 * just hides progress.
 */
package app.book.model;

import java.util.List;

import app.http.SessionTask;

class ReloadCallback
    implements BaseDrawable.ResultCallback
{
    final PageHit pageHit;
    final boolean reset;
    final boolean force;
    final int mode;
    final PageBase.CancelToken cancelToken;
    final app.login.core.AccountSnapshot accountSnapshot;

    ReloadCallback(PageHit pageHit,
        PageBase.CancelToken cancelToken, app.login.core.AccountSnapshot accountSnapshot, boolean reset, boolean force, int mode)
    {
        super();
        this.pageHit = pageHit;
        this.cancelToken = cancelToken;
        this.accountSnapshot = accountSnapshot;
        this.reset = reset;
        this.force = force;
        this.mode = mode;
    }

    @Override
    public void onFailure(String error)
    {
        pageHit.hideProgress();
        if (!cancelToken.isCancelled()) {
            pageHit.showError(error);
        }
    }

    @Override
    public void onSuccess(List<DrawableItem> data)
    {
        if (cancelToken.isCancelled()) {
            pageHit.hideProgress();
            return;
        }
        SessionTask session =
                new ReloadResultSession
                    (this, accountSnapshot, data, reset || force, cancelToken);
        session.open();
    }
}
