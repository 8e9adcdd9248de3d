package app.render.tiles;

import java.util.LinkedList;
import java.util.concurrent.Semaphore;

import app.pdf.layout.page.ViewState;

/**
 * One layout of a document of picture pages under one set of options. It holds the pages asked
 * of it until the typeset thread lays them out, and the offsets built so far: for each chapter
 * the packed page (high 32 bits) and third index (low 32 bits) where each of its pages starts.
 * It is active until it is retired.
 */
public abstract class Job extends ViewState {

    public enum JobState {
        NOT_TYPESETTED,
        TYPESETTING,
        TYPESETTED
    }

    final LinkedList<PageHolder> holders = new LinkedList<PageHolder>();
    /** Set while the typeset thread works on this job. */
    volatile boolean started = false;
    /** A closed job stops the typeset thread. */
    volatile boolean closed = false;
    /**
     * Readers copy this reference into a local first, so each lookup works on one array even if
     * the field is replaced meanwhile.
     */
    long[][] offsets = new long[0][];
    JobState[] states = new JobState[0];
    long typesetCount = 0;

    protected Job(LayoutNode source, Selection selection, Semaphore workSignal) {
        super(source, selection, workSignal);
        active = true;
    }

    public abstract AbstractLayout getLayout();

    /** Whether a thread waits on a later job, which then goes first. */
    public abstract boolean isBlocked();

    public LayoutNode getNode() {
        return (LayoutNode) source;
    }

    void setNode(LayoutNode node) {
        source = node;
    }

    public Selection getSelection() {
        return (Selection) layout;
    }

    /** The page drawables' name for {@link #getSelection()}. */
    public Selection getDescriptor() {
        return getSelection();
    }

    long[][] getOffsets() {
        return offsets;
    }

    /** Whether pages keep their picture's aspect ratio at the selected width. */
    public boolean isSized() {
        return isLayoutEnabled();
    }

    public boolean isActive() {
        return active;
    }

    /** Whether the typeset thread has set the job up. */
    @Override
    public boolean isReady() {
        return started;
    }

    /** The number of pages once every chapter is laid out, else -1. */
    public long getCount() {
        return getValue();
    }

    void setCount(long count) {
        setValue(count);
    }

    /** The number of pages of the chapter, or -1 while it is not laid out. */
    public long getPageLength(long chapter) {
        long[][] all = offsets;
        // -1 covers both a chapter outside the list and one not laid out yet.
        if (chapter < 0 || chapter >= all.length || all[(int) chapter] == null) return -1L;
        return all[(int) chapter].length;
    }

    /** The index within its chapter of the page that holds the point, or -1 while the chapter is not laid out. */
    public long getFragmentIndex(long chapter, long page, long extra) {
        long[][] all = offsets;
        if (chapter < 0 || chapter >= all.length || all[(int) chapter] == null) return -1L;
        long[] starts = all[(int) chapter];
        // The page goes in the high 32 bits and the third index in the low ones. Page 2 with index
        // 5 gives 0x0000000200000005. The third index must be non-negative and below 2^32, or it
        // spills into the page bits.
        long key = (page << 32) | extra;
        int index = 0;
        while (index + 1 < starts.length && starts[index + 1] <= key) ++index;
        return index;
    }

    /** The index in the document of the page that holds the point, or -1 while the chapters up to it are not laid out. */
    public long getOffsetOf(long chapter, long page, long extra) {
        long[][] all = offsets;
        if (chapter < 0 || chapter >= all.length) return -1L;
        long index = 0L;
        // This sums the page counts of the earlier chapters. With chapters of 4 and 6 pages, page
        // 1 of chapter 2 is at 11.
        for (int i = 0; i < chapter; ++i) {
            // One chapter before it that is not laid out makes the index unknown.
            if (all[i] == null) return -1L;
            index += all[i].length;
        }
        long within = getFragmentIndex(chapter, page, extra);
        return (within < 0) ? -1L : index + within;
    }

    /** The page drawables' name for {@link #getOffsetOf(long, long, long)}. */
    public long toIndex(long chapter, long page, long extra) {
        return getOffsetOf(chapter, page, extra);
    }

    /**
     * The first page asked for that the typeset thread hasn't taken yet, marked as taken; null
     * when there is none.
     */
    synchronized PageHolder getPendingHolder() {
        for (PageHolder holder : holders) {
            // Skips pages the typeset thread has already taken.
            if (holder.pending.isReady()) continue;
            holder.pending.markStarted();
            // A page given up before it was taken is only marked, so that the typeset thread drops it.
            if (holder.pending.isEnd()) continue;
            return holder;
        }
        return null;
    }

    /**
     * Asks the typeset thread to lay out the page; the page learns where it lies once the result
     * is delivered, and the listener, if any, is told.
     */
    PageHolder resolveResult(AsyncResult result, PageListener listener) {
        PageHolder holder = new PageHolder(result, listener);
        // Only the add needs the lock, the same lock getPendingHolder() reads the list under.
        synchronized (this) {
            holders.addLast(holder);
        }
        // One permit for each page asked, released after the page is queued so the woken thread
        // finds it.
        permits.release();
        return holder;
    }

    /** Asks for the page on behalf of a page drawable, which is told through the listener. */
    public SingletonHolder createPageInfo(AsyncResult result, PageListener listener) {
        // The caller keeps the page's state and can close() it to give the page up.
        return resolveResult(result, listener).pending;
    }
}
