/*
 * Frame around the sort tabs of PurchasedBooksView. It blocks touches to the tabs while the owner
 * has disabled it, or while the owner's list is in the REFRESHING pull state, so the sort cannot
 * change during a refresh.
 */
package app.ui.settings;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import app.common.ui.PullRefreshLayout;

class RefreshInterceptLayout extends FrameLayout {
    final PurchasedBooksView owner;

    public RefreshInterceptLayout(PurchasedBooksView view, Context context)
    {
        super(context);
        this.owner = view;
    }


    // Swallows touches while disabled or while the list is refreshing
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Returning true without dispatching reports the event as consumed, so the tabs never
        // receive it.
        boolean dispatched = true;
        if (this.isEnabled() && this.owner.listView.getPullRefreshState() != PullRefreshLayout.RefreshState.REFRESHING)
            dispatched = super.dispatchTouchEvent(event);
        return dispatched;
    }

}
