/*
 * Lists the calls a host makes available for showing, hiding and refreshing the surfing guide and
 * upgrade views.
 */
package app.reader.personal;

import android.view.View;

import app.main.core.page.ChatSession;
import framework.page.GuideListener;
import app.core.ui.scroll.GestureHandler;

public interface SurfingGuideHost extends GuideListener, ChatSession {
    void showThen(View view, Runnable then);

    void showThenAnimated(View view, boolean animated, Runnable then);

    void handleCloudEvent(GestureHandler gestureListener);

    void setSyncState(boolean loading, String account);

    void hideView(View view);
    void showView(View view);

    void hideGuide();

    /**
     * SurfingGuideView.updateUpgradeView checks this first; when it returns true, the upgrade view
     * stays hidden.
     */
    boolean isUpgradeDismissed();

    void refreshState();

    void onResumeCheck();

    void onPauseCheck();

    void clearGuideState();
}
