/*
 * Shows and maintains an ongoing custom notification with the current audiobook's title, speaker
 * or author and cover, plus pause, resume, close, next and previous buttons. onCreate builds the
 * RemoteViews and Notification from MediaPlaybackController's current book. Button taps come back
 * to this service as PendingIntents, and onStartCommand routes their actions to the controller.
 * Bound clients use PlaybackBinder to swap the button state, hold a wake lock and refresh the
 * content. The fields are shared by these paths and the Glide callback, changes are posted again
 * through updateNotification, and onUnbind cancels the notification.
 */
package app.audio.menu;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.duokan.reader.DkApp;

import app.audio.playback.MediaPlaybackController;
import app.book.model.CloudChapterBook;
import app.graphics.bitmap.BitmapUtils;
import app.reader.core.util.Strings;
import app.reader.res.AppResources.ColorRes;
import app.reader.res.AppResources.DrawableIds;
import app.reader.res.AppResources.IdRes;
import app.reader.res.AppResources.LayoutIds;
import app.reader.res.AppResources.StringRes;
import app.core.ui.scroll.DisplayUtils;

public class PlaybackNotificationService extends Service {
    /**
     * Package-private so PlaybackBinder can reach it. It stays null until onCreate finds a current
     * book, and the update methods check it for null before touching it.
     */
    Notification mNotification;
    /**
     * A reused bitmap that covers are drawn into. Its size is fixed by the first cover loaded
     * while it was null.
     */
    private Bitmap mArtwork;
    private RemoteViews mContentView;
    /**
     * Starts true. markPlaying and markStopped set it, and it chooses both the content intent
     * variant and what onStartCommand's toggle action does.
     */
    boolean mIsPlaying = true;
    /**
     * Created with the service instance, using the application object as the context for the wake
     * lock.
     */
    private PlaybackBinder mBinder = new PlaybackBinder(this, DkApp.get());
    /**
     * Key of the book shown. updateContent compares against it to skip repeated refreshes for the
     * same book, and the stopped-state content intent appends it to its data URI.
     */
    private String mBookId = "";

    /**
     * The handle returned from onBind. Its methods act directly on the owning service's fields, so
     * the visual calls do nothing while that service has no notification.
     */
    public static class PlaybackBinder extends Binder {
        final PlaybackNotificationService service;
        private final PowerManager.WakeLock wakeLock;

        public PlaybackBinder(PlaybackNotificationService playbackNotificationService, Context context) {
            this.service = playbackNotificationService;
            this.wakeLock = ((PowerManager) context.getSystemService(Strings.decrypt(""))).newWakeLock(1, Strings.decrypt(""));
            // Not reference counted, so a single release undoes any number of earlier acquires.
            this.wakeLock.setReferenceCounted(false);
        }

        /**
         * Sets the flag, rebuilds the content intent and then posts again. The order matters
         * because updateContentIntent reads mIsPlaying.
         */
        public void markPlaying() {
            this.service.mIsPlaying = true;
            this.service.updateContentIntent();
            this.service.updateNotification();
        }

        /**
         * Same sequence as markPlaying with the flag cleared, so a tap on the notification now
         * sends the intent that carries the book-key data URI.
         */
        public void markStopped() {
            this.service.mIsPlaying = false;
            this.service.updateContentIntent();
            this.service.updateNotification();
        }

        /**
         * Swaps the visibility of the resume and pause buttons, posts again, then takes the wake
         * lock. Without a notification the lock is not acquired either.
         */
        public void play() {
            if (this.service.mNotification != null && this.service.mNotification.contentView != null) {
                this.service.mNotification.contentView.setViewVisibility(IdRes.reading__abk_notification_view__resume, 8);
                this.service.mNotification.contentView.setViewVisibility(IdRes.reading__abk_notification_view__pause, 0);
                this.service.updateNotification();
                this.wakeLock.acquire();
            }
        }

        /**
         * The mirror of play: it flips the two buttons back and releases the wake lock, and does
         * so only when a notification exists.
         */
        public void pause() {
            if (this.service.mNotification != null && this.service.mNotification.contentView != null) {
                this.service.mNotification.contentView.setViewVisibility(IdRes.reading__abk_notification_view__resume, 0);
                this.service.mNotification.contentView.setViewVisibility(IdRes.reading__abk_notification_view__pause, 8);
                this.service.updateNotification();
                this.wakeLock.release();
            }
        }

        /**
         * Has the same effect as play.
         */
        public void resume() {
            if (this.service.mNotification != null && this.service.mNotification.contentView != null) {
                this.service.mNotification.contentView.setViewVisibility(IdRes.reading__abk_notification_view__resume, 8);
                this.service.mNotification.contentView.setViewVisibility(IdRes.reading__abk_notification_view__pause, 0);
                this.service.updateNotification();
                this.wakeLock.acquire();
            }
        }

        /**
         * Unlike pause, this runs without checking for a notification.
         */
        public void releaseWakeLock() {
            this.wakeLock.release();
        }

        /**
         * Delegates to updateContent, which also returns early when the current book key has not
         * changed.
         */
        public void refresh() {
            if (this.service.mNotification != null) {
                this.service.updateContent();
            }
        }
    }

    /**
     * Glide callback that copies a loaded cover into mArtwork, puts it on the icon view and posts
     * the notification again.
     */
    private class ArtworkTarget extends SimpleTarget {
        public void setArtwork(Bitmap artwork, GlideAnimation<? super Bitmap> anim) {
            // Allocated once, at the first cover's size. Later covers are scaled into the same
            // bitmap, so a 200x200 cover after a 300x400 first one is stretched to 300x400.
            if (PlaybackNotificationService.this.mArtwork == null) {
                PlaybackNotificationService.this.mArtwork = BitmapUtils.createBitmap(artwork.getWidth(), artwork.getHeight(), artwork.getConfig());
            }
            // A null source rect draws the whole cover, scaled to fill the destination rect.
            new Canvas(PlaybackNotificationService.this.mArtwork).drawBitmap(artwork, null, new Rect(0, 0, PlaybackNotificationService.this.mArtwork.getWidth(), PlaybackNotificationService.this.mArtwork.getHeight()), null);
            if (PlaybackNotificationService.this.mContentView != null) {
                PlaybackNotificationService.this.mContentView.setImageViewBitmap(IdRes.reading__abk_notification_view__icon, PlaybackNotificationService.this.mArtwork);
            }
            PlaybackNotificationService.this.updateNotification();
        }

        @Override
        public void onResourceReady(Object obj, GlideAnimation glideAnimation) {
            // Glide passes the result as Object. The cast holds because both loads request
            // asBitmap.
            setArtwork((Bitmap) obj, glideAnimation);
        }
    }

    /**
     * Posts under id 1, the same id that onUnbind cancels, so each call replaces the shown
     * notification instead of adding another.
     */
    final void updateNotification() {
        if (this.mNotification != null) {
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Strings.decrypt(""));
            if (notificationManager != null) {
                notificationManager.notify(1, this.mNotification);
            }
        }
    }

    // Perceived luminance below 186 counts as a dark colour.
    private boolean isDarkColor(int color) {
        // Weighted sum of the channels. Pure white gives 255 and counts as light; a mid grey of
        // 128 on every channel gives 128 and counts as dark.
        return (((0.299d * ((double) Color.red(color))) + (0.587d * ((double) Color.green(color)))) + (0.114d * ((double) Color.blue(color)))) < 186.0d;
    }

    // Inflates a default notification to read the system's title text colour.
    private int getTitleTextColor() {
        try {
            // Applies the default builder's content view into a throwaway LinearLayout and reads
            // the current colour of the android title TextView. Any failure in that chain, such as
            // a null view or a failed cast, lands in the catch and gives black.
            return ((TextView) ((ViewGroup) NotificationHelper.createNotificationBuilder(this).build().contentView.apply(this, new LinearLayout(this))).findViewById(android.R.id.title)).getCurrentTextColor();
        } catch (Throwable th) {
            return getResources().getColor(android.R.color.black);
        }
    }

    /**
     * Reapplies the content intent, the text and the cover only when the controller's current book
     * differs from mBookId. It needs the notification and the view that onCreate built.
     */
    final void updateContent() {
        MediaPlaybackController controller = MediaPlaybackController.getInstance();
        if (controller != null && controller.getCurrentBook() != null && this.mNotification != null && this.mContentView != null) {
            CloudChapterBook book = controller.getCurrentBook();
            if (book.getBookKey().equals(this.mBookId)) {
                return;
            }
            // Stored before updateContentIntent because the stopped-state intent appends mBookId.
            this.mBookId = book.getBookKey();
            updateContentIntent();
            this.mContentView.setTextViewText(IdRes.reading__abk_notification_view__title, String.format(DkApp.get().getString(StringRes.general__shared__book_title_marks), new Object[]{book.getTitle()}));
            // Prefers the serial's speaker and falls back to the author only when the speaker is
            // null or empty.
            String author = book.getSerialInfo().speaker;
            if (TextUtils.isEmpty(author)) {
                author = book.getAuthor();
            }
            if (!TextUtils.isEmpty(author)) {
                this.mContentView.setTextViewText(IdRes.reading__abk_notification_view__author, String.format(DkApp.get().getString(StringRes.audio__abk_notification_view__author), new Object[]{author}));
            } else {
                // With no speaker or author, the author line is hidden instead of keeping the
                // earlier book's text.
                this.mContentView.setViewVisibility(IdRes.reading__abk_notification_view__author, 8);
            }
            // The cover loads asynchronously. The text set above is not posted here; it shows on
            // the next updateNotification call, such as the one ArtworkTarget makes when a bitmap
            // arrives.
            Glide.with(DkApp.get().getApplicationContext()).load(book.getCoverUrl()).asBitmap().placeholder(DrawableIds.mipush_small_notification).into(new ArtworkTarget());
        }
    }

    /**
     * Only replaces the tap intent on the notification object, so callers must post again for it
     * to take effect.
     */
    final void updateContentIntent() {
        if (this.mNotification != null) {
            Intent intent;
            if (this.mIsPlaying) {
                // Playing state: opens the main activity with a fixed action and category.
                intent = new Intent(this, DkApp.get().getMainActivityClass()).setAction(Strings.decrypt("")).addCategory(Strings.decrypt("")).addFlags(270532608);
            } else {
                // Stopped state: the same target, plus a data URI formed by appending mBookId to a
                // fixed prefix.
                intent = new Intent(this, DkApp.get().getMainActivityClass()).setAction(Strings.decrypt("")).setData(Uri.parse(Strings.decrypt("") + this.mBookId)).addCategory(Strings.decrypt("")).addFlags(270532608);
            }
            // Uses request code 0 and the same activity target each time the intent is rebuilt.
            this.mNotification.contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the single binder created with the service.
        return this.mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // When the app is not ready nothing is built, and mNotification stays null.
        if (DkApp.get().isReady()) {
            MediaPlaybackController controller = MediaPlaybackController.getInstance();
            if (controller != null && controller.getCurrentBook() != null) {
                CloudChapterBook book = controller.getCurrentBook();
                this.mBookId = book.getBookKey();
                // Five service PendingIntents, each with its own action, which are later attached
                // to the pause, resume, close, next and previous buttons. Taps re-enter this
                // service through onStartCommand.
                PendingIntent pendingIntent = PendingIntent.getService(this, 0, new Intent(this, getClass()).setAction(Strings.decrypt("")), 134217728);
                PendingIntent pendingIntent2 = PendingIntent.getService(this, 0, new Intent(this, getClass()).setAction(Strings.decrypt("")), 134217728);
                PendingIntent pendingIntent3 = PendingIntent.getService(this, 0, new Intent(this, getClass()).setAction(Strings.decrypt("")), 134217728);
                PendingIntent pendingIntent4 = PendingIntent.getService(this, 0, new Intent(this, getClass()).setAction(Strings.decrypt("")), 134217728);
                PendingIntent pendingIntent5 = PendingIntent.getService(this, 0, new Intent(this, getClass()).setAction(Strings.decrypt("")), 134217728);
                this.mContentView = new RemoteViews(DkApp.get().getPackageName(), LayoutIds.reading__abk_notification_view);
                // Built as ongoing, with mContentView as its custom content.
                this.mNotification = NotificationHelper.createNotificationBuilder(DkApp.get()).setSmallIcon(DrawableIds.mipush_small_notification).setContent(this.mContentView).setOngoing(true).build();
                // Runs after mBookId and mNotification are set because it reads both.
                updateContentIntent();
                // Uses the same title, author and cover steps as updateContent, applied here for
                // the first book.
                this.mContentView.setTextViewText(IdRes.reading__abk_notification_view__title, String.format(DkApp.get().getString(StringRes.general__shared__book_title_marks), new Object[]{book.getTitle()}));
                String author = book.getSerialInfo().speaker;
                if (TextUtils.isEmpty(author)) {
                    author = book.getAuthor();
                }
                if (!TextUtils.isEmpty(author)) {
                    this.mContentView.setTextViewText(IdRes.reading__abk_notification_view__author, String.format(DkApp.get().getString(StringRes.audio__abk_notification_view__author), new Object[]{author}));
                } else {
                    this.mContentView.setViewVisibility(IdRes.reading__abk_notification_view__author, 8);
                }
                Glide.with(DkApp.get().getApplicationContext()).load(book.getCoverUrl()).asBitmap().placeholder(DrawableIds.mipush_small_notification).into(new ArtworkTarget());
                this.mContentView.setOnClickPendingIntent(IdRes.reading__abk_notification_view__pause, pendingIntent);
                this.mContentView.setOnClickPendingIntent(IdRes.reading__abk_notification_view__resume, pendingIntent2);
                this.mContentView.setOnClickPendingIntent(IdRes.reading__abk_notification_view__close, pendingIntent3);
                this.mContentView.setOnClickPendingIntent(IdRes.reading__abk_notification_view__next, pendingIntent4);
                this.mContentView.setOnClickPendingIntent(IdRes.reading__abk_notification_view__prev, pendingIntent5);
                // Light text and icons are used in night mode or when the system title colour
                // passes as light; otherwise the dark variants are used.
                if (DisplayUtils.isNightMode(this) || !isDarkColor(getTitleTextColor())) {
                    this.mContentView.setTextColor(IdRes.reading__abk_notification_view__title, getResources().getColor(ColorRes.reading__tts_notification_view__text_main_light));
                    this.mContentView.setTextColor(IdRes.reading__abk_notification_view__author, getResources().getColor(ColorRes.reading__tts_notification_view__text_secondary_light));
                    this.mContentView.setImageViewResource(IdRes.reading__abk_notification_view__resume, DrawableIds.reading__tts_notification_view__resume_light);
                    this.mContentView.setImageViewResource(IdRes.reading__abk_notification_view__pause, DrawableIds.reading__tts_notification_view__pause_light);
                    this.mContentView.setImageViewResource(IdRes.reading__abk_notification_view__close, DrawableIds.reading__tts_notification_view__close_light);
                    this.mContentView.setImageViewResource(IdRes.reading__abk_notification_view__next, DrawableIds.reading__abk_notification_view__next_light);
                    this.mContentView.setImageViewResource(IdRes.reading__abk_notification_view__prev, DrawableIds.reading__abk_notification_view__prev_light);
                } else {
                    this.mContentView.setTextColor(IdRes.reading__abk_notification_view__title, getResources().getColor(ColorRes.reading__tts_notification_view__text_main_dark));
                    this.mContentView.setTextColor(IdRes.reading__abk_notification_view__author, getResources().getColor(ColorRes.reading__tts_notification_view__text_secondary_dark));
                    this.mContentView.setImageViewResource(IdRes.reading__abk_notification_view__resume, DrawableIds.reading__tts_notification_view__resume_dark);
                    this.mContentView.setImageViewResource(IdRes.reading__abk_notification_view__pause, DrawableIds.reading__tts_notification_view__pause_dark);
                    this.mContentView.setImageViewResource(IdRes.reading__abk_notification_view__close, DrawableIds.reading__tts_notification_view__close_dark);
                    this.mContentView.setImageViewResource(IdRes.reading__abk_notification_view__next, DrawableIds.reading__abk_notification_view__next_dark);
                    this.mContentView.setImageViewResource(IdRes.reading__abk_notification_view__prev, DrawableIds.reading__abk_notification_view__prev_dark);
                }
                // First post of the notification.
                updateNotification();
                return;
            }
            // The app is ready but no book is current, so the service stops without showing
            // anything.
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every path returns 2. A request with no intent, no action or an unready app is ignored,
        // and a missing controller also stops the service.
        if (intent == null) {
            return 2;
        }
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return 2;
        }
        if (!DkApp.get().isReady()) {
            return 2;
        }
        MediaPlaybackController controller = MediaPlaybackController.getInstance();
        if (controller == null) {
            stopSelf();
            return 2;
        }
        // The action is checked against six constants in turn, and each maps to one controller
        // call. An action that matches none of them does nothing.
        if (TextUtils.equals(action, Strings.decrypt(""))) {
            controller.pause();
        } else if (TextUtils.equals(action, Strings.decrypt(""))) {
            controller.stop();
        } else if (TextUtils.equals(action, Strings.decrypt(""))) {
            controller.play();
        } else if (TextUtils.equals(action, Strings.decrypt(""))) {
            // The toggle action closes playback while mIsPlaying is set and otherwise starts
            // playback.
            if (this.mIsPlaying) {
                controller.close();
            } else {
                controller.play();
            }
        } else if (TextUtils.equals(action, Strings.decrypt(""))) {
            controller.skipToNext();
        } else if (TextUtils.equals(action, Strings.decrypt(""))) {
            controller.skipToPrevious();
        }
        return 2;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Stops the service, removes notification id 1 and drops the artwork reference, so the
        // next cover allocates a new bitmap at its own size.
        stopSelf();
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Strings.decrypt(""));
        if (notificationManager != null) {
            notificationManager.cancel(1);
        }
        if (this.mArtwork != null) {
            this.mArtwork = null;
        }
        return super.onUnbind(intent);
    }
}
