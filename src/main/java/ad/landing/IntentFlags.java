/*
 * Stores and reads one boolean extra on an Intent under a fixed key; getFlag returns false when
 * the extra is absent.
 */
package ad.landing;

import android.content.Intent;

import java.util.concurrent.atomic.AtomicBoolean;

import app.reader.core.util.Strings;

public class IntentFlags {
    /**
     * putFlag and getFlag both use this key, so a flag is found only under the same value.
     */
    private static String extraKey = Strings.decode("");

    private final AtomicBoolean started;

    public IntentFlags() {
        started = new AtomicBoolean(false);
    }

    public static void putFlag(Intent intent, boolean flag) {
        intent.putExtra(extraKey, flag);
    }

    public static boolean getFlag(Intent intent) {
        return intent.getBooleanExtra(extraKey, false);
    }
}
