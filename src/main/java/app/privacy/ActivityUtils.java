package app.privacy;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.duokan.reader.DkApp;

import app.push.mipush.PushMessage;

/**
 * Starts other apps' activities from one of the app's own, and shows the app's notifications.
 */
public final class ActivityUtils {
    private ActivityUtils() {
    }

    /** Starts the intent if an activity takes it; false when none does or there is no activity. */
    public static boolean canHandleIntent(Activity activity, Intent intent) {
        // The query comes first so that an intent no activity takes is never started; the catch
        // still covers an activity that refuses the caller.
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

    /**
     * Shows a push message's content as a notification under the tag, one for each message id;
     * tapping it opens the app's main screen.
     */
    public static void showNotification(Context context, String tag, String messageId, String content, PushMessage message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // One channel for all of the app's notifications, keyed by the package name and labelled
        // with the app's name.
        String channel = context.getPackageName();
        Notification.Builder builder;
        // Channels exist only from Android O; creating one that already exists changes nothing but
        // its label.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(channel,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, channel);
        } else {
            builder = new Notification.Builder(context);
        }
        Intent intent = new Intent(context, DkApp.get().getMainActivityClass());
        builder.setSmallIcon(android.R.drawable.stat_notify_more)
                .setContentText(content)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // The same tag and id replace an earlier notification, so a message shows only once; every
        // message without an id shares id 0 and replaces the last one.
        manager.notify(tag, messageId == null ? 0 : messageId.hashCode(), builder.build());
    }
}
