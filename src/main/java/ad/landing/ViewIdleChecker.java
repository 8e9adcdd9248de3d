package ad.landing;

import android.view.View;
import android.view.ViewParent;

import app.core.ui.scroll.DisplayUtils;
import app.core.ui.scroll.ListView2;

public class ViewIdleChecker {
    // False if the nearest enclosing ListView2 has been idle for too short a time
    public static boolean isIdleForAd(View view) {
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent instanceof ListView2) {
                ListView2 viewGroup = (ListView2) parent;
                if (viewGroup.getIdleTime() < DisplayUtils.toMillis(2)) {
                    return false;
                }
                return true;
            }
            parent = parent.getParent();
        }
        return true;
    }
}
