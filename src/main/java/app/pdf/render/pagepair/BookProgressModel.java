/*
 * Paginates and lays out a plain-text book on two background threads, and answers page, outline
 * and search queries for the reader view. setSource queues the first layout entry and starts the
 * layout thread. That thread opens the book, applies each entry's fonts and spacing, resolves
 * pending page requests through fillRange and, when idle, computes page breaks one page at a time
 * through advanceEntry. The load thread starts after the first successful open; it hands each
 * resolved request to its handler and retires a superseded head entry once that entry has nothing
 * left. The entries queue is shared under the model's lock: both threads work on its head while
 * public queries read its tail, and loadSignal and workSignal carry wake-ups between the threads.
 */
package app.pdf.render.pagepair;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;

import com.duokan.kernel.DkFindTextSnippet;
import com.duokan.kernel.DkUtils;
import com.duokan.kernel.txtlib.DkTxtLib;
import com.duokan.kernel.txtlib.DktBook;
import com.duokan.kernel.txtlib.DktPage;
import com.duokan.kernel.txtlib.DktParserOption;
import com.duokan.reader.ReaderEnv;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.reader.core.util.Strings;
import app.reader.core.log.Logger;
import app.pdf.common.thread.ThreadHelper;
import app.reader.common.util.UiThread;
import app.pdf.layout.page.Anchor;
import app.pdf.layout.page.BitmapTile;
import app.pdf.layout.page.BookContext;
import app.pdf.layout.page.DocumentInputStream;
import app.pdf.layout.page.PageCallback;
import app.pdf.layout.page.DocumentModel;
import app.pdf.core.layout.page.DrawMode;
import app.pdf.layout.page.LayoutInfo;
import app.pdf.layout.page.OutlineNode;
import app.pdf.layout.page.OutlineTree;
import app.pdf.layout.page.PageDescriptor;
import app.pdf.layout.page.PageHandle;
import app.pdf.layout.page.PageLink;
import app.pdf.layout.page.PageMap;
import app.pdf.layout.page.PageRange;
import app.pdf.layout.page.PageStateListener;
import app.pdf.layout.page.PdfContainer;
import app.pdf.layout.page.PdfElement;
import app.pdf.layout.page.Position;
import app.pdf.layout.page.Range;
import app.pdf.core.layout.page.ScrollDirection;
import app.pdf.layout.page.TextSelection;
import app.pdf.layout.page.ViewState;
import app.pdf.core.layout.page.txt.PagePairItem;

public class BookProgressModel extends PageRange implements PageCallback {
    /**
     * Queue of layout entries, guarded by synchronized(this). The head is the entry being laid out
     * and the tail is the most recently requested layout.
     */
    private final LinkedList<PageEntry> entries;
    /**
     * Progress object given to the first entry; runLayout skips background pagination while the
     * head entry still uses it.
     */
    private final ProgressModelImpl defaultProgress;
    private final TxtBookStore store;
    /**
     * The model's own reference to the open book. It is swapped when the head entry changes and
     * released in shutdownExecutor.
     */
    private TxtBookBase currentBook;
    private LayoutOptions layoutOptions;
    /**
     * Wakes the layout thread. It is released by setLayout, by onShutdown and when the load thread
     * retires a head entry.
     */
    private final Semaphore loadSignal;
    /**
     * Wakes the load thread. The layout thread releases it before and after each request it
     * resolves, and on each idle pass.
     */
    private final Semaphore workSignal;
    private final Thread layoutThread;
    private final Thread loadThread;
    /**
     * Set while fillRange runs, so that the load thread polls every 10 ms instead of blocking on a
     * permit.
     */
    private boolean throttled;
    /**
     * Time of the last layout activity; background pagination waits until 2000 ms have passed
     * since then.
     */
    private long lastProgressTime;
    /**
     * A single thread, so searches run one after another in the order submitted, and
     * shutdownExecutor can wait for all of them.
     */
    private final ExecutorService executor;

    /**
     * Both semaphores start with no permits, so each thread blocks until a caller or the other
     * thread signals it. Neither thread is started here: setSource starts the layout thread, and
     * runLayout starts the load thread after the book opens.
     */
    public BookProgressModel(String controller, TxtBookStore engine) {
        this.currentBook = null;
        this.entries = new LinkedList<>();
        this.loadSignal = new Semaphore(0);
        this.workSignal = new Semaphore(0);
        this.throttled = false;
        this.lastProgressTime = 0;
        this.executor = Executors.newSingleThreadExecutor();

        Logger.getInstance().check(isUsable());
        assert controller != null;

        // Word segmentation is initialised from the kernel directory before any book is opened.
        DkUtils.initWordSeg(TxtKernel.getInstance().getDirectory());

        this.store = engine;
        this.defaultProgress = new ProgressModelImpl();
        this.layoutOptions = new LayoutOptions();

        this.layoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runLayout();
            }
        });
        this.loadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runLoad();
            }
        });
    }

    /**
     * Called by the layout thread as it exits. It waits in 60-second rounds until every queued
     * search has finished, because each search still uses the book, then clears the page cache and
     * drops the model's book reference.
     */
    private void shutdownExecutor() {
        this.executor.shutdown();
        try {
            while (!this.executor.awaitTermination(60L, TimeUnit.SECONDS)) {
            }
        } catch (Exception e) {
            assert false;
        }
        this.pageCache.clear();
        this.currentBook.release();
    }

    /**
     * Fetches a page for an offset, clamped to the book: a non-positive offset asks at
     * Long.MIN_VALUE, and one at or past the end asks at the book size. fillRange uses it to step
     * back one page by passing the byte before the current page's start.
     */
    private DktPage acquirePageNearest(PageEntry result, long offset, ProgressModelImpl options) {
        final TxtBookBase book = result.getBook();
        final DktParserOption option = LayoutUtils.toParserOption(options);
        DktPage page;
        if (offset <= 0) {
            page = book.getBook().acquirePage(Long.MIN_VALUE, option, 2);
        } else if (offset >= book.getSize()) {
            page = book.getBook().acquirePage(book.getSize(), option, 0);
        } else {
            page = book.getBook().acquirePage(offset, option, 0);
        }
        // If the kernel returns no page, this retries from the start of the book so that the
        // caller still gets a page.
        return page == null ? book.getBook().acquirePage(Long.MIN_VALUE, option, 2) : page;
    }

    /**
     * Returns a book holding one reference, or null after calling initPageCount: with 4 when there
     * is no content, and with 1 when opening or parsing fails.
     */
    private TxtBookBase openBook(final TxtKernelImpl content) {
        long phandle;
        DktBook pbook;
        if (content == null) {
            initPageCount(4);
            return null;
        }
        try {
            // The kernel takes the file path from the content URI and uses the reader's temp
            // directory; any Throwable here counts as a failed open.
            phandle = TxtKernel.getInstance().getLib().openDocument(Uri.parse(content.uri).getPath(), ReaderEnv.get().getTempDirectory().getPath());
        } catch (Throwable th) {
            initPageCount(1);
            return null;
        }
        if (phandle == 0) {
            initPageCount(1);
            return null;
        }
        pbook = new DktBook(phandle);
        // A nonzero result from prepareParseContent is a failure, and the handle is closed so it
        // does not outlive this call.
        if (pbook.prepareParseContent(64) != 0) {
            initPageCount(1);
            pbook.close();
            return null;
        }
        return new TxtBookDocument(content, pbook);
    }

    /**
     * Queues a text search on the executor and returns the task at once; its pages field is filled
     * when the search ends. The caller must have retained book, because the task releases it when
     * done.
     */
    private RunnableTask searchAsync(final TxtBookBase result, final Anchor source, final String termQuery, final int maxHits) {
        assert source != null;
        final TxtBookBase book = result;
        final RunnableTask pageEntry = new RunnableTask(termQuery) {
            @Override
            public void run() {
                List<TextSelection> result = new ArrayList<>(maxHits);
                // Each search resumes from the end of the previous match. For example, a match
                // spanning 100 to 105 makes the next search start at 105.
                long offset2 = ((Offset) source).getValue();
                int n = 0;
                while (n < maxHits) {
                    final long[] foundRange = book.getBook().findTextInBook(offset2, termQuery, 1);
                    // Cancellation is checked after each kernel call, so a cancelled task finishes
                    // the call in progress and then reports the hits it already has.
                    if (cancelled) {
                        break;
                    }
                    assert foundRange != null;
                    // A result with fewer than two values means there is no further match.
                    if (foundRange.length < 2) {
                        break;
                    }
                    offset2 = foundRange[1];
                    final TextSelection snippet = new TextSelection();
                    final Offset start = new Offset(foundRange[0]);
                    final Offset end = new Offset(foundRange[1]);
                    snippet.range = new PageImage(start, end);
                    // The snippet is requested with 50 as its size argument. label holds the text
                    // around the match, and start and end hold the match position within that
                    // text.
                    final DkFindTextSnippet dkFindTextSnippet = book.getBook().getFindTextSnippet(foundRange[0], termQuery, 50);
                    snippet.label = dkFindTextSnippet.mSnippetText;
                    snippet.start = dkFindTextSnippet.mMatchStartPos;
                    snippet.end = dkFindTextSnippet.mMatchEndPos;
                    result.add(snippet);
                    n++;
                }
                // Hits are published and listeners notified however the loop ended: at maxHits,
                // with no more matches, or on cancellation. For example, maxHits 3 with only two
                // matches gives two selections.
                pages = result.toArray(new TextSelection[0]);
                notifyEntry(this);
                // Balances the retain made by findEntry or shiftEntry before the task was created.
                book.release();
            }
        };

        executor.execute(pageEntry);
        return pageEntry;
    }

    /**
     * Restores pagination progress from the store's cached page-break table for this entry's
     * progress, so a known layout resumes from there instead of starting from offset 0.
     */
    private void loadToc(PageEntry result) {
        if (store == null) {
            return;
        }
        final int[][] breaks = store.getPageBreaks(this, result.getProgress());
        if (breaks == null) {
            return;
        }
        // Resume from the last recorded page break
        int row = 0;
        // row ends at the last row before the first null row, and column at the last slot before
        // the first negative value. For example, rows 0 and 1 filled, with row 1 holding offsets
        // in slots 0 to 41, gives row 1 and column 41.
        for (int i = 0; i < breaks.length && breaks[i] != null; i++) {
            row = i;
        }
        int column = 0;
        for (int c = 0; c < breaks[row].length && breaks[row][c] >= 0; c++) {
            column = c;
        }
        result.offset = (long) breaks[row][column];
        // Uses the same row*1000+column encoding as advanceEntry, so the example above gives 1041.
        result.breakIndex = (row * 1000) + column;
        result.breaks = breaks;
        // advanceEntry rewrites the break at that index and moves on to the next page. Passing
        // false keeps it from writing the table back to the store if pagination completes here.
        advanceEntry(result, false);
    }

    /**
     * Resolves one pending page request into a concrete page start and size, then marks the
     * request ready for the load thread. Requests whose offsets report isPending or isFinished are
     * left untouched.
     */
    private void fillRange(LayoutTask item, PageEntry context) {
        assert item != null;
        assert context != null;
        TxtBookBase book = context.getBook();
        if (!item.offsets.isPending()) {
            if (!item.offsets.isFinished()) {
                DktPage lastPage;
                // A request is given as an anchor offset, whether that anchor is exclusive, and a
                // page distance delta from it.
                long selection = item.range.offset;
                boolean exclusiveStart = item.range.flag;
                long delta = item.range.length;
                // When the parent range is already resolved, its start becomes the anchor and its
                // length is subtracted from the distance, so the walk starts after the parent
                // instead of repeating it.
                if (item.range.parent != null && item.range.parent.isNotEnd()) {
                    selection = item.range.parent.getStartPosition().getValue();
                    delta -= item.range.parent.length;
                    exclusiveStart = true;
                } else {
                    assert item.range.parent == null || item.range.parent.getOwner() == item.range.getOwner();
                }
                ProgressModelImpl options = context.getProgress();
                // A range whose start is already resolved only needs the page at that start.
                if (item.range.isNotEnd()) {
                    lastPage = acquirePageAfter(context, item.range.getStartPosition().getValue(), options);
                } else if (context.getValue() >= 0) {
                    long pos;
                    if (exclusiveStart) {
                        lastPage = acquirePageAfter(context, selection, options);
                    } else {
                        lastPage = acquirePageBefore(context, selection, options);
                    }
                    pos = context.offsetOfPage(context.findOffset(lastPage.getOffsetInByte()) + delta);
                    // Each page that is no longer needed is released, so the kernel's page
                    // references stay balanced.
                    book.getBook().releasePage(lastPage);
                    lastPage = acquirePageAfter(context, pos, options);
                } else {
                    DktPage currentPage;
                    if (exclusiveStart) {
                        currentPage = acquirePageAfter(context, selection, options);
                    } else {
                        currentPage = acquirePageBefore(context, selection, options);
                    }
                    // Without a finished break table, the target is reached by walking |delta|
                    // pages one at a time. For example, from a page at byte 1000 with size 500,
                    // the next step asks for the page at 1500.
                    int i = 0;
                    while (true) {
                        if (i >= Math.abs(delta)) {
                            break;
                        } else if (delta > 0) {
                            DktPage nextPage = acquirePageAfter(context, currentPage.getOffsetInByte() + currentPage.getSizeInByte(), options);
                            book.getBook().releasePage(currentPage);
                            currentPage = nextPage;
                            // Stops early at the end of the book, so a delta larger than the
                            // remaining pages yields the page past the last one.
                            if (nextPage.isAfterLastPage()) {
                                break;
                            }
                        } else {
                            // Stepping back asks for the page that holds the byte just before the
                            // current page.
                            DktPage currentPage2 = acquirePageNearest(context, currentPage.getOffsetInByte() - 1, options);
                            book.getBook().releasePage(currentPage);
                            currentPage = currentPage2;
                            // Stops early at the front of the book.
                            if (currentPage2.isBeforeFirstPage()) {
                                break;
                            }
                        }
                        i++;
                    }
                    lastPage = currentPage;
                }
                assert lastPage != null;
                // The resolved page is not released here; runLoad releases it by offset after
                // handing it to the request's handler.
                item.offsets.offset = lastPage.getOffsetInByte();
                item.offsets.size = lastPage.getSizeInByte();
                item.offsets.markReady();
            }
        }
    }

    /**
     * Records the current page start in the break table, then asks the kernel for the next page
     * start. It returns true while more pages remain. When the next offset leaves the range [0,
     * size), it sets offset to -1, stores the page count as the entry's value and, if ready is
     * true, saves the table to the store.
     */
    private boolean advanceEntry(PageEntry result, boolean ready) {
        assert result != null;
        long offset = result.offset;
        TxtBookBase book = result.getBook();
        if (offset < 0) {
            return false;
        }
        DktParserOption option = LayoutUtils.toParserOption(result.getProgress());
        // breakIndex encodes row * 1000 + column of the page break table
        int row = result.breakIndex / 1000;
        int column = result.breakIndex % 1000;
        // Rows are allocated on first use as 1000 slots filled with -1, which is what loadToc
        // scans for. For example, breakIndex 1999 writes row 1, column 999, and the next index,
        // 2000, starts row 2.
        if (result.breaks[row] == null) {
            result.breaks[row] = new int[1000];
            Arrays.fill(result.breaks[row], -1);
        }
        result.breaks[row][column] = (int) offset;
        // The table holds offsets cast to int, while the kernel works with long offsets.
        offset = book.getBook().calcNextPageOffset(option, offset);
        result.offset = offset;
        result.breakIndex++;
        if (offset < book.getSize() && offset >= 0) {
            onBusy();
            return true;
        }
        result.offset = -1;
        // breakIndex now equals the number of page starts recorded. For example, a book whose last
        // page is its 57th ends with the value 57.
        result.setValue(result.breakIndex);
        if (this.store != null && ready) {
            this.store.setPageBreaks(this, result.getProgress(), result.breaks);
        }
        onChanged();
        onBusy();
        return false;
    }

    /**
     * Load-thread loop. On each wake-up it hands the first ready request of the head entry to its
     * handler, and retires the head entry once a newer layout is queued and the head has nothing
     * left to do.
     */
    private void runLoad() {
        while (true) {
            try {
                // While the layout thread is inside fillRange, this polls every 10 ms instead of
                // waiting for a permit.
                if (this.throttled) {
                    this.workSignal.tryAcquire(10, TimeUnit.MILLISECONDS);
                } else {
                    this.workSignal.acquireUninterruptibly();
                }
            } catch (InterruptedException e) {
                assert false;
            }
            ActivePage result2;
            boolean isQueue;
            synchronized (this) {
                result2 = (ActivePage) this.entries.getFirst();
                isQueue = this.entries.size() > 1;
            }
            // A head entry that runLayout has not configured yet is skipped until a later wake-up.
            if (!result2.ready) {
                continue;
            }
            TxtBookBase book = result2.getBook();
            LayoutTask layoutTask = null;
            boolean isPinned;
            synchronized (result2) {
                // Requests are handled in queue order: the scan stops at the first request that is
                // not ready, so a later ready request waits behind an earlier one.
                Iterator<LayoutTask> it = result2.pending.iterator();
                while (it.hasNext()) {
                    LayoutTask layoutTask2 = it.next();
                    assert layoutTask2 != null;
                    assert layoutTask2.offsets != null;

                    if (!layoutTask2.offsets.isReady()) {
                        break;
                    }
                    // Finished requests are dropped with onCancel, and their page reference is
                    // released when isPending reports one is held.
                    if (layoutTask2.offsets.isFinished()) {
                        it.remove();
                        if (layoutTask2.handler != null) {
                            layoutTask2.handler.onCancel(layoutTask2.offsets);
                        }
                        if (layoutTask2.offsets.isPending()) {
                            book.getBook().releasePage(layoutTask2.offsets.offset, LayoutUtils.toParserOption(result2.getProgress()));
                        }
                        continue;
                    }
                    // At most one request is taken per pass; isPinned records whether others
                    // remain.
                    if (layoutTask2.offsets.isPending()) {
                        it.remove();
                        layoutTask = layoutTask2;
                        break;
                    }
                }
                isPinned = result2.pending.size() > 0;
            }
            if (layoutTask != null) {
                // For a range whose start is set, the page's byte extent becomes its start and end
                // positions before the handler sees it.
                if (layoutTask.range.isStart()) {
                    Offset startOffset = positionAt(layoutTask.offsets.offset);
                    Offset endOffset = positionAt(layoutTask.offsets.offset + layoutTask.offsets.size);
                    layoutTask.range.setPositions(startOffset, endOffset);
                }
                if (layoutTask.handler != null) {
                    layoutTask.handler.onComplete(layoutTask.offsets);
                }
                // Releases the page reference acquired in fillRange.
                book.getBook().releasePage(layoutTask.offsets.offset, LayoutUtils.toParserOption(result2.getProgress()));
            }
            // The head is retired only when a newer entry waits behind it, no requests remain and
            // isEmpty holds. The check is repeated under the lock because a request may be queued
            // in between.
            if (isQueue && !isPinned && layoutTask == null && result2.isEmpty()) {
                synchronized (this) {
                    if (result2.peekPending() == null) {
                        result2.active = false;
                        this.entries.removeFirst();
                        // Leftover permits were meant for the retired entry, so they are drained
                        // before the layout thread is woken to configure the next head.
                        this.workSignal.drainPermits();
                        this.loadSignal.release();
                        // A finished head is the marker queued by onShutdown, so this thread
                        // exits.
                        if (this.entries.getFirst().finished) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the newest entry, which public queries treat as the current layout.
     */
    private PageEntry lastEntry() {
        PageEntry result;
        synchronized (this) {
            result = this.entries.getLast();
            assert result != null;
        }
        return result;
    }

    /**
     * Fetches the page at or after bound, clamped like acquirePageNearest, except that
     * past-the-end and missing results ask at Long.MAX_VALUE.
     */
    private DktPage acquirePageAfter(PageEntry context, long bound, ProgressModelImpl options) {
        final TxtBookBase book = context.getBook();
        final DktParserOption option = LayoutUtils.toParserOption(options);
        DktPage page;
        if (bound < 0) {
            page = book.getBook().acquirePage(Long.MIN_VALUE, option, 2);
        } else if (bound >= book.getSize()) {
            page = book.getBook().acquirePage(Long.MAX_VALUE, option, 2);
        } else {
            page = book.getBook().acquirePage(bound, option, 2);
        }
        return page == null ? book.getBook().acquirePage(Long.MAX_VALUE, option, 2) : page;
    }

    /**
     * Clamps like acquirePageAfter, but passes 1 as the last argument for an in-range bound.
     * fillRange uses this when the anchor is not exclusive.
     */
    private DktPage acquirePageBefore(PageEntry context, long bound, ProgressModelImpl options) {
        final TxtBookBase book = context.getBook();
        final DktParserOption option = LayoutUtils.toParserOption(options);
        DktPage page;
        if (bound < 0) {
            page = book.getBook().acquirePage(Long.MIN_VALUE, option, 2);
        } else if (bound >= book.getSize()) {
            page = book.getBook().acquirePage(Long.MAX_VALUE, option, 2);
        } else {
            page = book.getBook().acquirePage(bound, option, 1);
        }
        return page == null ? book.getBook().acquirePage(Long.MAX_VALUE, option, 2) : page;
    }


    /**
     * Positions in this model are byte offsets into the book file, wrapped in Offset.
     */
    public static Offset positionAt(long offset) {
        return new Offset(offset);
    }

    /**
     * Layout-thread loop. When the head entry changes, it configures the book for that entry;
     * otherwise it resolves one pending request or, when idle long enough, advances pagination by
     * one page. It exits when the head is the shutdown marker.
     */
    final void runLayout() {
        ActivePage active = null;
        while (true) {
            ActivePage result;
            boolean isQueue;

            synchronized (this) {
                isQueue = this.entries.size() > 1;

                result = (ActivePage) this.entries.getFirst();
                if (result.finished) {
                    break;
                }
            }
            // Each new head entry is configured once, and the previous entry is marked not ready
            // so the load thread stops serving it.
            if (active != result) {
                assert !result.ready;
                if (active != null) {
                    active.ready = false;
                }
                // Only the first entry opens the book; later entries reuse the same open book with
                // new settings. A failed open calls onFailed and ends this thread before the load
                // thread is started.
                if (active == null) {
                    this.currentBook = openBook(result.getContent());
                    TxtBookBase openedBook = this.currentBook;
                    if (openedBook != null) {
                        result.book = openedBook;
                        onLoaded();
                        this.loadThread.start();
                    } else {
                        onFailed();
                        return;
                    }
                } else {
                    result.book = active.book;
                }
                final TxtBookBase oldBook = this.currentBook;
                TxtBookBase newBook = result.book;
                this.currentBook = newBook;
                // For the first entry, the old and new book are the same object, so nothing is
                // posted. Otherwise listeners are resumed on the UI thread, and the old reference
                // is released there afterwards.
                if (!oldBook.equals(this.currentBook)) {
                    UiThread.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!closed) {
                                for (PageStateListener l : listeners) {
                                    assert l != null;
                                    l.onResume(BookProgressModel.this);
                                }
                            }
                            oldBook.release();
                        }
                    });
                }
                // Every font in the entry's map whose file exists is registered under its key
                // before the named slots below are set.
                HashMap<String, String> localMap = result.getProgress().fonts;
                DkTxtLib txtLib = TxtKernel.getInstance().getLib();
                assert txtLib != null;
                assert localMap != null;
                for (Map.Entry<String, String> e : localMap.entrySet()) {
                    String key = e.getKey();
                    if (!TextUtils.isEmpty(key)) {
                        File file = new File(Uri.parse(e.getValue()).getPath());
                        if (file.exists()) {
                            txtLib.registerFont(key, file.getAbsolutePath());
                        }
                    }
                }
                // The five font paths are looked up in the same map; an empty result clears the
                // slot it would have filled.
                String bookFont = getNonCjkFontPath(localMap, Strings.decode(""));
                String defaultFont = getNonCjkFontPath(localMap, Strings.decode(""));
                String bookCjkFont = getCjkFontPath(localMap, Strings.decode(""));
                String defaultCjkFont = getCjkFontPath(localMap, Strings.decode(""));
                String backupFont = resolveFilePath(localMap, Strings.decode(""));
                // Book fonts go to slot 0 and slot 134, and a CJK font also fills slot 0 when no
                // non-CJK font is given. The default-font block below follows the same rule.
                if (!TextUtils.isEmpty(bookFont)) {
                    txtLib.registerFont(bookFont, bookFont);
                    newBook.getBook().setFontFamily(bookFont, 0);
                } else {
                    newBook.getBook().setFontFamily("", 0);
                }
                if (!TextUtils.isEmpty(bookCjkFont)) {
                    txtLib.registerFont(bookCjkFont, bookCjkFont);
                    newBook.getBook().setFontFamily(bookCjkFont, 134);
                    if (TextUtils.isEmpty(bookFont)) {
                        newBook.getBook().setFontFamily(bookCjkFont, 0);
                    }
                } else {
                    newBook.getBook().setFontFamily("", 134);
                }

                if (!TextUtils.isEmpty(defaultFont)) {
                    txtLib.registerFont(defaultFont, defaultFont);
                    txtLib.setDefaultFont(defaultFont, 0);
                } else {
                    txtLib.setDefaultFont("", 0);
                }

                if (!TextUtils.isEmpty(defaultCjkFont)) {
                    txtLib.registerFont(defaultCjkFont, defaultCjkFont);
                    txtLib.setDefaultFont(defaultCjkFont, 134);
                    if (TextUtils.isEmpty(defaultFont)) {
                        txtLib.setDefaultFont(defaultCjkFont, 0);
                    }
                } else {
                    txtLib.setDefaultFont("", 134);
                }

                // The backup font is cleared with an empty string when none is configured.
                if (!TextUtils.isEmpty(backupFont)) {
                    txtLib.registerFont(backupFont, backupFont);
                    txtLib.setBackupFont(backupFont);
                } else {
                    txtLib.setBackupFont("");
                }
                // Font size is raised to at least 2.
                newBook.getBook().setFontSize(Math.max(result.getProgress().fontSize, 2));
                // A negative line gap selects the book's own styling and skips the explicit line,
                // paragraph and indent settings.
                if (result.getProgress().lineGap < 0.0) {
                    TxtKernel.getInstance().getLib().setUseBookStyle(true);
                } else {
                    TxtKernel.getInstance().getLib().setUseBookStyle(false);
                    newBook.getBook().setLineGap(result.getProgress().lineGap);
                    newBook.getBook().setParaSpacing(result.getProgress().paraSpacing);
                    newBook.getBook().setFirstLineIndent(result.getProgress().firstLineIndent);
                }
                // Cached page breaks are restored before the entry is marked ready, so the load
                // thread sees them once it starts serving this entry.
                loadToc(result);
                this.lastProgressTime = System.currentTimeMillis();
                onChanged();
                result.ready = true;
                active = result;
            }

            final LayoutTask item = active.peekPending();
            if (item != null) {
                // throttled and the first permit keep the load thread polling while fillRange
                // runs. The second permit, after fillRange, lets it pick up the request that just
                // became ready.
                this.throttled = true;
                this.workSignal.release();
                fillRange(item, active);
                this.throttled = false;
                this.lastProgressTime = System.currentTimeMillis();
                this.workSignal.release();
            }
            if (item == null) {
                this.workSignal.release();
                // Background pagination is held back while the head still uses the default
                // progress, while a newer layout is queued, or within 2000 ms of the last
                // activity. In those cases the thread sleeps up to 500 ms or until it is
                // signalled.
                if (active.getProgress() == this.defaultProgress || isQueue || System.currentTimeMillis() - this.lastProgressTime <= 2000) {
                    try {
                        this.loadSignal.tryAcquire(500, TimeUnit.MILLISECONDS);
                    } catch (Exception e2) {
                    }
                } else if (!advanceEntry(active, true)) {
                    this.loadSignal.acquireUninterruptibly();
                }
            }

        }

        // Reached once the shutdown marker is at the head.
        shutdownExecutor();
        onPageUpdated();
    }

    /**
     * Returns 0 until the book is ready to render.
     */
    public long getBookSize() {
        Logger.getInstance().check(isUsable());
        if (!isReadyToRender()) {
            return 0;
        }
        return this.currentBook.getSize();
    }

    /**
     * Null until the book is ready; otherwise the outline built from the table of contents.
     */
    public TocOutline getOutlineRoot() {
        Logger.getInstance().check(isUsable());
        return !isReadyToRender() ? null : (TocOutline) this.currentBook.getOutline();
    }

    public LayoutOptions getLayoutOptions() {
        Logger.getInstance().check(isUsable());
        return this.layoutOptions;
    }

    public Offset startPosition() {
        return positionAt(0);
    }

    /**
     * Maps a position to its page index through the newest entry's break table.
     */
    @Override
    public long getStartOffset(Anchor result) {
        final Offset value = (Offset) result;
        final PageEntry handle = lastEntry();
        assert handle != null;
        return (long) handle.findOffset(value.getValue());
    }

    @Override
    public Bitmap renderTile(String result, Rect quality, int out, int page) {
        return null;
    }

    @Override
    public Range rangeOf(PdfContainer result, PdfContainer context) {
        return imageBetween(result, context);
    }

    public PageImage newImage(Offset startOffset, Offset endOffset) {
        final PageImage image = new PageImage(startOffset, endOffset);
        return image;
    }

    @Override
    public DocumentInputStream openStream(String result) {
        return null;
    }

    @Override
    public PageLink pageAt(long result) {
        return rangeAt(result);
    }

    /**
     * Builds a span or range that is context steps from result, against the newest entry. A link
     * owned by an older entry is carried over only when it is already resolved or containsItem
     * accepts it; otherwise the result is null.
     */
    @Override
    public PageLink shiftItem(PageLink result, int context) {
        Logger.getInstance().check(isUsable());
        assert result != null && result.isStart();

        final PageEntry next = lastEntry();
        if (result instanceof LayoutSpan) {
            final LayoutSpan span = (LayoutSpan) result;
            final PageEntry owner = span.getExtent().getOwner();
            if (span.isNotEnd() || owner == next || containsItem(span)) {
                return new LayoutSpan(next, span, context);
            }
        } else if (result instanceof LayoutRange) {
            final LayoutRange range = (LayoutRange) result;
            final PageEntry owner2 = range.getOwner();
            if (range.isNotEnd() || owner2 == next || containsItem(range)) {
                return new LayoutRange(next, range, context);
            }
        }
        return null;
    }

    /**
     * Starts an asynchronous search from start, or from offset 0 when start is null. Before the
     * book is ready, it returns an element holding only the name. The book is retained here and
     * released by the search task.
     */
    @Override
    public PdfElement findEntry(Anchor start, String entryName, int limit) {
        Logger.getInstance().check(isUsable());
        if (!isReadyToRender()) {
            return new PdfElement(entryName);
        }
        Anchor value = start;
        if (start == null) {
            value = positionAt(0);
        }
        TxtBookBase handle = this.currentBook;
        handle.retain();
        return searchAsync(handle, value, entryName, limit);
    }

    /**
     * Continues a previous search from the end of its last hit, for up to index more hits. An
     * element with no hits yields a new element holding only the name.
     */
    @Override
    public PdfElement shiftEntry(PdfElement entry, int index) {
        Logger.getInstance().check(isUsable());
        assert entry != null;
        if (!isReadyToRender()) {
            return new PdfElement(entry.name);
        }
        if (entry.pages.length < 1) {
            return new PdfElement(entry.name);
        }
        TxtBookBase handle = this.currentBook;
        handle.retain();
        return searchAsync(handle, entry.pages[entry.pages.length - 1].range.getEnd(), entry.name, index);
    }

    /**
     * Chooses the drawable by link type: spans get a PagePairDrawable and ranges a PagePairItem,
     * both sharing the model's page cache; other types give null. containsItem first passes the
     * link to its owning entry.
     */
    @Override
    public PageHandle createPageDrawable(PageLink first, LayoutInfo second) {
        PageHandle result;
        Logger.getInstance().check(isUsable());
        assert first != null;
        final LayoutOptions options = second == null ? getLayoutOptions() : (LayoutOptions) second;
        containsItem(first);
        final PageEntry handle = lastEntry();
        if (first instanceof LayoutSpan) {
            result = new PagePairDrawable(handle, (LayoutSpan) first, options, this.pageCache, this);
        } else if (!(first instanceof LayoutRange)) {
            return null;
        } else {
            result = new PagePairItem(handle, (LayoutRange) first, options, this.pageCache, this);
        }
        return result;
    }

    /**
     * Queues a new layout entry only when the descriptor differs from the newest entry's progress.
     * The layout thread is woken either way.
     */
    @Override
    public void setLayout(PageDescriptor result) {
        Logger.getInstance().check(isUsable());
        assert result != null;
        synchronized (this) {
            final PageEntry handle = lastEntry();
            if (!handle.getProgress().equals(result)) {
                final ActivePage activeEntry = new ActivePage(handle.getContent(), new ProgressModelImpl((ProgressModelImpl) result), this.loadSignal);
                this.entries.addLast(activeEntry);
            }
        }
        this.loadSignal.release();
    }

    /**
     * Only the first call has an effect: it queues an entry with the default progress and starts
     * the layout thread. Later calls find the thread already started.
     */
    @Override
    public void setSource(BookContext content) {
        Logger.getInstance().checkFalse(closed);
        Logger.getInstance().check(content != null);
        if (!closed && content != null) {
            if (this.layoutThread.getState() == Thread.State.NEW) {
                final ActivePage activeEntry = new ActivePage((TxtKernelImpl) content, this.defaultProgress, this.loadSignal);
                this.entries.addLast(activeEntry);
                this.layoutThread.start();
            }
        }
    }

    @Override
    public void onOpen(DocumentModel result, PageHandle context) {
        notifyPageChanged(context);
    }

    /**
     * Replaces the options that createPageDrawable uses when it is given none.
     */
    @Override
    public void setViewport(LayoutInfo result) {
        Logger.getInstance().check(isUsable());
        assert result != null;
        this.layoutOptions = (LayoutOptions) result;
    }

    /**
     * Per-page sizes are not tracked by this model, so this and the similar getters below return
     * -1.
     */
    @Override
    public int getPageHeight2(int result) {
        Logger.getInstance().check(isUsable());
        return -1;
    }

    @Override
    public long getSize(Anchor result) {
        Logger.getInstance().check(isUsable());
        return -1;
    }

    /**
     * Returns the page index of the start of a resolved, unbounded link from the newest break
     * table, or -1 otherwise.
     */
    @Override
    public long getLength(PageLink result) {
        Logger.getInstance().check(isUsable());
        if (containsItem(result) && result.isUnbounded()) {
            final Offset value = (Offset) result.getStart();
            final PageEntry handle = lastEntry();
            assert handle != null;
            return (long) handle.findOffset(value.getValue());
        }
        return -1;
    }

    public PageImage imageBetween(PdfContainer result, PdfContainer context) {
        Logger.getInstance().check(isUsable());
        return newImage((Offset) result, (Offset) context);
    }

    @Override
    public void onClose(DocumentModel result, PageHandle context) {
        notifyPageInvalid(context);
    }

    @Override
    public int getPageWidth2(int result) {
        Logger.getInstance().check(isUsable());
        return -1;
    }

    @Override
    public long getEnd(PageLink result) {
        Logger.getInstance().check(isUsable());
        return -1;
    }

    @Override
    public Position normalize(Position result) {
        Logger.getInstance().check(isUsable());
        return result;
    }

    /**
     * Builds a range on the newest entry at the given byte offset.
     */
    public MarketUrls streamAt(long result) {
        Logger.getInstance().check(isUsable());
        final PageEntry position = lastEntry();
        return new LayoutRange(position, result, true, 0);
    }

    @Override
    public PageLink linkAt(Anchor result) {
        return streamAt(result);
    }

    @Override
    public ScrollDirection getScrollDirection() {
        Logger.getInstance().check(isUsable());
        return ScrollDirection.TOP_TO_BOTTOM;
    }

    public MarketUrls streamAt(Anchor result) {
        Logger.getInstance().check(isUsable());
        return streamAt(((Offset) result).getValue());
    }

    /**
     * Unlike streamAt(long), this passes result as the last constructor argument and 0 as the
     * second.
     */
    public LayoutRange rangeAt(long result) {
        Logger.getInstance().check(isUsable());
        final PageEntry entry = lastEntry();
        return new LayoutRange(entry, 0, true, result);
    }

    /**
     * A span steps through shiftItem with a step of 0. A range is paired into a span starting at
     * it, when it can be carried over to the newest entry.
     */
    @Override
    public PageLink getNext(PageLink result) {
        Logger.getInstance().check(isUsable());
        final PageEntry entry = lastEntry();
        if (result instanceof LayoutSpan) {
            return (LayoutSpan) shiftItem(result, 0);
        }
        if (result instanceof LayoutRange) {
            final LayoutRange range = (LayoutRange) result;
            final PageEntry owner = range.getOwner();
            if (range.isNotEnd() || owner == entry || containsItem(range)) {
                return new LayoutSpan(entry, range, 0L);
            }
        }
        return null;
    }

    @Override
    public DrawMode getDrawMode() {
        Logger.getInstance().check(isUsable());
        return DrawMode.NONE;
    }

    /**
     * Resolved links are accepted at once. Otherwise the owning entry must still be active, which
     * is checked under the model lock because the load thread clears that flag. The link is then
     * passed to the owner's release with a null second argument.
     */
    @Override
    public boolean containsItem(Position result) {
        Logger.getInstance().check(isUsable());
        assert result != null;
        assert result.isStart();
        if (!result.isStart()) {
            return false;
        }
        if (result.isNotEnd()) {
            return true;
        }
        if (result instanceof LayoutSpan) {
            final LayoutSpan span = (LayoutSpan) result;
            final PageEntry owner = span.getExtent().getOwner();
            synchronized (this) {
                if (!owner.active) {
                    return false;
                }
                owner.release(span, null);
            }
        }
        if (result instanceof LayoutRange) {
            final LayoutRange range = (LayoutRange) result;
            final PageEntry owner2 = range.getOwner();
            synchronized (this) {
                if (!owner2.active) {
                    return false;
                }
                owner2.release(range, null);
            }
        }
        return true;
    }

    /**
     * The newest entry's value, which holds the page count once its pagination completes.
     */
    @Override
    public long getLastOffset() {
        Logger.getInstance().check(isUsable());
        synchronized (this) {
            final PageEntry entry = this.entries.getLast();
            assert entry != null;
            return entry.getValue();
        }
    }

    @Override
    public PageLink getPrevious(PageLink result) {
        return previousStream(result);
    }

    @Override
    public int getPageIndex() {
        Logger.getInstance().check(isUsable());
        return 0;
    }

    @Override
    public PageLink getNextSibling(PageLink result) {
        return nextStream(result);
    }

    /**
     * Pagination progress in percent, from the newest entry's next offset. For example, offset
     * 250000 in a 1000000-byte book gives 25.0. After pagination ends, offset is -1, and the
     * negative result is reported as 100.
     */
    @Override
    public float getScale() {
        Logger.getInstance().check(isUsable());
        if (!isReadyToRender()) {
            return 0.0f;
        }
        TxtBookBase book = this.currentBook;
        float scale = (((float) lastEntry().offset) / ((float) book.getSize())) * 100.0f;
        return scale < 0.0f ? 100.0f : scale;
    }

    @Override
    public PageLink getParent(PageLink result) {
        return parentStream(result);
    }

    @Override
    public OutlineTree getHistory() {
        return getOutlineRoot();
    }

    /**
     * A span is at the book start if either half is. A resolved range is at the start when it
     * begins at offset 0.
     */
    @Override
    public boolean isAnchor(PageLink result) {
        Logger.getInstance().check(isUsable());
        if (result instanceof LayoutSpan) {
            final LayoutSpan span = (LayoutSpan) result;
            if (!isAnchor(span.getFirst())) {
                if (!isAnchor(span.getSecond())) {
                    return false;
                }
            }
            return true;
        } else if (!(result instanceof LayoutRange)) {
            return false;
        } else {
            final LayoutRange range = (LayoutRange) result;

            if (range.isNotEnd()) {
                return range.getStartPosition().getValue() == 0;
            } else if (!containsItem(range) || !range.isUnbounded()) {
                return false;
            } else {
                return isAnchor(range);
            }
        }
    }

    /**
     * True while a newer layout entry waits behind the head, that is, while a layout change is
     * still being processed.
     */
    @Override
    public boolean isSearching() {
        Logger.getInstance().check(isUsable());
        boolean result = false;
        synchronized (this) {
            if (this.entries.size() > 1) {
                result = true;
            }
        }
        return result;
    }

    /**
     * A span is at the book end if either half is. A resolved range is at the end when it ends at
     * the book size.
     */
    @Override
    public boolean isVisible(PageLink result) {
        Logger.getInstance().check(isUsable());
        if (result instanceof LayoutSpan) {
            final LayoutSpan span = (LayoutSpan) result;
            if (!isVisible(span.getSecond())) {
                if (!isVisible(span.getFirst())) {
                    return false;
                }
            }
            return true;
        } else if (!(result instanceof LayoutRange)) {
            return false;
        } else {
            final LayoutRange range = (LayoutRange) result;
            final TxtBookBase handle = this.currentBook;

            if (range.isNotEnd()) {
                return range.getEndPosition().getValue() == handle.getSize();
            } else if (!containsItem(range) || !range.isUnbounded()) {
                return false;
            } else {
                return isVisible(range);
            }
        }
    }

    /**
     * Steps through shiftItem with 0; for a span, it starts from the span's extent.
     */
    public MarketUrls previousStream(PageLink rangeRef) {
        Logger.getInstance().check(isUsable());
        assert rangeRef != null && rangeRef.isStart();

        if (rangeRef instanceof LayoutSpan) {
            return (MarketUrls) shiftItem(((LayoutSpan) rangeRef).getExtent(), 0);
        }
        if (rangeRef instanceof LayoutRange) {
            return (MarketUrls) shiftItem(rangeRef, 0);
        }
        return null;
    }

    /**
     * Delegates to the newest entry's isReady.
     */
    @Override
    public boolean isFinished() {
        Logger.getInstance().check(isUsable());
        final PageEntry entry = lastEntry();
        return entry.isReady();
    }

    /**
     * Steps one forward through shiftItem.
     */
    public MarketUrls nextStream(PageLink result) {
        Logger.getInstance().check(isUsable());
        return (MarketUrls) shiftItem(result, 1);
    }

    /**
     * The newest layout descriptor, read under the lock.
     */
    @Override
    public PageDescriptor getLayoutInfo() {
        Logger.getInstance().check(isUsable());
        synchronized (this) {
            final PageEntry entry = this.entries.getLast();
            assert entry != null;
            return entry.getProgress();
        }
    }

    /**
     * Steps one back through shiftItem.
     */
    public MarketUrls parentStream(PageLink boxRef) {
        Logger.getInstance().check(isUsable());
        return (MarketUrls) shiftItem(boxRef, -1);
    }

    @Override
    public LayoutInfo getViewport() {
        return getLayoutOptions();
    }

    /**
     * Null until the book is ready.
     */
    @Override
    public PageMap getMetrics() {
        Logger.getInstance().check(isUsable());
        return !isReadyToRender() ? null : this.currentBook.getPageMap();
    }

    @Override
    public Anchor getDocumentRoot() {
        return startPosition();
    }

    @Override
    public PageLink getStart() {
        assert false;
        return null;
    }

    @Override
    public Range getRange() {
        return new PageImage();
    }

    /**
     * Appends a finished marker entry and wakes the layout thread. runLayout exits when the marker
     * reaches the head, and runLoad exits when it becomes the head after retiring the previous
     * entry.
     */
    @Override
    protected void onShutdown() {
        synchronized (this) {
            PageEntry entry = new ActivePage(lastEntry().getContent(), new ProgressModelImpl(), this.loadSignal);
            entry.finished = true;
            this.entries.add(entry);
        }
        this.loadSignal.release();
    }

    /**
     * An open book with a reference count that starts at one for openBook's caller; the DktBook is
     * closed when the count falls to zero. Its size is the file length, and its outline is loaded
     * once in the constructor.
     */
    private class TxtBookDocument extends TxtBookBase {
        private final AtomicInteger refCount;
        private final File file;
        private final DktBook book;
        private final long size;
        private final TxtKernelImpl kernel;
        private final TocOutline outline;
        private final PageMap pageMap;

        public TxtBookDocument(
                final TxtKernelImpl result,
                final DktBook suffix
        )
        {
            this.refCount = new AtomicInteger(1);
            // Page map with no page index, zero pages and no page tiles.
            this.pageMap = new PageMap() {
                @Override
                public int indexOf(Anchor result) {
                    return -1;
                }

                @Override
                public int getPageCount() {
                    Logger.getInstance().check(BookProgressModel.this.isUsable());
                    return 0;
                }

                @Override
                public BitmapTile getPage(int index)
                {
                    Logger.getInstance().check(BookProgressModel.this.isUsable());
                    return null;
                }
            };


            this.kernel = result;
            this.file = new File(Uri.parse(this.kernel.uri).getPath());
            this.size = this.file.length();
            this.book = suffix;
            this.outline = new TocOutline();
            this.outline.loadChapters(this.book);
        }

        @Override
        public File getFile()
        {
            return this.file;
        }

        @Override
        public long getSize()
        {
            return this.size;
        }

        @Override
        public BookContext getContext()
        {
            return this.kernel;
        }

        @Override
        public OutlineTree getOutline()
        {
            return getOutlineTree();
        }

        @Override
        public PageMap getPageMap()
        {
            return this.pageMap;
        }

        /**
         * Two documents are equal only when they wrap the same DktBook instance, which runLayout
         * uses to decide whether the book changed.
         */
        @Override
        public boolean equals(Object result)
        {
            if (this == result) {
                return true;
            }
            if (result == null || getClass() != result.getClass()) {
                return false;
            }
            boolean z = true;
            if (this.book != ((TxtBookDocument) result).book) {
                z = false;
            }
            return z;
        }

        @Override
        public void retain()
        {
            // Retaining after the count has reached zero is reported through the logger check.
            Logger.getInstance().check(this.refCount.get() > 0);
            this.refCount.incrementAndGet();
        }

        @Override
        public void release()
        {
            Logger.getInstance().check(this.refCount.get() > 0);
            if (this.refCount.decrementAndGet() == 0) {
                this.book.close();
            }
        }

        @Override
        public DktBook getBook()
        {
            return this.book;
        }

        public TocOutline getOutlineTree()
        {
            return this.outline;
        }
    }

    /**
     * Layout entry whose book is attached by runLayout when the entry becomes the head, and is
     * null before that.
     */
    private class ActivePage extends PageEntry {
        private TxtBookBase book;

        public ActivePage(
                TxtKernelImpl content,
                ProgressModelImpl progress,
                Semaphore semaphore
        )
        {
            super(content, progress, semaphore);
            this.book = null;
        }

        /**
         * Returns false once the entry is marked ready or is inactive. Otherwise it scans the
         * queue from the head under the model lock: it returns true if an entry ahead of this one
         * holds a token for the calling thread, and false on reaching this entry.
         */
        @Override
        public boolean isReady() {
            if (this.ready) {
                return false;
            }
            synchronized (BookProgressModel.this) {
                if (!this.active) {
                    return false;
                }
                Thread currentThread = ThreadHelper.currentThread();
                for (ViewState next : BookProgressModel.this.entries) {
                    if (next == this) {
                        return false;
                    }
                    if (next.containsToken(currentThread)) {
                        return true;
                    }
                }
                return false;
            }
        }

        @Override
        public TxtBookBase getBook() {
            return this.book;
        }

        @Override
        public long getSize() {
            return this.book.getSize();
        }
    }

    /**
     * Outline built from chapter start offsets.
     */
    private class TocOutline extends OutlineTree {
        private ChapterNode[] chapters = null;
        private String title = "";

        /**
         * Runs once per outline. A table of contents cached in the store takes precedence;
         * otherwise the kernel's own table of contents is read and saved to the store. In both
         * cases the chapter offsets are passed back to the kernel with setToc.
         */
        private void loadChapters(DktBook result) {
            if (this.chapters != null) {
                return;
            }
            TocEntry[] chapters2 = BookProgressModel.this.store.getToc(BookProgressModel.this);
            if (chapters2 != null) {
                ChapterNode[] children = new ChapterNode[chapters2.length];
                int n = 0;
                // n is each chapter's flat index and grows by the chapter's descendants plus one.
                // For example, a first chapter with 2 descendants gives the second chapter a flat
                // index of 3.
                for (int i = 0; i < children.length; i++) {
                    children[i] = new ChapterNode(BookProgressModel.this, i, n, chapters2[i].mTitle, positionAt(chapters2[i].mContentOffset));
                    n += children[i].getDescendantCount() + 1;
                }
                this.chapters = children;
            } else {
                this.chapters = loadChapterNodes(result);
                chapters2 = new TocEntry[this.chapters.length];
                for (int offsets = 0; offsets < chapters2.length; offsets++) {
                    chapters2[offsets] = new TocEntry();
                    chapters2[offsets].mTitle = this.chapters[offsets].getTitle();
                    // Offsets are cast to int in the cached entries.
                    chapters2[offsets].mContentOffset = (int) ((Offset) this.chapters[offsets].getDestination()).getValue();
                }
                BookProgressModel.this.store.setToc(BookProgressModel.this, chapters2);
            }
            long[] offsets2 = new long[chapters2.length];
            for (int i = 0; i < offsets2.length; i++) {
                offsets2[i] = (long) chapters2[i].mContentOffset;
            }
            result.setToc(offsets2);
        }

        /**
         * Builds one chapter node per kernel table-of-contents offset, titled with the kernel's
         * chapter title at that offset.
         */
        private ChapterNode[] loadChapterNodes(DktBook result) {
            long[] offsets = result.getToc();
            ChapterNode[] children = new ChapterNode[offsets.length];
            int n = 0;
            for (int i = 0; i < children.length; i++) {
                long j = offsets[i];
                children[i] = new ChapterNode(BookProgressModel.this, i, n, result.getChapterTitle(j), positionAt(j));
                n += children[i].getDescendantCount() + 1;
            }
            return children;
        }

        @Override
        public String getTitle() {
            return this.title;
        }

        @Override
        public void setTitle(String result) {
            this.title = result;
        }

        /**
         * A node matches when its destination comes after the given position.
         */
        @Override
        protected boolean matches(OutlineNode result, PdfContainer context) {
            return result.getDestination().isAfter(context);
        }

        /**
         * Returns null for a position that is not resolved and unbounded, for a type other than
         * Offset or MarketUrls, or when the book has no chapters. Otherwise it returns the first
         * matching chapter, or the first chapter when none matches.
         */
        @Override
        public OutlineNode findNodeAfter(Position result) {
            Offset textOffset = null;
            if (!BookProgressModel.this.containsItem(result) || !result.isUnbounded()) {
                return null;
            }
            if (result instanceof Offset) {
                textOffset = (Offset) result;
            } else if (result instanceof MarketUrls) {
                textOffset = ((MarketUrls) result).getStartPosition();
            }
            if (textOffset == null) {
                return null;
            }
            if (this.chapters.length < 1) {
                return null;
            }
            ChapterNode chapterNode = (ChapterNode) findFirstMatching(this.chapters, textOffset);
            if (chapterNode == null) {
                chapterNode = this.chapters[0];
            }
            return chapterNode;
        }

        @Override
        public OutlineNode[] getNodes() {
            return this.chapters;
        }

        @Override
        public int getCount() {
            return this.chapters.length;
        }
    }
}
