package app.pdf.render.pagepair;

/**
 * The state of one page layout request: taken up by the layout thread, laid out (the page's
 * byte offset and size are known) or cancelled by the one who asked for it.
 */
public abstract class OffsetBase {
    /** The byte offset of the page in the book and its size in bytes, once laid out. */
    public long offset = -1;
    /**
     * An offset of -1 means the page is not laid out yet. These fields are not volatile: they are
     * read after isPending.
     */
    public long size = 0;

    private volatile boolean started = false;
    private volatile boolean done = false;
    private volatile boolean cancelled = false;

    /** Whether the layout thread has taken the request up. */
    public boolean isReady() {
        // Mind the names: isReady reports started, isPending reports done and isFinished reports
        // cancelled.
        return started;
    }

    void markStarted() {
        started = true;
    }

    /** Whether the page has been laid out. */
    public boolean isPending() {
        return done;
    }

    public void markReady() {
        done = true;
    }

    /** Whether the request was cancelled. */
    public boolean isFinished() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }
}
