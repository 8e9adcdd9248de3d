package app.audio.playback;

import app.book.model.CloudChapterBook;

/** Hears that the player recorded a book's listening progress. */
public interface ProgressSyncListener {
    /**
     * Gets the book whose listening progress was just recorded.
     */
    void onProgressUpdated(CloudChapterBook book);
}
