package app.cloud.books;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.duokan.reader.DkApp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The rewards' notices: the count of rewards waiting (shown as the app's badge), the notice that
 * asks the user to sign in again for the day's reward, and the reading tasks done (one report a
 * book a day, kept until the user signs in and the rewards are claimed).
 */
public class RewardNotifier {
    /**
     * The one id of the sign-in notice, so a new notice replaces the old one and setBadgeCount can
     * cancel it.
     */
    static final int RESIGN_NOTIFICATION_ID = 0x5245;
    private static final String CHANNEL = "rewards";
    private static final RewardNotifier instance = new RewardNotifier();

    public static RewardNotifier getInstance() {
        return instance;
    }

    private static SharedPreferences prefs() {
        // The badge and today's read books are kept in their own preferences file, which only this
        // app can read.
        return DkApp.get().getSharedPreferences("rewards", Context.MODE_PRIVATE);
    }

    public int getBadgeCount() {
        return prefs().getInt("badge", 0);
    }

    /** The rewards waiting; 0 takes the badge (and the sign-in notice) away. */
    public void setBadgeCount(int count) {
        // A negative count is stored as 0.
        prefs().edit().putInt("badge", Math.max(0, count)).apply();
        // The check uses the count as given, so a negative count also takes the notice away.
        if (count <= 0) {
            NotificationManager manager = DkApp.get().getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.cancel(RESIGN_NOTIFICATION_ID);
            }
        }
    }

    /** Asks the user, by a notice with the message, to sign in again for the day's reward. */
    public void notifyResign(String message) {
        NotificationManager manager = DkApp.get().getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        // A notice must name a channel on newer Android. Creating a channel that already exists
        // leaves it in place, so doing it on every call is harmless.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, CHANNEL, NotificationManager.IMPORTANCE_DEFAULT));
        Notification notice = new Notification.Builder(DkApp.get(), CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setContentText(message)
                .setAutoCancel(true)
                .build();
        manager.notify(RESIGN_NOTIFICATION_ID, notice);
    }

    /** Records that the book was read today (once a day for each book); whether it was new today. */
    public boolean reportTask(String bookId) {
        // Locale.US keeps the day stamp in ASCII digits whatever the device's language, so it
        // compares equal from call to call.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        SharedPreferences prefs = prefs();
        // The set is copied because a set read from SharedPreferences must not be changed in
        // place. On a new day the stored set is dropped and the list starts empty.
        Set<String> read = new HashSet<>(today.equals(prefs.getString("day", "")) ? prefs.getStringSet("read", new HashSet<String>()) : new HashSet<String>());
        boolean added = read.add(bookId);
        // The day is written every time, which rolls the stored set over to today.
        prefs.edit().putString("day", today).putStringSet("read", read).apply();
        return added;
    }

    /** The books read today. */
    public Set<String> getTasksToday() {
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        // If the stored day is not today, the answer is empty even though yesterday's set is still
        // kept.
        return today.equals(prefs().getString("day", "")) ? new HashSet<>(prefs().getStringSet("read", new HashSet<String>())) : new HashSet<String>();
    }
}
