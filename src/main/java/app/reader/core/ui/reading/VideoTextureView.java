/*
 * Plays a video file through its own MediaPlayer once its drawing surface exists. setVideoPath
 * wraps the prepare step in an action and either posts it to the UI thread at once or queues it
 * until onSurfaceTextureAvailable attaches the surface and posts the queue. The first prepare
 * starts playback, applies the mute state and pauses immediately. After that, playback is driven
 * by clicks, by a pause when the surface is destroyed, and by pause, resume and destroy events of
 * the main activity, which the view receives only while attached to a window. onMeasure stretches
 * the view to screen width and keeps its aspect ratio.
 */
package app.reader.core.ui.reading;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.duokan.reader.DkApp;

import java.util.LinkedList;

import app.reader.core.util.Strings;
import app.reader.ui.widget.TimeFormatter;
import app.reader.core.lifecycle.ActivityCallbacks;
import app.reader.core.lifecycle.AppState;
import app.reader.common.util.UiThread;

public class VideoTextureView extends TextureView implements ActivityCallbacks {
    private final MediaPlayer mediaPlayer;
    /**
     * Actions waiting for the surface; they are posted in insertion order once it becomes
     * available.
     */
    private final LinkedList<Runnable> pendingActions = new LinkedList<Runnable>();
    /**
     * Starts true, so the first prepare leaves the volume at zero until unmute is called.
     */
    private boolean muted = true;
    /**
     * True only until the first prepare completes.
     */
    private boolean pauseOnPrepare = true;
    private boolean surfaceReady = false;

    public VideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mediaPlayer = new MediaPlayer();
        setSurfaceTextureListener(new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The surface is attached before the queued actions are posted, so a queued
                // prepare always runs with a surface set.
                VideoTextureView.this.mediaPlayer.setSurface(new Surface(surface));
                VideoTextureView.this.surfaceReady = true;
                for (Runnable action : pendingActions) {
                    UiThread.post(action);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                VideoTextureView.this.surfaceReady = false;
                // Returning true lets the TextureView release the SurfaceTexture; playback is
                // paused because its output is gone.
                pause();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });
    }

    /**
     * Reapplies the current mute state to the player volume without changing playback.
     */
    private void resumeOrPause() {
        if (isMuted()) {
            mute();
        } else {
            unmute();
        }
    }

    public void play() {
        // Any exception, such as one from a player in a state where isPlaying or start is not
        // allowed, is swallowed, so the call then does nothing.
        try {
            if (mediaPlayer.isPlaying()) {
                return;
            }
            mediaPlayer.start();
        } catch (Throwable e) {
        }
    }

    public void setVideoPath(final String path) {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                try {
                    VideoTextureView.this.mediaPlayer.setDataSource(path);
                    VideoTextureView.this.mediaPlayer.prepareAsync();
                    VideoTextureView.this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            VideoTextureView.this.mediaPlayer.start();
                            VideoTextureView.this.mediaPlayer.setLooping(false);
                            VideoTextureView.this.resumeOrPause();
                            // Playback is started and paused straight away only on the first
                            // prepare; clearing pauseOnPrepare lets later prepares keep playing.
                            if (pauseOnPrepare) {
                                VideoTextureView.this.mediaPlayer.pause();
                                pauseOnPrepare = false;
                            }
                        }
                    });
                } catch (Throwable t) {}
            }
        };
        // Without a surface, the action waits in the queue instead of running.
        if (this.surfaceReady) {
            UiThread.post(action);
        } else {
            this.pendingActions.addLast(action);
        }
    }

    public void pause() {
        try {
            if (!mediaPlayer.isPlaying()) {
                return;
            }
            mediaPlayer.pause();
        } catch (Throwable e) {
        }
    }

    public void mute() {
        if (this.mediaPlayer != null) {
            muted = true;
            this.mediaPlayer.setVolume(0, 0);
        }
    }

    public void unmute() {
        AudioManager audioManager;
        if (this.mediaPlayer != null) {
            muted = false;
            audioManager = (AudioManager) getContext().getSystemService(Strings.decode(""));
            // The volume follows the music stream as a fraction: index 5 of a maximum of 15 sets
            // both channels to about 0.33. If no service comes back, muted is still cleared but
            // the volume stays as it was.
            if (audioManager != null) {
                float currentVolumeIndex = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                float maxVolumeIndex = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                this.mediaPlayer.setVolume(currentVolumeIndex / maxVolumeIndex, currentVolumeIndex / maxVolumeIndex);
            }
        }
    }

    public boolean isMuted() {
        return muted;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only the main activity's events matter; destroying it releases the player, which cannot
        // be used after that.
        if (DkApp.get().getMainActivityClass().isInstance(activity)) {
            mediaPlayer.release();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (DkApp.get().getMainActivityClass().isInstance(activity)) {
            pause();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (DkApp.get().getMainActivityClass().isInstance(activity)) {
            play();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Lifecycle callbacks reach this view only between attach and detach.
        AppState.getInstance().addActivityLifecycleMonitor(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        AppState.getInstance().removeActivityLifecycleMonitor(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = TimeFormatter.getScreenWidth(getContext());
        // Width becomes the screen width and height is scaled by the same factor: a first measure
        // of 540 by 300 on a 1080 px screen gives a height of 300 × 2 = 600.
        int height = (int) ((float) getMeasuredHeight() * ((float) width / (float) getMeasuredWidth()));
        // Measures again with both sizes exact, so the scaled size is the one that is kept.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
