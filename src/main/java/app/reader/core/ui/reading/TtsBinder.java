/*
 * Gives clients bound to TtsPlaybackService control over its notification and a partial wake lock.
 * Start and resume show the pause button, hide resume, re-post the notification in the foreground
 * and acquire the lock. Pause does the reverse and releases the lock. removeForeground drops
 * foreground state and the notification before releasing. Every call uses the service's
 * notification field, so the service's onCreate must have built it.
 */
package app.reader.core.ui.reading;

import android.content.Context;
import android.os.Binder;
import android.os.PowerManager;
import android.view.View;

import app.reader.core.util.Strings;
import app.reader.res.AppResources;

public class TtsBinder extends Binder {
    final TtsPlaybackService service;

    private final PowerManager.WakeLock wakeLock;

    public TtsBinder(TtsPlaybackService service, Context context) {
        this.service = service;
        this.wakeLock = ((PowerManager) context.getSystemService(Strings.text(""))).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, Strings.text(""));
        // The lock is not reference counted, so start and resume can both acquire it while a
        // single release frees it.
        wakeLock.setReferenceCounted(false);
    }

    public void startPlayback() {
        service.notification.contentView.setViewVisibility(AppResources.IdRes.reading__tts_notification_view__resume, View.GONE);
        service.notification.contentView.setViewVisibility(AppResources.IdRes.reading__tts_notification_view__pause, View.VISIBLE);

        // Reusing id 1 replaces the notification already shown, which pushes the button swap to
        // the status bar.
        service.startForeground(1, service.notification);
        wakeLock.acquire();
    }

    public void pausePlayback() {
        service.notification.contentView.setViewVisibility(AppResources.IdRes.reading__tts_notification_view__resume, View.VISIBLE);
        service.notification.contentView.setViewVisibility(AppResources.IdRes.reading__tts_notification_view__pause, View.GONE);

        service.startForeground(1, service.notification);
        wakeLock.release();
    }

    public void resumePlayback() {
        service.notification.contentView.setViewVisibility(AppResources.IdRes.reading__tts_notification_view__resume, View.GONE);
        service.notification.contentView.setViewVisibility(AppResources.IdRes.reading__tts_notification_view__pause, View.VISIBLE);

        service.startForeground(1, service.notification);
        wakeLock.acquire();
    }

    public void removeForeground() {
        service.stopForeground(true);
        wakeLock.release();
    }
}
