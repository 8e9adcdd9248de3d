package app.audio.playback;

/** Hears the audio book player: its progress (percent), state, chapter, the chapter's download and errors. */
public interface PlaybackListener {
    void onPlayProgress(int percent);

    void onStateChanged(PlayState state);

    /**
     * chapterIndex indexes the book's chapter list, as PlaybackQueue.index does.
     */
    void onChapterChanged(int chapterIndex);

    void onDownloadProgress(int percent);

    void onError(PlayerError error);

    void onQueueEnd(PlaybackQueue queue);

    /** The chapter must be downloaded before it plays: the listener asks the user and runs the action on a yes. */
    void onConfirmRequired(Runnable play);
}
