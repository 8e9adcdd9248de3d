package android.support.v4.media.session;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;

/**
 * Stand-in for the Android support library's MediaSessionCompat (served by Google's repository,
 * not Maven Central): it wraps the platform's MediaSession, hands the platform's callbacks on to
 * its Callback and, like the library, sends media buttons to the given receiver component.
 */
public class MediaSessionCompat {
    public static final int FLAG_HANDLES_MEDIA_BUTTONS = 1;
    public static final int FLAG_HANDLES_TRANSPORT_CONTROLS = 2;

    private final MediaSession session;
    private boolean active;

    /**
     * With a null mbrComponent no media button receiver is set, unlike the library, which then
     * looks for one in the app's manifest.
     */
    public MediaSessionCompat(Context context, String tag, ComponentName mbrComponent, PendingIntent mbrIntent) {
        session = new MediaSession(context, tag);
        if (mbrIntent == null && mbrComponent != null) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(mbrComponent);
            mbrIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        }
        if (mbrIntent != null) {
            session.setMediaButtonReceiver(mbrIntent);
        }
    }

    public void setCallback(final Callback callback, Handler handler) {
        session.setCallback(callback == null ? null : callback.platform, handler);
    }

    @SuppressWarnings("deprecation")
    public void setFlags(int flags) {
        session.setFlags(flags);
    }

    /**
     * A null state throws a NullPointerException here, while the library hands null on to the
     * platform session.
     */
    public void setPlaybackState(PlaybackStateCompat state) {
        session.setPlaybackState((PlaybackState) state.getPlaybackState());
    }

    public void setMetadata(MediaMetadataCompat metadata) {
        session.setMetadata(metadata == null ? null : (MediaMetadata) metadata.getMediaMetadata());
    }

    public void setActive(boolean active) {
        this.active = active;
        session.setActive(active);
    }

    public boolean isActive() {
        return active;
    }

    public void release() {
        session.release();
    }

    /**
     * Only play, pause, skip next, skip previous and media buttons are forwarded; the library also
     * forwards stop, seek, fast forward, rewind and other transport calls.
     */
    public abstract static class Callback {
        final MediaSession.Callback platform = new MediaSession.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                return Callback.this.onMediaButtonEvent(mediaButtonIntent)
                        || super.onMediaButtonEvent(mediaButtonIntent);
            }

            @Override
            public void onPlay() {
                Callback.this.onPlay();
            }

            @Override
            public void onPause() {
                Callback.this.onPause();
            }

            @Override
            public void onSkipToNext() {
                Callback.this.onSkipToNext();
            }

            @Override
            public void onSkipToPrevious() {
                Callback.this.onSkipToPrevious();
            }
        };

        public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
            return false;
        }

        public void onPlay() {
        }

        public void onPause() {
        }

        public void onSkipToNext() {
        }

        public void onSkipToPrevious() {
        }
    }
}
