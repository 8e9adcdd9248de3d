package app.privacy;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Starts other apps' activities from one of the app's own.
 */
public final class ActivityUtils {
    private ActivityUtils() {
    }

    /** Starts the intent if an activity takes it; false when none does or there is no activity. */
    public static boolean canHandleIntent(Activity activity, Intent intent) {
        if (activity == null || activity.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
            return false;
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    /** Starts the intent from the activity; false when there is no activity or none takes it. */
    public static boolean startActivity(Activity activity, Intent intent) {
        if (activity == null) {
            return false;
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    public static void showToast(Activity activity, String text) {
        if (activity != null) {
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
        }
    }

    /** Opens the address in the app that takes it; false when none does. */
    public static boolean tryOpenUri(Activity activity, Uri uri) {
        return canHandleIntent(activity, new Intent(Intent.ACTION_VIEW, uri));
    }
}
