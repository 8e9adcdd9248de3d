package app.render.tiles;

/**
 * Where a page asked of a layout job lies, as the typeset thread fills it in: the chapter, page
 * and third index where it starts and where the next page starts, and the page's size in pixels.
 * It is taken by the typeset thread, then done, or given up by the page that asked for it.
 */
public class SingletonHolder {
    private static final int WAITING = 0;
    private static final int STARTED = 1;
    private static final int DONE = 2;

    /**
     * These are plain fields. Another thread sees them reliably once isNotEnd() is true only if
     * they were written before markReady()'s volatile write.
     */
    public long index;
    public long offset;
    public long extra;
    public long nextIndex;
    public long nextOffset;
    public long nextExtra;
    public int widthPx;
    public int heightPx;
    private volatile int state = WAITING;
    private volatile boolean cancelled = false;

    /** Whether the typeset thread has taken the page. */
    public boolean isReady() {
        return state != WAITING;
    }

    /** Whether the page is laid out. */
    public boolean isNotEnd() {
        return state == DONE;
    }

    /** Whether the page was given up. */
    public boolean isEnd() {
        return cancelled;
    }

    /** The page drawables' name for {@link #isEnd()}. */
    public boolean isBlank() {
        return isEnd();
    }

    /** The page is no longer wanted; the typeset thread drops it and tells the listener. */
    public void close() {
        // This is kept apart from the state, so a page can be given up at any stage, even after it
        // is done.
        cancelled = true;
    }

    void markStarted() {
        // Moves only from WAITING, so a page that is done never goes back to STARTED.
        if (state == WAITING) state = STARTED;
    }

    void markReady() {
        state = DONE;
    }
}
