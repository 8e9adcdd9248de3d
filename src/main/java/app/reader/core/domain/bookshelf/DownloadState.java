package app.reader.core.domain.bookshelf;

/** The shelf's loading: whether it is reading its books from the cloud now. */
public class DownloadState {
    /**
     * NONE while the shelf is idle; LOADING while it reads its books from the cloud.
     */
    public enum LoadState {
        NONE,
        LOADING
    }
}
