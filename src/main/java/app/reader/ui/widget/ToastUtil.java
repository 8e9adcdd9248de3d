/*
 * Static wrappers over Toast.makeText that only create the toast; callers still call show().
 */
package app.reader.ui.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * Makes the app's short notices.
 */
public final class ToastUtil {
    /**
     * No instances; only the static methods are used.
     */
    private ToastUtil() {
    }

    public static Toast makeText(Context context, int textId, int duration) {
        return Toast.makeText(context, textId, duration);
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
