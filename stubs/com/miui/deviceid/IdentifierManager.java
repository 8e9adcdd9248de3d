package com.miui.deviceid;

import android.content.Context;

/**
 * Stand-in for the vendor's device-identifier SDK (the advertising id service), which no registry
 * serves: it reports the service as unsupported, so callers send no advertising id.
 */
public final class IdentifierManager {
    private IdentifierManager() {
    }

    public static boolean isSupported() {
        return false;
    }

    public static String getOAID(Context context) {
        return "";
    }
}
