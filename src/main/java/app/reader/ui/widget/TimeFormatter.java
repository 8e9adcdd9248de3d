package app.reader.ui.widget;

import android.content.Context;

/**
 * Measures for laying out the app's views.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** The screen's width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
