package app.ui.swipeback;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

import framework.page.BasePage;
import framework.page.PageHost;

/**
 * A page that shows popups over its content: each popup is a page whose view covers it, the last
 * shown on top; back and requestDetach take the top popup away first.
 */
public class BasePopup extends BasePage {
    private final ArrayList<BasePage> popups = new ArrayList<>();

    public BasePopup(PageHost host) {
        super(host);
        // Without a host there is no frame, and showPopup then has no content view to add to.
        if (host != null) {
            setContentView(new FrameLayout(host));
        }
    }

    public void showPopup(BasePage popup) {
        // A popup that cannot be taken as a sub-controller is neither listed nor shown.
        if (!addSubController(popup)) {
            return;
        }
        // The list order is the stacking order. The last entry is the top popup.
        popups.add(popup);
        ((ViewGroup) getContentView()).addView(popup.getContentView(),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activate(popup);
    }

    public int getPopupCount() {
        return popups.size();
    }

    public BasePage getTopPopup() {
        return popups.isEmpty() ? null : popups.get(popups.size() - 1);
    }

    /** The top popup takes back first; one that does not use it closes. */
    @Override
    public boolean requestBack() {
        BasePage top = getTopPopup();
        if (top != null) {
            // A popup that does not use back is asked to detach, so one back press always ends at
            // the top popup.
            return top.requestBack() || top.requestDetach();
        }
        return super.requestBack();
    }

    @Override
    protected boolean onRequestDetach(BasePage sub) {
        // Refuses any sub that is not a listed popup, so its view is left in place.
        if (!popups.remove(sub)) {
            return false;
        }
        View view = sub.getContentView();
        ((ViewGroup) getContentView()).removeView(view);
        removeSubController(sub);
        return true;
    }
}
