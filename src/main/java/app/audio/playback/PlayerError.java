package app.audio.playback;

/** Why the player stopped: the engine failed, the file's format is not supported, it took too long, or it buffers. */
public enum PlayerError {
    /**
     * UNKNOWN is the value for a stop that fits none of the other causes.
     */
    INTERNAL, UNSUPPORTED, TIME_OUT, BUFFERING, UNKNOWN
}
