package app.books.main.ui.pdf;

/** A reader that tells how far a chapter of its book is downloaded (for the paywall's event log). */
public interface DownloadServiceApi {
    /**
     * The answer goes to the event log as it stands.
     */
    String getDownloadStatus(long chapterIndex);
}
