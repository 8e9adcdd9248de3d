package app.pdf.layout.page;

import android.os.Handler;

import com.duokan.kernel.DkFlowPosition;

import java.util.LinkedList;
import java.util.concurrent.Semaphore;

import app.pdf.reader.layout.page.flow.PageRange;

/**
 * One layout of a PDF document under one set of options. It holds the pages asked of it until
 * the loader thread lays them out, and the page index built so far: for each chapter the packed
 * paragraph (high 32 bits) and atom (low 32 bits) where each of its pages starts. It is active
 * until it is retired.
 */
public abstract class DownloadServiceApi extends ViewState {

    protected final CacheKey options;
    final LinkedList<SingletonHolder> pendingRequests = new LinkedList<SingletonHolder>();
    /** Set while the loader thread works on this task. */
    volatile boolean pages = false;
    /** A closing task stops the loader thread. */
    volatile boolean closing = false;
    /**
     * There is one entry per chapter, and a null entry is a chapter not yet laid out. Paragraph 3,
     * atom 7 packs to 0x0000000300000007.
     */
    long[][] pageArray = new long[0][];
    /** Where the background layout goes on; chapters from 1. */
    DkFlowPosition cursor = new DkFlowPosition(1L, 0L, 0L);
    int layoutPageCount = 0;
    /**
     * Volatile, because the loader thread sets it and other threads read it.
     */
    private volatile long pageCount = -1L;

    protected DownloadServiceApi(BookContext source, CacheKey options, Semaphore workSignal) {
        super(source, options, workSignal);
        this.options = options;
        active = true;
    }

    public abstract int getPageWidth(PageRange item);

    public abstract int getPageHeight(PageRange item);

    /** Whether a thread waits on a later task, which then goes first. */
    public abstract boolean isPreempted();

    public abstract FlowBook getBook();

    public BookContext getSource() {
        return source;
    }

    public CacheKey getOptions() {
        return options;
    }

    /** The number of pages once the whole book is laid out, else -1. */
    public long getPageCount() {
        return pageCount;
    }

    void completeLayout(long count) {
        pageCount = count;
        // The count is stored before observers hear it, so they find it in getPageCount.
        setValue(count);
    }

    boolean canRetire() {
        return active;
    }

    /** Whether the loader thread has set the task up. */
    @Override
    public boolean isReady() {
        return pages;
    }

    /**
     * The first page asked for that the loader thread hasn't taken yet, marked as taken; null when
     * there is none.
     */
    synchronized SingletonHolder nextRequest() {
        for (SingletonHolder request : pendingRequests) {
            // Requests the loader has already taken are skipped.
            if (request.result.isStarted()) continue;
            // The request is marked before the cancel check, so a cancelled request is passed over
            // once and never looked at again.
            request.result.markStarted();
            // A page given up before it was taken is only marked, so that the loader drops it.
            if (request.result.isCancelled()) continue;
            return request;
        }
        return null;
    }

    /**
     * Asks the loader thread to lay out the page; the page learns where it starts once the result
     * is delivered.
     */
    SingletonHolder awaitPage(PageRange page, SingletonHolder.Listener callback) {
        SingletonHolder request = new SingletonHolder(page, callback);
        synchronized (this) {
            // The lock guards the list against nextRequest on the loader thread. The permit is
            // released after unlocking, one per request, to wake the loader.
            pendingRequests.addLast(request);
        }
        permits.release();
        return request;
    }

    /**
     * The index of the page that holds the position (chapter from 0), or -1 while the chapters
     * up to it are not laid out.
     */
    public long pageIndexOf(long chapter, long para, long atom) {
        // An out-of-range chapter or any missing earlier chapter gives -1, because the pages
        // before it cannot be counted.
        if (chapter < 0 || chapter >= pageArray.length) return -1L;
        long index = 0L;
        for (int i = 0; i < chapter; ++i) {
            if (null == pageArray[i]) return -1L;
            index += pageArray[i].length;
        }
        long[] starts = pageArray[(int) chapter];
        if (null == starts) return -1L;
        // Packed this way, keys order by paragraph, then by atom, as long as the atom fits in 32
        // bits.
        long key = (para << 32L) | atom;
        int page = 0;
        while (page + 1 < starts.length && starts[page + 1] <= key) ++page;
        return index + page;
    }

    /** Where the page with the index starts (chapter from 1); past the end, the end of the book. */
    DkFlowPosition positionOfPage(long index) {
        // A negative index is treated as page 0.
        long rest = Math.max(0L, index);
        for (int i = 0; i < pageArray.length; ++i) {
            long[] starts = pageArray[i];
            // Counting stops at the first chapter not yet laid out, so an index there or past it
            // gets the end position.
            if (null == starts) break;
            if (rest < starts.length) {
                long packed = starts[(int) rest];
                // The unsigned shift keeps the paragraph non-negative; chapter i is returned as i
                // + 1 because the engine counts from 1.
                return new DkFlowPosition(i + 1L, packed >>> 32, packed & 0xffffffffL);
            }
            rest -= starts.length;
        }
        // This is one past the last chapter: with three chapters, it is chapter 4.
        return new DkFlowPosition(pageArray.length + 1L, 0L, 0L);
    }

    /**
     * Asks for the page on behalf of a page drawable, which is told through the listener once the
     * page is laid out or was given up; the result says where the page starts.
     */
    public SingletonHolder.Result open(PageRange page, SingletonHolder.Listener listener) {
        return awaitPage(page, listener).result;
    }

    /** The thread of the handler works with this layout, which keeps earlier layouts from going first. */
    public void setHandler(Handler handler) {
        // The token is the looper's thread, so clearHandler must be given a handler on the same
        // looper.
        addToken(handler.getLooper().getThread());
    }

    public void clearHandler(Handler handler) {
        removeToken(handler.getLooper().getThread());
    }

    /** A page drawable waits on this layout until it has its page. */
    public void addListener(Object waiter) {
        addToken(waiter);
    }

    /** The page drawable is done with this layout; it is no longer told of the page count either. */
    public void removeListener(Object waiter) {
        removeToken(waiter);
        // Only waiters that are RenderProgressListeners were attached as observers.
        if (waiter instanceof RenderProgressListener) removeObserver((RenderProgressListener) waiter);
    }

    /** The page drawable has its page; the loader thread goes on with the rest of the layout. */
    public void start(Object waiter) {
        removeToken(waiter);
    }

    /** The listener is told the page count once the whole book is laid out. */
    public void attach(RenderProgressListener listener) {
        addObserver(listener);
    }

    /** The page drawables' name for {@link #getBook()}. */
    public FlowBook getDocument() {
        return getBook();
    }

    /** The page drawables' name for {@link #getOptions()}. */
    public CacheKey getDescriptor() {
        return getOptions();
    }

    /** The page drawables' name for {@link #getPageCount()}. */
    public long getSessionId() {
        return getPageCount();
    }

    /** The page drawables' name for {@link #pageIndexOf(long, long, long)}. */
    public long getPageIdFor(long chapter, long para, long atom) {
        return pageIndexOf(chapter, para, atom);
    }

    /** A later layout goes first; the pages of this one skip what they need not draw. */
    public boolean isPaused() {
        return isPreempted();
    }

    /** The layout is closing and stops the loader thread. */
    public boolean isStopped() {
        return closing;
    }
}
