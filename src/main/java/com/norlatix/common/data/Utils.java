/*
 * Static helpers for the payment screens: network and main-thread checks, the soft keyboard, URL
 * joining, cent amounts formatted as yuan, and a preferences file for flags that belong to no
 * particular user.
 */
package com.norlatix.common.data;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.norlatix.common.R;

import java.math.BigDecimal;

/** The payment SDK's small helpers. */
public class Utils {
    /**
     * Name of the device-wide preferences file read and written by getBooleanPref and
     * setBooleanPref; per-user settings live in the "mibi_user_" file that Session opens.
     */
    private static final String PREFS = "mibi_prefs";

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service and no active network both count as not connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void ensureOnMainThread() {
        // Compares loopers, so a thread with no looper at all also fails the check.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("this must run on the main thread");
        }
    }

    /** Shows or hides the soft keyboard for the field. */
    public static void showSoftInputMethod(Activity activity, EditText editText, boolean show) {
        if (activity == null || editText == null) {
            return;
        }
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            manager.showSoftInput(editText, 0);
        } else {
            // Hiding takes the field's window token rather than the view itself.
            manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /** Whether none of the strings is null or empty. */
    public static boolean checkStrings(String[] strings) {
        // An empty array passes and yields true.
        for (String string : strings) {
            if (TextUtils.isEmpty(string)) {
                return false;
            }
        }
        return true;
    }

    /** The phone number of the SIM card, where the system tells it. */
    public static String getSimPhoneNumber(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return manager == null ? null : manager.getLine1Number();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static boolean isPad() {
        return MiuiBuild.isTablet();
    }

    /** Joins a base and a path with exactly one slash between them. */
    public static String joinUrl(String base, String path) {
        // Either part empty returns the other unchanged with no slash added: ("", "pay") gives
        // "pay".
        if (TextUtils.isEmpty(base)) {
            return path;
        }
        if (TextUtils.isEmpty(path)) {
            return base;
        }
        boolean slashEnd = base.endsWith("/");
        boolean slashStart = path.startsWith("/");
        // ("a/", "/b") drops one slash to give "a/b"; ("a", "/b") and ("a/", "b") are concatenated
        // as they are; ("a", "b") gets one inserted, giving "a/b".
        if (slashEnd && slashStart) {
            return base + path.substring(1);
        }
        return slashEnd || slashStart ? base + path : base + "/" + path;
    }

    /** An amount in cents as yuan without trailing zeros: 150 gives "1.5", 100 gives "1". */
    public static String getSimplePrice(long cents) {
        // valueOf with scale 2 reads cents as yuan; stripping 1000 cents (10.00) yields 1E+1 with
        // scale -1, which setScale(0) turns back into 10 before it prints as "10".
        BigDecimal value = BigDecimal.valueOf(cents, 2).stripTrailingZeros();
        return value.scale() < 0 ? value.setScale(0).toPlainString() : value.toPlainString();
    }

    /** An amount in cents as yuan with two decimals: 150 gives "1.50". */
    public static String getFullPrice(long cents) {
        return BigDecimal.valueOf(cents, 2).toPlainString();
    }

    public static void cancelNotification(Context context, String tag) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification posted under this tag with id 0.
        manager.cancel(tag, 0);
    }

    public static boolean isInMultiWindowMode(Activity activity) {
        return activity.isInMultiWindowMode();
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        // A null intent counts as unavailable; otherwise true when at least one activity resolves
        // it.
        return intent != null && !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /** Opens the dialer on the service line. */
    public static void dialService(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_DIAL,
                Uri.parse("tel:" + activity.getString(R.string.mibi_service_phone)));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no dialer on this device
        }
    }

    public static void setBooleanPref(Context context, String key, boolean value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    public static boolean getBooleanPref(Context context, String key, boolean defaultValue) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }
}
