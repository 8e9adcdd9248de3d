package android.support.v4.view;

import android.view.View;

/**
 * Stand-in for the support library's ViewCompat (not in the build): the one member called, on the
 * platform's own View, which has it since API 16.
 */
public class ViewCompat {
    public static void setImportantForAccessibility(View view, int mode) {
        // Below API 16 this throws; the library does nothing there.
        view.setImportantForAccessibility(mode);
    }
}
