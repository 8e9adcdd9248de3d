/*
 * Holds the playback notification and routes its button taps. onCreate puts the current
 * PdfPageView's title and author into a custom notification layout with pause, resume and close
 * buttons, colored to suit the system notification theme. TtsBinder later puts that notification
 * in the foreground and swaps its pause and resume buttons. Button taps return here as start
 * commands, and their action is forwarded to the page view. The service stops itself when no page
 * view is found or when its clients unbind.
 */
package app.reader.core.ui.reading;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.duokan.reader.DkApp;

import app.audio.menu.NotificationHelper;
import app.privacy.ReaderActivity;
import app.reader.core.util.Strings;
import app.reader.res.AppResources;
import app.reader.core.lifecycle.AppState;
import app.core.ui.scroll.DisplayUtils;

public class TtsPlaybackService extends Service {

    /**
     * Built along with the service, so each instance has one binder and, through it, one wake
     * lock.
     */
    private TtsBinder binder = new TtsBinder(this, DkApp.get());

    // Reads the title color of a default notification to match the system notification theme.
    private int getTitleColor() {
        // Inflates the content view of a notification from NotificationHelper's builder into a
        // throwaway parent and reads the color of its standard title view. Any Throwable along the
        // way, such as a null content view or a missing title, falls back to black.
        try {
            android.widget.LinearLayout dummyParent = new android.widget.LinearLayout(this);
            android.view.ViewGroup view = (android.view.ViewGroup) NotificationHelper.createNotificationBuilder(this)
                    .build().contentView.apply(this, dummyParent);
            android.widget.TextView textView = (android.widget.TextView) view.findViewById(android.R.id.title);
            return textView.getCurrentTextColor();
        } catch (Throwable ignored) {
        }
        return getResources().getColor(android.R.color.black);
    }

    // Perceived brightness below 186 counts as a dark color.
    private boolean isDarkColor(int color) {
        int redValue = Color.red(color);
        int blueValue = Color.blue(color);
        int greenValue = Color.green(color);

        // For example, pure red gives 0.299 × 255 ≈ 76.2, so it counts as dark. Gray 128,128,128
        // gives 128, also dark, while gray 200,200,200 gives 200, light.
        double luma = (0.299 * redValue) + (0.587 * greenValue) + (0.114 * blueValue);
        return luma < 186;
    }

    /**
     * Built once in onCreate and re-posted by TtsBinder. It stays null when onCreate stops early
     * for lack of a page view.
     */
    Notification notification;

    /**
     * May return null when no page view is registered; onCreate and onStartCommand then stop the
     * service.
     */
    private PdfPageView getPageView() {
        return AppState.get().queryFeature(PdfPageView.class);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder instance.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        PdfPageView view = getPageView();
        // With no page view there is no title or author to show, so the service stops before any
        // notification exists.
        if (view == null) {
            stopSelf();
            return;
        }

        // Tapping the notification body opens ReaderActivity. FLAG_ACTIVITY_NEW_TASK is needed
        // because a service, not an activity, launches it.
        PendingIntent launchActivityPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, ReaderActivity.class).setAction(Strings.text("")).addCategory(Strings.text("")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED), 0);
        // The pause, resume and close intents target this service, so their taps arrive in
        // onStartCommand carrying their action.
        PendingIntent pausePendingIntent = PendingIntent.getService(this, 0, new Intent(this, getClass()).setAction(Strings.text("")), PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent resumePendingIntent = PendingIntent.getService(this, 0, new Intent(this, getClass()).setAction(Strings.text("")), PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent closePendingIntent = PendingIntent.getService(this, 0, new Intent(this, getClass()).setAction(Strings.text("")), PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews remoteViews = new RemoteViews(DkApp.get().getPackageName(), AppResources.LayoutIds.reading__tts_notification_view);
        // The title and author are inserted through format string resources.
        remoteViews.setTextViewText(AppResources.IdRes.reading__tts_notification_view__title, String.format(DkApp.get().getString(AppResources.StringRes.general__shared__book_title_marks), view.getPageInfo().getTitle()));
        remoteViews.setTextViewText(AppResources.IdRes.reading__tts_notification_view__author, String.format(DkApp.get().getString(AppResources.StringRes.reading__tts_notification_view__author), view.getPageInfo().getAuthor()));

        remoteViews.setOnClickPendingIntent(AppResources.IdRes.reading__tts_notification_view__pause, pausePendingIntent);
        remoteViews.setOnClickPendingIntent(AppResources.IdRes.reading__tts_notification_view__resume, resumePendingIntent);
        remoteViews.setOnClickPendingIntent(AppResources.IdRes.reading__tts_notification_view__close, closePendingIntent);

        // Night mode always takes the light colors and icons. Otherwise a dark default title color
        // selects the dark set and a light one selects the light set.
        if (!DisplayUtils.isNightMode(this)) {
            if (isDarkColor(getTitleColor())) {
                remoteViews.setTextColor(AppResources.IdRes.reading__tts_notification_view__title, getResources().getColor(AppResources.ColorRes.reading__tts_notification_view__text_main_dark));
                remoteViews.setTextColor(AppResources.IdRes.reading__tts_notification_view__author, getResources().getColor(AppResources.ColorRes.reading__tts_notification_view__text_secondary_dark));

                remoteViews.setImageViewResource(AppResources.IdRes.reading__tts_notification_view__resume, AppResources.DrawableIds.reading__tts_notification_view__resume_dark);
                remoteViews.setImageViewResource(AppResources.IdRes.reading__tts_notification_view__pause, AppResources.DrawableIds.reading__tts_notification_view__pause_dark);
                remoteViews.setImageViewResource(AppResources.IdRes.reading__tts_notification_view__close, AppResources.DrawableIds.reading__tts_notification_view__close_dark);
            } else {
                remoteViews.setTextColor(AppResources.IdRes.reading__tts_notification_view__title, getResources().getColor(AppResources.ColorRes.reading__tts_notification_view__text_main_light));
                remoteViews.setTextColor(AppResources.IdRes.reading__tts_notification_view__author, getResources().getColor(AppResources.ColorRes.reading__tts_notification_view__text_secondary_light));

                remoteViews.setImageViewResource(AppResources.IdRes.reading__tts_notification_view__resume, AppResources.DrawableIds.reading__tts_notification_view__resume_light);
                remoteViews.setImageViewResource(AppResources.IdRes.reading__tts_notification_view__pause, AppResources.DrawableIds.reading__tts_notification_view__pause_light);
                remoteViews.setImageViewResource(AppResources.IdRes.reading__tts_notification_view__close, AppResources.DrawableIds.reading__tts_notification_view__close_light);
            }
        } else {
            remoteViews.setTextColor(AppResources.IdRes.reading__tts_notification_view__title, getResources().getColor(AppResources.ColorRes.reading__tts_notification_view__text_main_light));
            remoteViews.setTextColor(AppResources.IdRes.reading__tts_notification_view__author, getResources().getColor(AppResources.ColorRes.reading__tts_notification_view__text_secondary_light));

            remoteViews.setImageViewResource(AppResources.IdRes.reading__tts_notification_view__resume, AppResources.DrawableIds.reading__tts_notification_view__resume_light);
            remoteViews.setImageViewResource(AppResources.IdRes.reading__tts_notification_view__pause, AppResources.DrawableIds.reading__tts_notification_view__pause_light);
            remoteViews.setImageViewResource(AppResources.IdRes.reading__tts_notification_view__close, AppResources.DrawableIds.reading__tts_notification_view__close_light);
        }

        // The standard title, text and ticker are set alongside the custom view; ongoing stops the
        // user from swiping the notification away.
        notification = NotificationHelper.createNotificationBuilder(DkApp.get())
                .setTicker(view.getPageInfo().getTitle())
                .setContentTitle(view.getPageInfo().getTitle())
                .setContentText(view.getPageInfo().getAuthor())
                .setSmallIcon(AppResources.DrawableIds.mipush_small_notification)
                .setContent(remoteViews)
                .setContentIntent(launchActivityPendingIntent)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Starts without an action do nothing. Every path returns START_NOT_STICKY, so the system
        // does not recreate the service after killing it.
        if (intent == null) return START_NOT_STICKY;
        String action = intent.getAction();

        if (TextUtils.isEmpty(action)) {
            return START_NOT_STICKY;
        }

        // The page view is looked up on each command and may now be null.
        PdfPageView view = getPageView();
        if (view == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Each known action maps to one page-view call, checked in the order play, resume, pause,
        // stop; an unmatched action does nothing.
        if (TextUtils.equals(action, Strings.text(""))) {
            view.play();

        } else if (TextUtils.equals(action, Strings.text(""))) {
            view.resume();

        } else if (TextUtils.equals(action, Strings.text(""))) {
            view.pause();

        } else if (TextUtils.equals(action, Strings.text(""))) {
            view.stop();
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Stops once all clients have unbound. The base onUnbind returns false, so onRebind is not
        // called for later binds.
        stopSelf();
        return super.onUnbind(intent);
    }
}
