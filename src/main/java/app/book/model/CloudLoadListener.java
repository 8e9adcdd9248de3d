/*
 * Handles the outcome of a PageLink request. On success it copies PageLink's current items into a
 * new list and opens a LoadSession for them under the captured snapshot, with no cancel token. On
 * failure it only hides the page's progress indicator.
 */
package app.book.model;

import java.util.ArrayList;
import java.util.List;

class CloudLoadListener
    implements PageLink.Callback
{
    final PageHit                   pageHit;
    final app.login.core.AccountSnapshot accountSnapshot;

    CloudLoadListener(PageHit page, app.login.core.AccountSnapshot accountSnapshot)
    {
        super();
        this.pageHit = page;
        this.accountSnapshot = accountSnapshot;
    }

    @Override
    public void onSuccess()
    {
        List items = new ArrayList(PageLink.getInstance().getItems());
        (new LoadSession
            (this, accountSnapshot, items, null)).open();
    }

    @Override
    public void onFailure()
    {
        pageHit.hideProgress();
    }
}
