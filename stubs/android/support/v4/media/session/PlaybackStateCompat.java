package android.support.v4.media.session;

import android.media.session.PlaybackState;

/**
 * Stand-in for the Android support library's PlaybackStateCompat (served by Google's repository,
 * not Maven Central): it wraps the platform's PlaybackState and uses its constants.
 */
public final class PlaybackStateCompat {
    public static final long ACTION_SKIP_TO_PREVIOUS = PlaybackState.ACTION_SKIP_TO_PREVIOUS;
    public static final long ACTION_SKIP_TO_NEXT = PlaybackState.ACTION_SKIP_TO_NEXT;
    public static final long ACTION_PLAY = PlaybackState.ACTION_PLAY;
    public static final long ACTION_PLAY_PAUSE = PlaybackState.ACTION_PLAY_PAUSE;
    public static final int STATE_PAUSED = PlaybackState.STATE_PAUSED;
    public static final int STATE_PLAYING = PlaybackState.STATE_PLAYING;

    private final PlaybackState state;

    PlaybackStateCompat(PlaybackState state) {
        this.state = state;
    }

    public int getState() {
        return state.getState();
    }

    public Object getPlaybackState() {
        return state;
    }

    public static final class Builder {
        /**
         * The Builder always needs the platform's PlaybackState, added in API 21, while the
         * support library's class keeps its own fields and works below that.
         */
        private final PlaybackState.Builder builder = new PlaybackState.Builder();

        public Builder setActions(long actions) {
            builder.setActions(actions);
            return this;
        }

        public Builder setState(int state, long position, float playbackSpeed) {
            builder.setState(state, position, playbackSpeed);
            return this;
        }

        public PlaybackStateCompat build() {
            return new PlaybackStateCompat(builder.build());
        }
    }
}
