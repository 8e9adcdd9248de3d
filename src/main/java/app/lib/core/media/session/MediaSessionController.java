/*
 * Owns a media session and routes its transport controls, media buttons and headset events to one
 * MediaControlListener, updating the session's playback state on pause and play. The constructor
 * runs initSession, which creates the session, registers a headset receiver on the application
 * context and, below API 21, joins the broadcast relay so that onReceive handles media keys
 * itself. updateMetadata only stores a builder, and setActive(true) publishes it. release must be
 * the last call, since it nulls the session.
 */
package app.lib.core.media.session;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.duokan.reader.DkApp;

import app.reader.core.log.LogLevel;
import app.reader.core.log.Logger;
import app.reader.core.util.Strings;

public class MediaSessionController implements BroadcastListener {
    /**
     * Latest metadata from updateMetadata, pushed to the session only when it is activated.
     */
    private MediaMetadataCompat.Builder metadataBuilder;
    /**
     * Reused for every state update, so the action mask set in initSession is kept.
     */
    private PlaybackStateCompat.Builder stateBuilder;
    private MediaSessionCompat session;
    /**
     * May be null; every path that uses it checks first.
     */
    private MediaControlListener callback;
    private Context context;
    private MediaEventReceiver receiver;
    /**
     * Session callbacks are delivered on the main looper, so listener calls from the session run
     * on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private MediaSessionCompat.Callback sessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
            KeyEvent event = mediaButtonIntent.getParcelableExtra(Strings.decode(""));

            int keyCode = event.getKeyCode();

            // Only the pause key is handled here
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {

                if (null == callback) {
                    return false;
                }
                // The session state is set to paused before the listener is told.
                setPlaybackState(PlaybackStateCompat.STATE_PAUSED);
                callback.pause();
                return true;
            }

            return false;
        }

        @Override
        public void onPause() {
            super.onPause();

            if (null == callback) {
                return;
            }

            setPlaybackState(PlaybackStateCompat.STATE_PAUSED);
            callback.pause();
        }

        @Override
        public void onPlay() {
            super.onPlay();

            if (null == callback) {
                return;
            }

            setPlaybackState(PlaybackStateCompat.STATE_PLAYING);
            callback.play();
        }

        @Override
        public void onSkipToNext() {
            // Skipping forwards the command but leaves the session's playback state unchanged.
            super.onSkipToNext();

            if (null == callback) {
                return;
            }

            callback.skipToNext();
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();

            if (null == callback) {
                return;
            }

            callback.skipToPrevious();
        }
    };

    public MediaSessionController(Context context) {
        this.context = context;

        initSession();
    }

    @SuppressWarnings("deprecation")
    private boolean isMusicActive2() {
        // Uses the application context rather than the one passed to the constructor.
        AudioManager audioManager = (AudioManager) DkApp.get().getSystemService(Strings.decode(""));
        // True when any music stream is playing, not only this app's.
        return audioManager.isMusicActive();
    }

    public void initSession() {
        try {
            // media button broadcasts go to the relay receiver
            ComponentName componentName = new ComponentName(context.getPackageName(), MediaBroadcastRelay.class.getName());

            // The relay component serves as the media-button receiver; the null last argument
            // means no pending intent is given.
            session = new MediaSessionCompat(context, Strings.decode(""), componentName, null);
            session.setCallback(sessionCallback, handler);
            session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                    MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

            // init state
            stateBuilder = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY |
                            PlaybackStateCompat.ACTION_PLAY_PAUSE |
                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
            // The initial state carries only the allowed actions, with the state itself left at
            // the builder default.
            session.setPlaybackState(stateBuilder.build());

            session.setActive(true);

            receiver = new MediaEventReceiver();

            IntentFilter filter = new IntentFilter();

            filter.addAction(Strings.decode(""));
            filter.addAction(Strings.decode(""));

            // Registered on the application context, so release must unregister it there too.
            DkApp.get().registerReceiver(receiver, filter);

            // Below API 21, media keys arrive as broadcasts through the relay, and from 21 on the
            // session callback handles them while onReceive returns early.
            if (Build.VERSION.SDK_INT < 21) {
                MediaBroadcastRelay.addListener(this);
            }

            this.receiver.setListener(new HeadsetListener() {
                @Override
                public void onHeadsetPlugged() {

                }

                @Override
                public void onHeadsetUnplugged() {
                    // Pauses only while music is active, so an unplug when idle does nothing; the
                    // session state changes only while the session is active.
                    if (callback != null && isMusicActive2()) {
                        callback.pause();

                        if (session.isActive()) {
                            setPlaybackState(PlaybackStateCompat.STATE_PAUSED);
                        }
                    }
                }

                @Override
                public void onBluetoothDisconnected() {
                    if (callback != null && isMusicActive2()) {
                        callback.pause();

                        if (session.isActive()) {
                            setPlaybackState(PlaybackStateCompat.STATE_PAUSED);
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Failures are logged and not rethrown, so the constructor always returns even if the
            // session or builder was not set up.
            Logger.get().log(LogLevel.ERROR, Strings.decode(""), Strings.decode(""), e);
        }
    }

    public void setPlaybackState(int state) {
        // Position 0 and speed 1.0 are sent on every update.
        stateBuilder.setState(state, 0, 1.0f);
        session.setPlaybackState(stateBuilder.build());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 21) {
            return;
        }

        String intentAction = intent.getAction();
        if (TextUtils.equals(intentAction, Strings.decode(""))) {
            KeyEvent event = intent.getParcelableExtra(Strings.decode(""));
            int keycode = event.getKeyCode();
            int action = event.getAction();
            // Only key-down events act, so each press triggers once rather than on both down and
            // up.
            if (action == KeyEvent.ACTION_DOWN) {
                switch (keycode) {
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                    // All four keys toggle based on current audio: when music is active the
                    // listener pauses, otherwise it plays, so KEYCODE_MEDIA_PLAY while music plays
                    // still pauses. The session state is not updated on this path.
                    case KeyEvent.KEYCODE_MEDIA_PAUSE: {
                        if (callback != null) {
                            if (isMusicActive2()) {
                                callback.pause();
                            } else {
                                callback.play();
                            }
                        }
                    }
                    break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        if (callback != null)
                            callback.skipToNext();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        if (callback != null)
                            callback.skipToPrevious();
                        break;
                }
            }
        }
    }

    public void setListener(MediaControlListener callback) {
        this.callback = callback;
    }

    public void updateMetadata(TrackInfo info) {
        try {
            // A fresh builder is used each call and stored only after every field is put, so a
            // failure, such as a null info, keeps the previous metadata.
            MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
            metadataBuilder.putBitmap(Strings.decode(""), info.artwork);
            metadataBuilder.putString(Strings.decode(""), info.title);
            metadataBuilder.putString(Strings.decode(""), info.artist);
            metadataBuilder.putString(Strings.decode(""), info.album);
            metadataBuilder.putLong(Strings.decode(""), info.duration);
            this.metadataBuilder = metadataBuilder;
        } catch (Exception e) {

        }
    }

    public void setActive(boolean active) {
        if (session != null) {
            // Metadata is set before activation, so the session exposes it as it becomes active;
            // deactivating leaves the metadata untouched.
            if (active && metadataBuilder != null) {
                session.setMetadata(metadataBuilder.build());
            }

            // After release the session is null and this method does nothing.
            session.setActive(active);
        }
    }

    public void release() {
        // Deactivate before releasing; the session is nulled afterwards, so a second release call
        // fails.
        session.setActive(false);
        session.release();
        session = null;

        // Removed under the same API condition under which it was added.
        if (Build.VERSION.SDK_INT < 21) {
            MediaBroadcastRelay.removeListener(this);
        }

        if (null != receiver) {
            // The listener is cleared before unregistering, so any further call to the receiver's
            // onReceive reaches no listener.
            receiver.clearListener();

            DkApp.get().unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
