package app.main.reader.util;

import android.content.Context;
import android.os.PowerManager;

import com.duokan.reader.DkApp;

/**
 * The shelf's display state: whether its drawables may draw now. Drawing is held back while the
 * screen is off (the device is not interactive), when nothing of the app can be seen.
 */
public final class DisplaySettings {
    private DisplaySettings() {
    }

    public static boolean isDrawSuppressed() {
        PowerManager power = (PowerManager) DkApp.get().getSystemService(Context.POWER_SERVICE);
        // Without a power service, drawing is not held back; it is held back only when the device
        // is known to be non-interactive.
        return power != null && !power.isInteractive();
    }
}
