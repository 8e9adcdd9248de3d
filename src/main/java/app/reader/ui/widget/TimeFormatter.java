package app.reader.ui.widget;

import android.content.Context;

/**
 * Measures for laying out the app's views.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** The screen's width in pixels. */
    /** The easing of the reader's page animations: slow at the end. */
    public static android.view.animation.Interpolator createInterpolator(Context context) {
        return new android.view.animation.DecelerateInterpolator(1.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Asks the activity for the screen orientation (an {@code ActivityInfo.SCREEN_ORIENTATION_} value). */
    public static void requestOrientation(android.app.Activity activity, int orientation) {
        activity.setRequestedOrientation(orientation);
    }
}
