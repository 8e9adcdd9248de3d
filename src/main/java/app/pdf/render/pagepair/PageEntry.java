package app.pdf.render.pagepair;

import java.util.LinkedList;
import java.util.concurrent.Semaphore;

import app.pdf.layout.page.ViewState;

/**
 * One layout of a plain-text book under one set of typesetting options. The layout thread walks
 * the book page by page and records where each page starts (the page break table); page anchors
 * made under this layout queue their requests here, and the layout thread answers them in order.
 * The value of the state is the page count, -1 until the whole book has been walked.
 */
public abstract class PageEntry extends ViewState {
    private static final int ROWS = 1000;

    /** Set once the layout thread has opened the book and applied the options. */
    public boolean ready = false;
    /** The last entry, queued to stop the layout threads. */
    public boolean finished = false;

    /** Where the next page starts, -1 once the whole book has been walked. */
    public long offset = 0;
    /** How many page starts the table holds: row * 1000 + column of the next one. */
    public int breakIndex = 0;
    /** The page start table, in rows of 1000 (a row is allocated when reached). */
    public int[][] breaks = new int[ROWS][];

    final LinkedList<LayoutTask> pending = new LinkedList<>();

    protected PageEntry(TxtKernelImpl content, ProgressModelImpl progress, Semaphore semaphore) {
        super(content, progress, semaphore);
        // The layout counts as active from the moment it is made.
        this.active = true;
    }

    public TxtKernelImpl getContent() {
        return (TxtKernelImpl) source;
    }

    public ProgressModelImpl getProgress() {
        return (ProgressModelImpl) layout;
    }

    public abstract TxtBookBase getBook();

    public abstract long getSize();

    private int breakAt(long page) {
        // The row is page / 1000 and the column page % 1000: page 2345 is row 2, column 345. A row
        // not yet allocated gives -1.
        final int[] row = breaks[(int) (page / 1000)];
        return row == null ? -1 : row[(int) (page % 1000)];
    }

    /** The index of the page that holds the byte offset, by the page start table. */
    public int findOffset(long byteOffset) {
        // Looks for the last page start at or before the offset. found stays 0 when none is, so an
        // offset before every start maps to page 0.
        int low = 0;
        int high = breakIndex - 1;
        int found = 0;
        while (low <= high) {
            // The unsigned shift keeps mid from going negative if low + high overflows.
            final int mid = (low + high) >>> 1;
            if (breakAt(mid) <= byteOffset) {
                found = mid;
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        return found;
    }

    /** Where the page of the index starts; indexes outside the book are taken to its ends. */
    public long offsetOfPage(long page) {
        // With no page starts recorded, every page starts at 0.
        if (breakIndex < 1) {
            return 0;
        }
        // Kept within 0 to breakIndex - 1: a negative page gives the first start, and a page
        // beyond the table gives the last one recorded.
        return breakAt(Math.max(0, Math.min(page, breakIndex - 1)));
    }

    /**
     * The next request for the layout thread, taken up by this call; null when none waits.
     */
    LayoutTask peekPending() {
        // The check and markStarted run under the lock that request also takes, so no request is
        // given out twice.
        synchronized (this) {
            for (LayoutTask task : pending) {
                if (!task.offsets.isReady()) {
                    task.offsets.markStarted();
                    return task;
                }
            }
        }
        return null;
    }

    /**
     * Asks for the layout of an anchor made under this layout. A page pair is found by the page
     * it was made from; once that one is laid out, the pair takes its two halves, which are asked
     * for in turn, and the handler hears of the pair.
     */
    public OffsetBase release(MarketUrls link, final PageAnnotation handler) {
        if (link instanceof LayoutSpan) {
            final LayoutSpan span = (LayoutSpan) link;
            final LayoutRange extent = span.getExtent();
            // A pair waits on the page it was made from. Once that page is laid out, the pair
            // takes its halves.
            return request(extent, new PageAnnotation() {
                @Override
                public void onComplete(OffsetBase request) {
                    span.assignRange(extent);
                    // A half that is the extent itself was just laid out. Only the other halves
                    // are asked for, without a handler.
                    if (span.getFirst() != extent) {
                        request(span.getFirst(), null);
                    }
                    if (span.getSecond() != extent) {
                        request(span.getSecond(), null);
                    }
                    if (handler != null) {
                        handler.onComplete(request);
                    }
                }

                @Override
                public void onFailed(OffsetBase request) {
                    if (handler != null) {
                        handler.onFailed(request);
                    }
                }

                @Override
                public void onCancel(OffsetBase request) {
                    if (handler != null) {
                        handler.onCancel(request);
                    }
                }
            });
        }
        return request((LayoutRange) link, handler);
    }

    private OffsetBase request(LayoutRange range, PageAnnotation handler) {
        synchronized (this) {
            // Only a request without a handler reuses a queued one for the same range. A request
            // with a handler always gets its own entry, so its handler is called.
            if (handler == null) {
                for (LayoutTask task : pending) {
                    if (task.range == range) {
                        // Ranges are matched by identity, not by equals.
                        return task.offsets;
                    }
                }
            }
            final LayoutTask task = new LayoutTask(range, handler);
            pending.add(task);
            // One permit for each queued request, to wake a layout thread.
            permits.release();
            return task.offsets;
        }
    }
}
