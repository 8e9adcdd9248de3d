/*
 * Returns a notification builder suited to the platform version. On API 26 and above it first
 * registers a silent, high-importance channel and binds the builder to that channel's id. On older
 * versions it returns a builder without a channel, set to default priority.
 */
package app.audio.menu;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.duokan.reader.DkApp;

import app.reader.core.util.Strings;
import fenrivio.pdfc99c2a.pa08f09d3.R;

public class NotificationHelper {
    
    public static NotificationCompat.Builder createNotificationBuilder(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(Strings.decode(""), context.getResources().getString(R.string.notification_channel_name), 4);
            channel.setDescription(context.getResources().getString(R.string.notification_channel_desc));
            // Clearing the sound keeps notifications on this channel silent.
            channel.setSound(null, null);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Strings.decode(""));
            // If the service lookup returns null, registration is skipped, but the builder still
            // uses the channel id.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
            return new NotificationCompat.Builder(DkApp.get(), Strings.decode(""));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(DkApp.get());
        builder.setPriority(0);
        return builder;
    }
}
