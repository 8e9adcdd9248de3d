/*
 * On BaseDrawable success, copies its current items into a new list and opens a ReloadSession with
 * them, a true flag and no cancel token under the captured snapshot. On failure it only hides
 * progress.
 */
package app.book.model;

import java.util.ArrayList;

class ReloadListener
    implements BaseDrawable.SimpleCallback
{
    final PageHit pageHit;
    final app.login.core.AccountSnapshot accountSnapshot;

    ReloadListener(PageHit pageHit, app.login.core.AccountSnapshot accountSnapshot)
    {
        super();
        this.pageHit = pageHit;
        this.accountSnapshot = accountSnapshot;
    }

    @Override
    public void onSuccess()
    {
        ArrayList arraylist = new ArrayList(BaseDrawable.getInstance().getItems());
        (new ReloadSession
            (this, accountSnapshot, arraylist, true, null)).open();
    }

    @Override
    public void onFailure()
    {
        pageHit.hideProgress();
    }
}
