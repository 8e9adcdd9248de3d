package app.audio.playback;

/** Where a player is: idle, preparing its source, prepared, playing, paused or at the end of its queue. */
public enum PlayState {
    /**
     * COMPLETE is the end of the queue, not of one chapter.
     */
    IDLE, PREPARING, PREPARED, PLAYING, PAUSE, COMPLETE
}
