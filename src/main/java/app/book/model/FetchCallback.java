/*
 * Receives the list result of a PageLink fetch and, unless the cancel token has fired, opens a
 * FetchSession over the returned items. That session later reads this object's reset, force, mode,
 * snapshot and token to start the page load.
 */
package app.book.model;

import java.util.List;

class FetchCallback
    implements PageLink.ListCallback
{
    final PageHit          pageHit;
    final int                       mode;
    final boolean                   force;
    final boolean                   reset;
    final PageBase.CancelToken cancelToken;
    final app.login.core.AccountSnapshot accountSnapshot;

    FetchCallback(PageHit pageHit,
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
        // Progress is hidden on every failure, but the error text is shown only while the token is
        // not cancelled.
        pageHit.hideProgress();
        if (!cancelToken.isCancelled()) {
            pageHit.showError(error);
        }
    }

    @Override
    public void onSuccess(List<PageLinkItem> items)
    {
        // A cancelled token ends the chain here: progress is hidden and no session is opened.
        if (cancelToken.isCancelled()) {
            pageHit.hideProgress();
            return;
        }
        (new FetchSession
            (this, accountSnapshot, items, cancelToken)).open();
    }
}
