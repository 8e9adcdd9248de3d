package app.privacy;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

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

    /** Opens the address in the app that takes it; false when none does. */
    public static boolean tryOpenUri(Activity activity, Uri uri) {
        return canHandleIntent(activity, new Intent(Intent.ACTION_VIEW, uri));
    }
}
