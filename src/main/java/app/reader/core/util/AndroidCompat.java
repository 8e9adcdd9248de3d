package app.reader.core.util;

import android.text.TextUtils;

import miuipub.os.SystemProperties;

/**
 * What the code needs to know of the system it runs on.
 */
public final class AndroidCompat {
    private AndroidCompat() {
    }

    /** The vendor's system sets its version name among the system properties. */
    public static boolean isMiui() {
        // A missing property reads as "", so this gives false on other systems.
        return !TextUtils.isEmpty(SystemProperties.get("ro.miui.ui.version.name", ""));
    }
}
