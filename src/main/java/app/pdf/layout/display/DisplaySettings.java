package app.pdf.layout.display;

import android.content.res.Resources;

/**
 * What the reader's page display knows of the screen.
 */
public final class DisplaySettings {
    private DisplaySettings() {
    }

    /** A wide screen (a tablet's): its shorter side is 600dp or more. */
    public static boolean isWideScreen() {
        // System resources describe the device's configuration, not any one activity's window.
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
