package app.core.ui.scroll;

import android.content.Context;

/**
 * Converts sizes between density-independent pixels and the screen's pixels.
 */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    public static int dp(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int dpToPx(Context context, float dp) {
        return dp(context, dp);
    }

    /** A pause of the given number of seconds, in milliseconds. */
    public static long toMillis(int seconds) {
        return seconds * 1000L;
    }
}
