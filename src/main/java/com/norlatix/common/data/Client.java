package com.norlatix.common.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import miuipub.os.SystemProperties;

/**
 * What the payment SDK knows of the device and the app it runs in. {@link #init} gives it the
 * app; before that the app's version is unknown.
 */
public class Client {
    /**
     * The application context, so that no activity is held; it stays null until init.
     */
    private static Context sContext;

    public static class DisplayInfo {
        private final DisplayMetrics mMetrics;

        DisplayInfo(DisplayMetrics metrics) {
            mMetrics = metrics;
        }

        public int getDisplayWidth() {
            return mMetrics.widthPixels;
        }

        public int getDisplayHeight() {
            return mMetrics.heightPixels;
        }
    }

    public static class AppInfo {
        private final String mVersion;

        AppInfo(String version) {
            mVersion = version;
        }

        public String getVersion() {
            return mVersion;
        }
    }

    public static class TelephonyInfo {
        private final String mImei;

        TelephonyInfo(String imei) {
            mImei = imei;
        }

        public String getImei() {
            return mImei;
        }
    }

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static boolean isLaterThanHoneycomb() {
        // True from API 12 up; HONEYCOMB itself (11) is not later.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB;
    }

    public static DisplayInfo getDisplayInfo() {
        // Needs init first: the context is used here without a null check.
        return new DisplayInfo(sContext.getResources().getDisplayMetrics());
    }

    /** The device's phone identity, where the system tells it ("" where it doesn't). */
    public static TelephonyInfo getTelephonyInfo() {
        String imei = null;
        try {
            TelephonyManager manager = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
            // Reading the id without the phone-state permission throws SecurityException, which is
            // caught below.
            imei = manager == null ? null : manager.getImei();
        } catch (SecurityException e) {
            // no permission to read it
        }
        // Empty, never null, where there is no service, no permission or no id.
        return new TelephonyInfo(imei == null ? "" : imei);
    }

    public static String getBuildSystemVersion() {
        return Build.VERSION.INCREMENTAL;
    }

    public static AppInfo getAppInfo() {
        String version = null;
        // Before init the version is null.
        if (sContext != null) {
            try {
                PackageInfo info = sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0);
                version = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // the app's own package is always there
            }
        }
        return new AppInfo(version);
    }

    /** The vendor UI's version code, 0 where the system has none. */
    public static int getMiuiUiVersionCode() {
        try {
            // An unset property reads as "0"; a value that is not a number also gives 0.
            return Integer.parseInt(SystemProperties.get("ro.miui.ui.version.code", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
