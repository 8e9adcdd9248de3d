/*
 * Runs a PDF document through a native engine: the book is opened as two engine handles, a loader
 * thread resolves page requests and lays out flow pages chapter by chapter, and a pump thread
 * delivers finished pages and releases them. Layout jobs wait in a queue guarded by the document
 * monitor; both threads work on its head, while reader-facing methods build pages against its
 * tail, the newest requested layout. One semaphore wakes the loader for new work, the other wakes
 * the pump after each loader step. open must queue the first job, and onShutdown queues a closing
 * job that stops both threads.
 */
package app.pdf.layout.page;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;

import com.duokan.kernel.DkFlowPosition;
import com.duokan.kernel.DkUtils;
import com.duokan.kernel.pdflib.DkPdfLib;
import com.duokan.kernel.pdflib.DkpBook;
import com.duokan.kernel.pdflib.DkpFlowParserOption;
import com.duokan.kernel.pdflib.DkpOutlineItem;
import com.duokan.kernel.pdflib.DkpPageEx;
import com.duokan.kernel.pdflib.DkpSearchResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.reader.common.util.UiThread;
import app.reader.core.log.Logger;
import app.reader.core.util.Strings;
import app.pdf.layout.page.Anchor;
import app.pdf.layout.page.DocumentModel;
import app.pdf.layout.page.PageMap;
import app.pdf.core.layout.page.DrawMode;
import app.pdf.layout.page.PdfElement;
import app.pdf.layout.page.Position;
import app.pdf.core.layout.page.ScrollDirection;
import app.pdf.reader.layout.page.flow.ChatSession;
import app.pdf.reader.layout.page.flow.PageRange;

public abstract class PdfContainer extends Anchor {

/** A point of a PDF document (chapter from 0, paragraph, atom); see {@link Document#newPosition}. */
public static BookItem newPosition(final long chapter, final long para, final long atom) {
    return Document.newPosition(chapter, para, atom);
}

/**
 * The PDF document: opens the book through the native engine, lays its pages out on a loader
 * thread and hands out page handles.
 */
public static class Document extends app.pdf.layout.page.PageRange
        implements PageCallback
{
    /**
     * Queue of layout jobs, guarded by the document monitor. The head is the job the loader and
     * pump are working on; the tail, reached through lastTask, is the newest requested layout that
     * reader-facing methods build pages against. Jobs leave only from the head, when the pump
     * retires them.
     */
    final LinkedList<DownloadServiceApi> pendingTasks = new LinkedList<DownloadServiceApi>();
    /**
     * May be null; when set it supplies saved per-chapter page arrays to preparePages and receives
     * finished ones through saveLayout.
     */
    private final PendingItem listener;
    /**
     * Options of the job queued by open; runLoader compares against this exact object, so
     * background chapter layout is not started for that first job.
     */
    private final CacheKey defaultOptions;
    /**
     * Started once by open; it runs runLoader through LoaderStarter.
     */
    private final Thread loaderThread;
    /**
     * Started by the loader thread once the book has opened, so pumpResults begins only after a
     * book exists.
     */
    private final Thread pumpThread;
    private LayoutInfo settings;
    /**
     * Set on the loader thread when a job is set up; other methods read it after isReadyToRender
     * passes, and SearchTask reopens its file.
     */
    FlowBook currentBook = null;
    /**
     * Wakes the loader: released by setLayout, onShutdown and the pump after it retires a job. The
     * loader waits on it up to 500 ms when idle, or without limit once background layout has
     * finished.
     */
    private final Semaphore workSignal = new Semaphore(0);
    /**
     * Wakes the pump: the loader releases it before and after filling each request and once per
     * idle pass; the pump drains leftover permits when it switches jobs.
     */
    private final Semaphore drainSignal = new Semaphore(0);
    /**
     * True while the loader fills a request; the pump then polls in 10 ms steps instead of
     * blocking.
     */
    private boolean paused = false;
    /**
     * Time of the last job setup or filled request; background layout waits until more than 2000
     * ms have passed since then.
     */
    private long lastActivityTime = 0L;
    /**
     * Single worker thread, so searches run one at a time in the order they were started;
     * shutdownLoader stops it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public Document(PendingItem listener)
    {
        Logger.get().assertTrue(isUsable());

        // Word segmentation data is handed to the engine before any book is opened.
        DkUtils.initWordSeg(DownloadEntry.get().getWordSegData());

        this.listener = listener;
        defaultOptions = new CacheKey();
        settings = new LayoutInfo();

        // Both threads are only created here; open starts the loader, and the loader starts the
        // pump.
        loaderThread = new Thread(new LoaderStarter(this));
        pumpThread = new Thread(new Runnable() {
            @Override
            public void run() {
                pumpResults();
            }
        });
    }

    /**
     * Delivers finished page requests and retires layout tasks that have been superseded.
     */
    private void pumpResults() {
        // Runs until a retirement leaves a closing job at the head of the queue; each pass
        // delivers at most one finished request.
        for (;;) {
            try {
                // While the loader is filling a request the wait times out after 10 ms, so the
                // loop keeps polling without a permit.
                if (paused) drainSignal.tryAcquire(10, TimeUnit.MILLISECONDS);
                else drainSignal.acquireUninterruptibly();
            } catch (InterruptedException e) {
                // acquireUninterruptibly cannot throw; only the timed wait can be interrupted.
                assert false;
            }

            boolean hasMoreTasks;
            LoadTask task;

            // The head is read under the document monitor; hasMoreTasks tells whether a newer
            // layout waits behind it, which is required before the head can be retired.
            synchronized (Document.this) {
                task = (LoadTask) pendingTasks.getFirst();
                hasMoreTasks = pendingTasks.size() > 1;
            }

            // The loader sets pages only after it has set the job up, so requests of a job still
            // being prepared are left alone.
            if (false == task.pages) continue;

            FlowBook book = task.getBook();
            SingletonHolder request = null;
            boolean hasRequests;

            // Requests are walked in queue order under the job's own lock; the walk stops at the
            // first request not yet started, so later results wait for earlier ones.
            synchronized (task) {
                for (Iterator<SingletonHolder> i = task.pendingRequests.iterator(); i.hasNext(); ) {
                    SingletonHolder pending = i.next();
                    assert pending != null;
                    assert pending.result != null;

                    if (false == pending.result.isStarted()) break;

                    // A cancelled request is removed and its callback told; if the loader had
                    // already finished it, the engine page it kept acquired is released. Positions
                    // go back to the engine with chapter + 1 because engine chapters count from 1
                    // while BookItem chapters count from 0.
                    if (pending.result.isCancelled()) {
                        i.remove();
                        if (null != pending.callback) pending.callback.onPageCancelled(pending.result);
                        if (pending.result.isDone()) {
                            if (task.getOptions().isFixedLayout()) {
                                book.getFixedBook().releaseFixedPage(pending.result.startChapter + 1L);
                            } else {
                                book.getFlowBook().releaseFlowPage(new DkFlowPosition(pending.result.startChapter + 1L, pending.result.startPara, pending.result.startAtom), DownloadStore.toParserOption(task.getOptions()));
                            }
                        }
                        continue;
                    }

                    // The first finished request is taken out and delivered after the lock is
                    // dropped, so its callback does not run while the job is locked.
                    if (pending.result.isDone()) {
                        i.remove();
                        request = pending;
                        break;
                    }
                }

                // Recorded under the lock so the retire check below sees the request list as it
                // stood after this pass.
                hasRequests = task.pendingRequests.size() > 0;
            }

            if (null != request) {
                // Pages that need a range get it from the resolved start and end before the
                // callback sees them.
                if (request.page.needsRange()) {
                    BookItem start = newPosition(request.result.startChapter, request.result.startPara, request.result.startAtom);
                    BookItem end = newPosition(request.result.endChapter, request.result.endPara, request.result.endAtom);
                    request.page.setRange(start, end);
                }

                if (null != request.callback) request.callback.onPageReady(request.result);

                // After delivery the page acquired in fillRange is released through the handle it
                // came from: the fixed handle by start chapter plus one, the flow handle by start
                // position and parser options.
                if (task.getOptions().isFixedLayout()) {
                    book.getFixedBook().releaseFixedPage(request.result.startChapter + 1L);
                } else {
                    book.getFlowBook().releaseFlowPage(new DkFlowPosition(request.result.startChapter + 1L, request.result.startPara, request.result.startAtom), DownloadStore.toParserOption(task.getOptions()));
                }
            }

            // The head is retired only when a newer job waits, nothing of the head is pending or
            // was just delivered, and canRetire agrees; nextRequest is checked again under the
            // document monitor because requests may have arrived meanwhile.
            if (hasMoreTasks && false == hasRequests && null == request && task.canRetire()) {
                synchronized (Document.this) {
                    if (null == task.nextRequest()) {
                        // The job's page arrays are passed to the listener only when its page
                        // count is negative.
                        if (null != listener && task.getPageCount() < 0L) {
                            listener.saveLayout(Document.this, task.getOptions(), task.pageArray);
                        }

                        // Clearing active makes containsItem reject this job's pages and
                        // isPreempted return false for it.
                        task.active = false;
                        pendingTasks.removeFirst();

                        // Leftover permits belonged to the retired job and are discarded; the
                        // loader is woken to set up the new head, and if that head is the closing
                        // job the pump stops here.
                        drainSignal.drainPermits();
                        workSignal.release();
                        if (pendingTasks.getFirst().closing) return;
                    }
                }
            }
        }
    }

    /**
     * Acquires a page from the flow handle with flag 0; fillRange uses it when stepping towards
     * earlier pages. The caller releases the returned page.
     */
    private DkpPageEx acquireFlowPageAt(DownloadServiceApi task, DkFlowPosition position, CacheKey options) {
        FlowBook book = task.getBook();
        DkpFlowParserOption parserOption = DownloadStore.toParserOption(options);

        return book.getFlowBook().acquireFlowPage(position, parserOption, 0);
    }

    /**
     * Chapter numbers here count from 0; code that hands positions to the engine adds one, and
     * results coming back subtract one.
     */
    public static BookItem newPosition(final long chapter, final long para, final long atom) {
        return new BookItem(chapter, para, atom);
    }

    /**
     * The search runs on the executor; the returned task is filled in later and reported through
     * notifyEntry.
     */
    private SearchTask startSearch(BookItem range, String query, int max) {
        assert null != range;
        SearchTask task = new SearchTask(query, range, max);
        executor.execute(task);
        return task;
    }

    /**
     * The follow-up search shares its predecessor's engine handle and reference count.
     */
    private SearchTask continueSearch(SearchTask previous, int max) {
        SearchTask task = new SearchTask(previous, max);
        executor.execute(task);
        return task;
    }

    /**
     * Restores a saved flow layout from the listener so paging need not start over. Fixed layouts,
     * a missing listener or no saved arrays leave the job unchanged.
     */
    private void preparePages(DownloadServiceApi task) {
        FlowBook book = task.getBook();
        if (task.getOptions().isFixedLayout()) return;
        if (null == listener) return;
        long[][] pageArray = listener.loadLayout(Document.this, task.getOptions());
        if (null == pageArray) return;
        long lastPara = 0L, lastAtom = 0L;
        int numPages = 0;
        boolean valid = true;
        // Each slot is one chapter: null means the chapter was never laid out, an empty array a
        // chapter with no pages. lastPara keeps the index of the last non-empty chapter and
        // lastAtom that chapter's last packed page start, while numPages adds up every saved page.
        for (int i = 0; i < pageArray.length; ++i) {
            if (null == pageArray[i]) valid = false;
            else {
                final int size = pageArray[i].length;
                if (size <= 0) continue;
                lastPara = i;
                lastAtom = pageArray[i][size - 1];
                numPages += size;
            }
        }

        // With a gap the layout is resumed: the last saved page start is unpacked, paragraph from
        // the high 32 bits and atom from the low 32, and the page there is acquired so its end
        // becomes the cursor collectPages continues from. Example: chapter slot 2 ending with (5
        // << 32) | 9 gives engine position (3, 5, 9).
        if (false == valid) {
            DkFlowPosition position = new DkFlowPosition(lastPara + 1L, lastAtom >> 32L, (int)lastAtom);
            DkpPageEx pageEx = acquireFixedPage(task, position, task.getOptions());
            assert null != pageEx;
            // If the engine returns no page, the job keeps its empty layout state.
            if (null == pageEx) return;
            task.cursor = pageEx.getPageEndPos();
            task.layoutPageCount = numPages;
            task.pageArray = pageArray;
            book.getFlowBook().releaseFlowPage(pageEx);
            onBusy();
        } else {
            // With every chapter present the cursor is put past the last chapter, which
            // collectPages treats as finished, and the page count is published at once.
            task.cursor = new DkFlowPosition(book.getChapterCount() + 1L, 0L, 0L);
            task.layoutPageCount = numPages;
            task.pageArray = pageArray;
            task.completeLayout(numPages);
            onChanged();
        }
    }

    /**
     * Resolves one page request into start and end positions and marks it done; the page acquired
     * here stays acquired until pumpResults releases it after delivery or cancellation.
     */
    private void fillRange(SingletonHolder request, DownloadServiceApi task) {
        assert null != request;
        assert null != task;

        FlowBook book = task.getBook();
        if (request.result.isDone() || request.result.isCancelled())
            return;

        // The request's own anchor is the default: a position, whether it is exact, and a page
        // offset from it.
        long chapter = request.page.chapterIndex;
        long para = request.page.paraIndex;
        long atom = request.page.atomIndex;
        boolean fixed = request.page.exact;
        long pages = request.page.pageOffset;

        // A ready base page replaces the anchor with its start, and the offset becomes relative to
        // the base. Example: offset 7 against a base at offset 5 steps 2 pages from the base's
        // start.
        if (null != request.page.base && request.page.base.isReady()) {
            BookItem bookPositionEx = request.page.base.getStart();
            chapter = bookPositionEx.getChapterIndex();
            para = bookPositionEx.getParaIndex();
            atom = bookPositionEx.getAtomIndex();
            fixed = true;
            pages -= request.page.base.pageOffset;
        } else {
            assert null == request.page.base || request.page.base.getTask() == request.page.getTask();
        }

        CacheKey options = task.getOptions();
        DkpPageEx pageEx = null;
        // In fixed layout the chapter field is a page index, and the target is clamped to the
        // book. Example: chapter 3 with offset 2 in a 4-page book gives min(5, 3) = page 3,
        // acquired and parsed as engine page 4.
        if (options.isFixedLayout()) {
            long pageIndex = Math.max(0L, Math.min(chapter + pages, book.getFixedBook().getPageCount() - 1));
            DkpBook bookEx = book.getFixedBook();
            bookEx.acquireFixedPage(pageIndex + 1L);
            DkFlowPosition[] chapterPosition = book.getFixedBook().parseFixedPage(pageIndex + 1L);
            DkFlowPosition start = chapterPosition[0];
            DkFlowPosition end = chapterPosition[1];
            // A start chapter below 1 makes the range the whole page, ending at the largest int
            // paragraph and atom; an end chapter below 1 is extended the same way from the start
            // chapter.
            if (start.mChapterIndex < 1) {
                start.mChapterIndex = pageIndex + 1L;
                start.mParaIndex = 0;
                start.mAtomIndex = 0;
                end.mChapterIndex = start.mChapterIndex;
                end.mParaIndex = 2147483647L;
                end.mAtomIndex = 2147483647L;
            }
            if (end.mChapterIndex < 1) {
                end.mChapterIndex = start.mChapterIndex;
                end.mParaIndex = 2147483647L;
                end.mAtomIndex = 2147483647L;
            }
            request.result.startChapter = start.mChapterIndex - 1L;
            request.result.startPara = start.mParaIndex;
            request.result.startAtom = start.mAtomIndex;
            request.result.endChapter = end.mChapterIndex - 1L;
            request.result.endPara = end.mParaIndex;
            request.result.endAtom = end.mAtomIndex;
            request.result.markDone();
        } else {
            // A page that already knows its start is acquired right there.
            if (request.page.isReady()) {
                BookItem matchStart = request.page.getStart();
                DkFlowPosition position = matchStart.toFlowPosition(book.getFlowBook());
                pageEx = acquireFixedPage(task, position, options);
            } else if (task.getPageCount() >= 0L) {
                // Fast seek through the known page index:
                if (fixed) pageEx = acquireFixedPage(task, new DkFlowPosition(chapter + 1L, para, atom), options);
                else pageEx = acquireFlowPageLoose(task, new DkFlowPosition(chapter + 1L, para, atom), options);
                // The anchor page's start is turned into a page index through the job's page array
                // and moved by the offset; the anchor page is released and the page at that index
                // is acquired.
                DkFlowPosition start = pageEx.getPageStartPos();
                long index = task.pageIndexOf(start.mChapterIndex - 1L, start.mParaIndex, start.mAtomIndex) + pages;
                book.getFlowBook().releaseFlowPage(pageEx);
                pageEx = acquireFixedPage(task, task.positionOfPage(index), options);
            } else {
                // Step page by page from the anchor:
                if (fixed) pageEx = acquireFixedPage(task, new DkFlowPosition(chapter + 1L, para, atom), options);
                else pageEx = acquireFlowPageLoose(task, new DkFlowPosition(chapter + 1L, para, atom), options);

                // Steps one page per pass, forward from each page's end or backward from its
                // start, releasing the page left behind; a null page ends the walk early and keeps
                // the last page reached. Example: offset -2 makes two backward steps.
                for (int i = 0; i < Math.abs(pages); ++i) {
                    if (pages > 0) {
                        DkpPageEx next = acquireFixedPage(task, pageEx.getPageEndPos(), options);
                        if (null == next) break;
                        book.getFlowBook().releaseFlowPage(pageEx);
                        pageEx = next;
                    } else {
                        DkpPageEx previous = acquireFlowPageAt(task, pageEx.getPageStartPos(), options);
                        if (null == previous) break;
                        book.getFlowBook().releaseFlowPage(pageEx);
                        pageEx = previous;
                    }
                }
            }
            assert null != pageEx;
            DkFlowPosition start = pageEx.getPageStartPos();
            DkFlowPosition end = pageEx.getPageEndPos();
            request.result.startChapter = start.mChapterIndex - 1L;
            request.result.startPara = start.mParaIndex;
            request.result.startAtom = start.mAtomIndex;
            request.result.endChapter = end.mChapterIndex - 1L;
            request.result.endPara = end.mParaIndex;
            request.result.endAtom = end.mAtomIndex;
            request.result.markDone();
        }
    }

    /**
     * Lays out flow pages from the job's cursor until one page crosses into the next chapter,
     * stores that chapter's page starts, and reports whether more chapters remain. Returns false
     * at once for fixed layouts or a cursor already past the last chapter.
     */
    private boolean collectPages(DownloadServiceApi task, boolean useCallback) {
        assert null != task;
        FlowBook book = task.getBook();
        if (task.getOptions().isFixedLayout()) return false;
        if (task.cursor.mChapterIndex > book.getChapterCount()) return false;
        ArrayList<DkFlowPosition> positions = new ArrayList<DkFlowPosition>(12);
        DkFlowPosition start, end;
        DkpFlowParserOption parserOption = DownloadStore.toParserOption(task.getOptions());
        do {
            // The very first position of the book, chapter 1, paragraph 0, atom 0, is requested
            // with flag 1, every later position with flag 2.
            int flags =
                (1L == task.cursor.mChapterIndex &&
                 0 == task.cursor.mParaIndex &&
                 0 == task.cursor.mAtomIndex)
                    ? 1
                    : 2;
            DkpPageEx pageEx = book.getFlowBook().acquireFlowPage(task.cursor, parserOption, flags);
            // No page from the engine ends the layout: the cursor moves past the last chapter.
            if (null == pageEx) {
                task.cursor = new DkFlowPosition(book.getChapterCount() + 1L, 0L, 0L);
                break;
            }
            start = pageEx.getPageStartPos();
            end = pageEx.getPageEndPos();
            positions.add(start);
            book.getFlowBook().releaseFlowPage(pageEx);
            // The cursor advances to the page end, so the next pass starts where this page
            // stopped; once a page ends in a different chapter than it started, the loop ends and
            // the next call begins in that chapter.
            task.cursor = end;
            ++task.layoutPageCount;
        } while (start.mChapterIndex == end.mChapterIndex);
        if (positions.size() > 0) {
            // Page starts are packed with the paragraph in the high 32 bits and the atom in the
            // low 32, the form preparePages unpacks. Example: paragraph 3, atom 17 gives (3 << 32)
            // | 17.
            long[] pages = new long[positions.size()];
            for (int i = 0; i < pages.length; ++i) {
                DkFlowPosition position = positions.get(i);
                pages[i] = (position.mParaIndex << 32L) | position.mAtomIndex;
            }
            // The array goes to the slot of the chapter the first page started in, converted to
            // 0-based.
            task.pageArray[(int)((positions.get(0)).mChapterIndex) - 1] = pages;
        }

        // Past the last chapter the layout is complete: chapters never reached get empty arrays,
        // the page count is published, and the arrays go to the listener when useCallback is set.
        if (task.cursor.mChapterIndex > book.getChapterCount()) {
            for (int i = 0; i < task.pageArray.length; ++i)
                if (null == task.pageArray[i]) task.pageArray[i] = new long[0];
            task.completeLayout(task.layoutPageCount);
            if (null != listener && useCallback)
                listener.saveLayout(Document.this, task.getOptions(), task.pageArray);

            onChanged();
            onBusy();

            return false;
        } else {
            onBusy();
        }

        return true;
    }

    /**
     * Returns the newest queued job; LinkedList.getLast throws on an empty list, so open must have
     * queued a job first.
     */
    private DownloadServiceApi lastTask() {
        synchronized (Document.this) {
            DownloadServiceApi task = pendingTasks.getLast();
            assert null != task;
            return task;
        }
    }

    /**
     * Acquires from the flow handle with flag 2, the flag collectPages uses for positions after
     * the first; the caller releases the page.
     */
    private DkpPageEx acquireFixedPage(DownloadServiceApi task, DkFlowPosition position, CacheKey options) {
        FlowBook book = task.getBook();
        DkpFlowParserOption parserOption = DownloadStore.toParserOption(options);

        return book.getFlowBook().acquireFlowPage(position, parserOption, 2);
    }

    /**
     * Acquires from the flow handle with flag 1, the flag collectPages uses for the book's first
     * position.
     */
    private DkpPageEx acquireFlowPageLoose(DownloadServiceApi task, DkFlowPosition position, CacheKey options) {
        FlowBook book = task.getBook();
        DkpFlowParserOption parserOption = DownloadStore.toParserOption(options);

        return book.getFlowBook().acquireFlowPage(position, parserOption, 1);
    }

    /**
     * Holds the top-level outline nodes built from the fixed engine handle and finds the node for
     * a reading position.
     */
    private class OutlineTree extends app.pdf.layout.page.OutlineTree {
        private String title = "";
        private OutlineNode[] nodes = new OutlineNode[0];

        @Override
        public String getTitle() {
            return title;
        }

        protected void loadRoots(DkpBook bookEx) {
            assert null != bookEx;
            // Each root records its offset in a depth-first numbering of the whole outline,
            // growing by the root's descendants plus itself. Example: a first root with 3
            // descendants puts the second root at offset 4.
            DkpOutlineItem[] outlines = bookEx.getChildOutlineItems(0);
            OutlineNode[] temp = new OutlineNode[outlines.length];
            int offset = 0;
            for (int i = 0; i < temp.length; ++i) {
                temp[i] = new PdfOutlineNode(Document.this, 0, i, offset, bookEx, outlines[i]);
                offset += temp[i].getDescendantCount() + 1;
            }
            // The array is swapped in only after every node is built.
            nodes = temp;
        }

        @Override
        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        protected boolean matches(OutlineNode n, PdfContainer pos) {
            return n.getRange().containsAnchor(pos);
        }

        @Override
        public OutlineNode findNodeAfter(Position pos) {
            return locate(pos);
        }

        @Override
        public OutlineNode[] getNodes() {
            return nodes;
        }

        @Override
        public int getCount() {
            return nodes.length;
        }

        /**
         * Returns null unless the position lies in the document and isUnbounded holds; a BookItem
         * is used as is, a PageRange by its start. With no matching root the first root is
         * returned. containsItem may call awaitPage under the document monitor.
         */
        public OutlineNode locate(Position position) {
            if (false == Document.this.containsItem(position) ||
                false == position.isUnbounded()) return null;
            BookItem key = null;
            if (position instanceof BookItem) key = (BookItem)position;
            else if (position instanceof PageRange) key = ((PageRange)position).getStart();
            if (null == key) return null;
            OutlineNode[] roots = this.nodes;
            if (roots.length < 1) return null;
            OutlineNode result = (OutlineNode)findFirstMatching(roots, key);
            if (null == result) result = nodes[0];
            return result;
        }
    }

    /**
     * One batch of text search results; continuing a search creates a new task that starts after
     * the last result of the previous batch.
     */
    public class SearchTask extends PdfElement implements Runnable {
        private final BookItem range;
        private final DkpBook book;
        private final SearchTask parent;
        private final AtomicInteger refCount;
        private final int maxResults;

        public SearchTask(final String query, final BookItem range, final int max) {
            super(query);
            FlowBook fb = currentBook;
            this.parent = null;
            // A new search opens its own engine handle on the current book's file, apart from the
            // reader's two handles, and shares it with every follow-up batch.
            this.book = DownloadEntry.get().getLibrary().openBook(fb.getFile().getAbsolutePath());
            this.refCount = new AtomicInteger(1);
            this.range = range;
            this.maxResults = max;
        }

        public SearchTask(final SearchTask task, final int max) {
            super(task.name);
            this.parent = task;
            this.book = parent.book;
            this.refCount = parent.refCount;
            this.refCount.incrementAndGet();
            // The follow-up range begins one chapter after the chapter the previous batch ended
            // in; the previous batch must hold at least one result, which shiftEntry checks.
            // Example: a last match ending in chapter 4 starts the next batch at chapter 5.
            this.range = newPosition(((TextRange)parent.pages[parent.pages.length - 1].range).getEnd().getChapterIndex() + 1L, 0L, 0L);
            this.maxResults = max;
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            // The shared handle is closed when the last task using it is finalized.
            if (refCount.decrementAndGet() < 1) {
                book.close();
            }
        }

        @Override
        public void run() {
            int max = maxResults;
            LinkedList<DkpSearchResult> raw = new LinkedList<DkpSearchResult>();
            // The pre-increment turns the range's 0-based chapter into its 1-based engine page, so
            // chapter 5 is searched first as engine page 6. Results are gathered page by page
            // until more than max are collected, so a batch can exceed max; a cancelled search
            // returns without publishing anything.
            for (long i = range.getChapterIndex(); ++i <= book.getPageCount(); ) {
                DkpSearchResult[] found = book.findTextInPage(i, name, 50);
                raw.addAll(Arrays.asList(found));
                if (raw.size() > max) break;
                if (cancelled) return;
            }
            // Each engine match becomes a selection with a 0-based range and its snippet offsets,
            // and the document is notified once all are built.
            pages = new TextSelection[raw.size()];
            int i = 0;
            for (DkpSearchResult result : raw) {
                pages[i] = new TextSelection();
                DkFlowPosition start, end;
                start = result.mMatchStartPos;
                end = result.mMatchEndPos;
                BookItem from = newPosition(start.mChapterIndex - 1L, start.mParaIndex, start.mAtomIndex);
                BookItem to = newPosition(end.mChapterIndex - 1L, end.mParaIndex, end.mAtomIndex);
                pages[i].range = new TextRange(from, to);
                pages[i].label = result.mSnippetText;
                pages[i].start = result.mStartPosInSnippet;
                pages[i].end = result.mEndPosInSnippet;
                ++i;
            }
            Document.this.notifyEntry(this);
        }
    }

    /**
     * A book opened as two engine handles: book serves fixed pages and the outline, secondBook
     * flow layout. Both close together when the reference count, starting at 1, drops to 0.
     */
    private class FlowBookImpl extends FlowBook {
        private final BookContext callback;
        private final File file;
        private final long length;
        private final DkpBook book;
        private final DkpBook secondBook;
        private final OutlineTree outline;
        private final EmptyChapters pageMap = new EmptyChapters(Document.this);
        private final AtomicInteger refCount = new AtomicInteger(1);

        public FlowBookImpl(BookContext callback, DkpBook book, DkpBook secondBook) {
            this.callback = callback;
            // The file and its length are read once from the source URI at construction.
            this.file = new File(Uri.parse(this.callback.uri).getPath());
            this.length = file.length();
            this.book = book;
            this.secondBook = secondBook;
            this.outline = new OutlineTree();
            outline.loadRoots(this.book);
        }

        @Override
        public File getFile() {
            return file;
        }

        @Override
        public long getFileLength() {
            return length;
        }

        @Override
        public BookContext getSource() {
            return callback;
        }

        public OutlineTree getOutlineTree() {
            return outline;
        }

        @Override
        public app.pdf.layout.page.OutlineTree getOutline() {
            return getOutlineTree();
        }

        @Override
        public PageMap getPageMap() {
            return pageMap;
        }

        @Override
        public void addRef() {
            Logger.get().assertTrue(refCount.get() > 0);
            refCount.incrementAndGet();
        }

        @Override
        public void release() {
            Logger.get().assertTrue(refCount.get() > 0);
            if (refCount.decrementAndGet() == 0) {
                book.close();
                secondBook.close();
            }
        }

        @Override
        public DkpBook getFixedBook() {
            return book;
        }

        @Override
        public DkpBook getFlowBook() {
            return secondBook;
        }

        @Override
        public boolean equals(Object o) {
            // Books are equal when they hold the same fixed handle object; runLoader uses this to
            // decide whether the book changed.
            if (this == o) return true;
            if (getClass() != o.getClass()) return false;
            if (book != ((FlowBookImpl)o).book) return false;
            return true;
        }
    }

    /**
     * Opens the document twice: one handle serves fixed pages, the other flow layout.
     */
    private FlowBook openFlowBook(BookContext cb) {
        // A missing source, or a handle that fails to open, is reported through initPageCount and
        // yields null, which runLoader turns into onFailed.
        if (null == cb) {
            initPageCount(4);
            return null;
        }

        DkpBook first = DownloadEntry.get().getLibrary().openBook(Uri.parse(cb.uri).getPath());
        if (null == first) {
            initPageCount(1);
            return null;
        }

        DkpBook second = DownloadEntry.get().getLibrary().openBook(Uri.parse(cb.uri).getPath());
        if (null == second) {
            initPageCount(1);
            // The first handle is closed when the second fails, so a failed open keeps no handle.
            first.close();
            return null;
        }

        return new FlowBookImpl(cb, first, second);
    }

    /**
     * Load thread.
     */
    final void runLoader() {
        // activeTask is the head job the loader has already set up; a different head means the
        // pump retired the old one or the loader has just started.
        LoadTask activeTask = null;
        for (;;) {
            boolean hasMoreTasks;
            LoadTask task;

            // A closing job at the head ends the loop; it reaches the head only after every job
            // queued before it has been retired.
            synchronized (Document.this) {
                hasMoreTasks = pendingTasks.size() > 1;
                task = (LoadTask) pendingTasks.getFirst();
                if (task.closing) break;
            }

            if (task != activeTask) {
                assert false == task.pages;
                if (null != activeTask) {
                    // The previous job is marked as no longer set up.
                    activeTask.pages = false;
                }

                // Only the first job opens the book; on failure the loader ends without
                // shutdownLoader. The pump starts once a book exists, and later jobs reuse the
                // same book with new options.
                if (null == activeTask) {
                    currentBook = openFlowBook(task.getSource());
                    FlowBook opened = currentBook;
                    if (null == opened) {
                        onFailed();
                        return;
                    }
                    task.flowBook = opened;
                    onLoaded();
                    pumpThread.start();
                } else {
                    task.flowBook = activeTask.flowBook;
                }

                // If the book object changed, observers get onResume on the UI thread unless the
                // document is closed, and the old book's reference is released there.
                final FlowBook oldBook = currentBook;
                final FlowBook newBook = task.flowBook;
                currentBook = newBook;
                if (!oldBook.equals(currentBook)) UiThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!Document.this.closed) {
                            for (PageStateListener observer : Document.this.listeners) {
                                assert null != observer;
                                observer.onResume(Document.this);
                            }
                        }

                        oldBook.release();
                    }
                });

                // Fonts named in the options are registered under their ids; entries with an empty
                // id or a missing file are skipped.
                HashMap<String, String> fonts = task.getOptions().fonts;
                DkPdfLib library = DownloadEntry.get().getLibrary();
                assert null != library;
                assert null != fonts;

                for (Map.Entry<String, String> entry : fonts.entrySet()) {
                    String id = entry.getKey();
                    if (TextUtils.isEmpty(id)) continue;
                    File file = new File(Uri.parse(entry.getValue()).getPath());
                    if (!file.exists()) continue;
                    library.registerFont(id, file.getAbsolutePath());
                }

                // Non-CJK and CJK font paths, each as a default and a fallback, are resolved from
                // the same font map.
                String defaultFont = getNonCjkFontPath(fonts, Strings.lookup(""));
                String fallbackFont = getNonCjkFontPath(fonts, Strings.lookup(""));
                String defaultCJKFont = getCjkFontPath(fonts, Strings.lookup(""));
                String fallbackCJKFont = getCjkFontPath(fonts, Strings.lookup(""));
                resolveFilePath(fonts, Strings.lookup(""));

                // Charset 0 gets the non-CJK default, else the CJK default, else the non-CJK
                // fallback; the chosen font is registered with its own path as id and set on both
                // handles, or the empty name is set when none exists.
                if (TextUtils.isEmpty(defaultFont)) {
                    if (!TextUtils.isEmpty(defaultCJKFont)) defaultFont = defaultCJKFont;
                    else defaultFont = fallbackFont;
                }

                if (!TextUtils.isEmpty(defaultFont)) {
                    library.registerFont(defaultFont, defaultFont);
                    newBook.getFixedBook().setDefaultFont(defaultFont, 0);
                    newBook.getFlowBook().setDefaultFont(defaultFont, 0);
                } else {
                    newBook.getFixedBook().setDefaultFont("", 0);
                    newBook.getFlowBook().setDefaultFont("", 0);
                }

                // CJK charsets use the default CJK font, else the fallback CJK font; it also takes
                // charset 0 when no font was found for it above.
                String targetFont = defaultCJKFont;
                if (TextUtils.isEmpty(targetFont)) {
                    targetFont = fallbackCJKFont;
                }

                // 134 and 128 are the GB2312 and Shift-JIS charsets.
                if (!TextUtils.isEmpty(targetFont)) {
                    library.registerFont(targetFont, targetFont);
                    newBook.getFixedBook().setDefaultFont(targetFont, 134);
                    newBook.getFlowBook().setDefaultFont(targetFont, 134);
                    newBook.getFixedBook().setDefaultFont(targetFont, 128);
                    newBook.getFlowBook().setDefaultFont(targetFont, 128);
                    if (TextUtils.isEmpty(defaultFont)) {
                        newBook.getFixedBook().setDefaultFont(targetFont, 0);
                        newBook.getFlowBook().setDefaultFont(targetFont, 0);
                    }
                } else {
                    newBook.getFixedBook().setDefaultFont("", 134);
                    newBook.getFlowBook().setDefaultFont("", 134);
                    newBook.getFixedBook().setDefaultFont("", 128);
                    newBook.getFlowBook().setDefaultFont("", 128);
                }

                // One slot per chapter, null until collectPages or preparePages fills it; each job
                // setup starts from a new empty array.
                task.pageArray = new long[(int)newBook.getChapterCount()][];
                // A negative text scale switches the library to the book's own styles; the setting
                // applies to the whole library.
                if (task.getOptions().textScale < 0.0) DownloadEntry.get().getLibrary().setUseBookStyle(true);
                else DownloadEntry.get().getLibrary().setUseBookStyle(false);

                // Setup ends by restoring any saved layout, resetting the idle clock and setting
                // pages so the pump may process this job.
                preparePages(task);
                lastActivityTime = System.currentTimeMillis();
                task.pages = true;

                activeTask = task;
            }

            // A pending request is filled with paused set so the pump polls meanwhile; the second
            // release lets the pump deliver the result.
            SingletonHolder request = activeTask.nextRequest();
            if (null != request) {
                paused = true;
                drainSignal.release();
                fillRange(request, activeTask);
                paused = false;
                lastActivityTime = System.currentTimeMillis();
                drainSignal.release();
            }

            if (null == request) {
                // An idle pass also wakes the pump so it can check whether the head may be
                // retired.
                drainSignal.release();
                // Lay out the rest of the book in the background once the reader has been idle.
                if (activeTask.getOptions() != defaultOptions && !hasMoreTasks &&
                    System.currentTimeMillis() - lastActivityTime > 2000L) {
                    // One chapter per pass; when layout is finished the loader blocks on
                    // workSignal until setLayout, a retirement or onShutdown releases it.
                    if (!collectPages(activeTask, true)) workSignal.acquireUninterruptibly();
                    continue;
                }
                try {
                    // Otherwise it sleeps up to 500 ms or until new work is signalled; any
                    // exception from the wait is ignored.
                    workSignal.tryAcquire(500, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                }
            }
        }

        // Reached only after a closing job has come to the head.
        shutdownLoader();
        onPageUpdated();
    }

    /**
     * Waits in 60-second rounds until every started search has finished, then shuts the page cache
     * down and drops the loader's reference to the book.
     */
    private void shutdownLoader() {
        executor.shutdown();
        try {
            while (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
            }
        } catch (Exception e) {
            assert false;
        }
        pageCache.shutdown();
        currentBook.release();
    }

    public LayoutInfo currentSettings() {
        Logger.get().assertTrue(isUsable());
        return settings;
    }

    public BookItem startPosition() {
        Logger.get().assertTrue(isUsable());
        return newPosition(0L, 0L, 0L);
    }

    /**
     * Before the book is ready the offset is -1. Fixed layout gives one less than
     * DownloadStore.toPageIndex; flow layout looks the position up in the newest job's page array.
     */
    @Override
    public long getStartOffset(Anchor anchor) {
        Logger.get().assertTrue(isUsable());
        if (!isReadyToRender()) return -1L;
        DownloadServiceApi task = lastTask();
        final BookItem item = (BookItem)anchor;
        if (task.getOptions().isFixedLayout()) return DownloadStore.toPageIndex(currentBook.getFixedBook(), item) - 1L;
        else return task.pageIndexOf(item.getChapterIndex(), item.getParaIndex(), item.getAtomIndex());
    }

    @Override
    public Bitmap renderTile(String id, Rect bounds, int w, int h) {
        Logger.get().assertTrue(isUsable());
        return null;
    }

    @Override
    public Range rangeOf(PdfContainer start, PdfContainer end) {
        Logger.get().assertTrue(isUsable());
        return new TextRange((BookItem)start, (BookItem)end);
    }

    @Override
    public DocumentInputStream openStream(String name) {
        return null;
    }

    /**
     * Only the first call, while the loader thread is still new, queues the default job and starts
     * the loader; later calls do nothing.
     */
    public void open(BookContext cb) {
        Logger.get().assertFalse(closed);
        Logger.get().assertTrue(cb != null);
        if (closed || cb == null) return;

        if (loaderThread.getState() == Thread.State.NEW) {
            LoadTask task = new LoadTask(Document.this,
                    cb, defaultOptions, workSignal);

            pendingTasks.addLast(task);
            loaderThread.start();
        }
    }

    /**
     * A new job is queued only when the options differ from the newest job's, and the options are
     * copied into a CacheKey, so the argument must be one. The loader is woken either way, and the
     * pump retires the older job once nothing of it is pending.
     */
    @Override
    public void setLayout(final PageDescriptor options) {
        Logger.get().assertTrue(isUsable());
        assert null != options;

        synchronized (Document.this) {
            final DownloadServiceApi oldTask = lastTask();
            if (false == oldTask.getOptions().equals(options)) {
                final LoadTask task = new LoadTask(Document.this,
                        oldTask.getSource(), new CacheKey((CacheKey)options), workSignal);
                pendingTasks.addLast(task);
            }
        }

        workSignal.release();
    }

    /**
     * Before the book is ready an empty element is returned and nothing runs; a null anchor
     * searches from the start of the book.
     */
    @Override
    public PdfElement findEntry(Anchor anchor, String query, int max) {
        Logger.get().assertTrue(isUsable());
        if (!isReadyToRender()) return new PdfElement(query);
        BookItem range = anchor != null
            ? (BookItem)anchor
            :  newPosition(0L, 0L, 0L);
        return startSearch(range, query, max);
    }

    /**
     * Continuing needs a SearchTask with at least one result; otherwise, or before the book is
     * ready, an empty element with the same query comes back.
     */
    @Override
    public PdfElement shiftEntry(PdfElement element, int max) {
        Logger.get().assertTrue(isUsable());
        assert null != element;
        if (!isReadyToRender()) return new PdfElement(element.name);
        if (element.pages.length < 1) return new PdfElement(element.name);
        return continueSearch((SearchTask)element, max);
    }

    @Override
    public PageLink pageAt(long index) {
        return createPage(index);
    }

    /**
     * Builds a page of the newest job relative to link, with flags as the page offset: nextLayout
     * passes 1, previousLayout -1 and getPrevious 0. This happens when the link is ready, already
     * belongs to the newest job, or containsItem accepts it; otherwise, and for links that are not
     * a PageRange, the result is null.
     */
    @Override
    public PageLink shiftItem(PageLink link, int flags) {
        Logger.get().assertTrue(isUsable());
        assert null != link && link.isStart();
        DownloadServiceApi task = lastTask();

        if (link instanceof PageRange) {
            final PageRange range = (PageRange)link;
            DownloadServiceApi otherTask = range.getTask();
            if (range.isReady() || otherTask == task || containsItem((Position)range)) {
                return new PageRange(task, range, flags);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public PageHandle createPageDrawable(PageLink link, LayoutInfo pageSettings) {
        Logger.get().assertTrue(isUsable());
        assert null != link;
        // Without page settings the current viewport settings are used; containsItem runs first
        // and may call awaitPage on the link's job.
        LayoutInfo layoutInfo = pageSettings == null ? currentSettings() : (LayoutInfo)pageSettings;
        containsItem((Position)link);
        DownloadServiceApi task = lastTask();
        if (link instanceof PageRange) {
            final PageRange range = (PageRange)link;
            // Only PageRange links get a drawable; it is built against the newest job and shares
            // the page cache.
            return new ChatSession(task, range, layoutInfo, pageCache, this);
        }
        return null;
    }

    @Override
    public void setSource(BookContext source) {
        Logger.get().assertTrue(isUsable());
    }

    @Override
    public void onOpen(DocumentModel document, PageHandle handle) {
        notifyPageChanged(handle);
    }

    @Override
    public void setViewport(LayoutInfo layoutInfo) {
        Logger.get().assertTrue(isUsable());
        assert null != layoutInfo;
        settings = (LayoutInfo)layoutInfo;
    }

    /**
     * Page indexes count from 0 here and from 1 in the engine; before the book is ready the width
     * is -1.
     */
    @Override
    public int getPageWidth2(int pageIndex) {
        Logger.get().assertTrue(isUsable());
        if (!isReadyToRender()) return -1;
        return currentBook.getFixedBook().getPageWidth(pageIndex + 1);
    }

    /**
     * Uses the fixed-page index in either layout mode; -1 before the book is ready.
     */
    @Override
    public long getSize(Anchor anchor) {
        Logger.get().assertTrue(isUsable());
        if (!isReadyToRender()) return -1L;
        final BookItem item = (BookItem)anchor;
        return DownloadStore.toPageIndex(currentBook.getFixedBook(), item) - 1L;
    }

    /**
     * Fixed layout gives the fixed-page index. Flow layout gives an index only for a link that
     * containsItem accepts and whose isUnbounded holds, looked up from its start; every other case
     * gives -1.
     */
    @Override
    public long getLength(PageLink link) {
        Logger.get().assertTrue(isUsable());
        if (!isReadyToRender()) return -1L;
        DownloadServiceApi task = lastTask();
        final PageRange range = (PageRange)link;
        if (task.getOptions().isFixedLayout()) return DownloadStore.toPageIndex(currentBook.getFixedBook(), range) - 1L;
        else if (containsItem((Position)link)) {
            if (link.isUnbounded()) {
                final BookItem position = (BookItem)link.getStart();
                return task.pageIndexOf(position.getChapterIndex(), position.getParaIndex(), position.getAtomIndex());
            }
        }
        return -1L;
    }

    /**
     * Fixed layout puts the index into the chapter slot with no offset, which fillRange clamps to
     * the book. Flow layout anchors exactly at the start of the book and uses the index as a page
     * offset, resolved through the page array or by stepping. Example: index 12 in flow layout
     * becomes position (0, 0, 0) plus 12 pages.
     */
    public PageRange createPage(long index) {
        Logger.get().assertTrue(isUsable());
        DownloadServiceApi task = lastTask();

        if (task.getOptions().isFixedLayout()) {
            PageRange result = new PageRange(task, index, 0L, 0L, false, 0L);
            return result;
        } else {
            PageRange result = new PageRange(task, 0L, 0L, 0L, true, index);
            return result;
        }
    }

    @Override
    public void onClose(DocumentModel document, PageHandle handle) {
        notifyPageInvalid(handle);
    }

    @Override
    public int getPageHeight2(int pageIndex) {
        Logger.get().assertTrue(isUsable());
        if (!isReadyToRender()) return -1;
        // Same 0-to-1 index shift as getPageWidth2.
        return currentBook.getFixedBook().getPageHeight(pageIndex + 1);
    }

    /**
     * Same value as getSize: the fixed-page index of the range, or -1 before the book is ready.
     */
    @Override
    public long getEnd(PageLink link) {
        Logger.get().assertTrue(isUsable());
        if (!isReadyToRender()) return -1L;
        final PageRange range = (PageRange)link;
        return DownloadStore.toPageIndex(currentBook.getFixedBook(), range) - 1L;
    }

    @Override
    public Position normalize(Position position) {
        Logger.get().assertTrue(isUsable());
        return position;
    }

    /**
     * The link starts exactly at the anchor with no page offset, against the newest job.
     */
    @Override
    public PageLink linkAt(Anchor anchor) {
        Logger.get().assertTrue(isUsable());
        DownloadServiceApi task = lastTask();
        final BookItem item = (BookItem)anchor;
        assert null != item;
        return new PageRange(task, item.getChapterIndex(), item.getParaIndex(), item.getAtomIndex(), true, 0L);
    }

    @Override
    public ScrollDirection getScrollDirection() {
        Logger.get().assertTrue(isUsable());
        return ScrollDirection.TOP_TO_BOTTOM;
    }

    @Override
    public PageLink getNext(PageLink link) {
        Logger.get().assertTrue(isUsable());
        return null;
    }

    @Override
    public DrawMode getDrawMode() {
        Logger.get().assertTrue(isUsable());
        return DrawMode.NONE;
    }

    /**
     * Only start positions are accepted, and ready ones pass at once. A PageRange whose job was
     * retired fails; otherwise awaitPage is called while holding the document monitor, so the pump
     * and setLayout are held off until it returns. Every other start position is accepted.
     */
    @Override
    public boolean containsItem(Position position) {
        Logger.get().assertTrue(isUsable());
        assert null != position;
        assert position.isStart();
        if (!position.isStart()) return false;
        if (position.isReady()) return true;
        if (position instanceof PageRange) {
            final PageRange range = (PageRange)position;
            final DownloadServiceApi pageData = range.getTask();
            synchronized (Document.this) {
                if (!pageData.active) return false;
                pageData.awaitPage(range, null);
            }
        }
        return true;
    }

    /**
     * Fixed layout reports the engine's page count, flow layout the newest job's count; 0 before
     * the book is ready.
     */
    @Override
    public long getLastOffset() {
        Logger.get().assertTrue(isUsable());
        if (!isReadyToRender()) return 0L;
        DownloadServiceApi task = lastTask();
        return task.getOptions().isFixedLayout() ? currentBook.getFixedBook().getPageCount() : task.getPageCount();
    }

    @Override
    public PageLink getPrevious(PageLink link) {
        Logger.get().assertTrue(isUsable());
        assert null != link && link.isStart();
        if (link instanceof PageRange) {
            PageRange range = (PageRange)link;
            return shiftItem(range, 0);
        }
        return null;
    }

    /**
     * Returns the engine's fixed-page count, 0 before the book is ready.
     */
    @Override
    public int getPageIndex() {
        Logger.get().assertTrue(isUsable());
        if (!isReadyToRender()) return 0;
        return currentBook.getFixedBook().getPageCount();
    }

    @Override
    public PageLink getNextSibling(PageLink link) {
        return nextLayout(link);
    }

    /**
     * Progress in percent from the newest job's layout cursor: (cursor chapter - 1) over the
     * fixed-page count, clamped to 0..100. Example: cursor chapter 11 with 40 pages gives 25.
     */
    @Override
    public float getScale() {
        Logger.get().assertTrue(isUsable());
        if (!isReadyToRender()) return 0f;
        final DownloadServiceApi task = lastTask();
        return Math.max(0f, Math.min(((float)task.cursor.mChapterIndex - 1f) / (float)getPageIndex() * 100f, 100f));
    }

    @Override
    public PageLink getParent(PageLink link) {
        return previousLayout(link);
    }

    @Override
    public app.pdf.layout.page.OutlineTree getHistory() {
        Logger.get().assertTrue(isUsable());
        if (!isReadyToRender()) return null;
        return currentBook.getOutline();
    }

    @Override
    public boolean isAnchor(PageLink link) {
        Logger.get().assertTrue(isUsable());
        return false;
    }

    /**
     * True while a newer layout waits behind the head job.
     */
    @Override
    public boolean isSearching() {
        Logger.get().assertTrue(isUsable());
        synchronized (Document.this) {
            return pendingTasks.size() > 1;
        }
    }

    @Override
    public boolean isVisible(PageLink link) {
        Logger.get().assertTrue(isUsable());
        return false;
    }

    public PageRange nextLayout(final PageLink link) {
        Logger.get().assertTrue(isUsable());
        return (PageRange)shiftItem(link, 1);
    }

    /**
     * Reports isPreempted of the newest job.
     */
    @Override
    public boolean isFinished() {
        Logger.get().assertTrue(isUsable());
        final DownloadServiceApi task = lastTask();
        return task.isPreempted();
    }

    public PageRange previousLayout(final PageLink link) {
        Logger.get().assertTrue(isUsable());
        return (PageRange)shiftItem(link, -1);
    }

    /**
     * Same job as lastTask: the newest queued options, read under the document monitor.
     */
    @Override
    public PageDescriptor getLayoutInfo() {
        Logger.get().assertTrue(isUsable());
        synchronized (Document.this) {
            DownloadServiceApi task = pendingTasks.getLast();
            assert null != task;
            return task.getOptions();
        }
    }

    @Override
    public LayoutInfo getViewport() {
        return currentSettings();
    }

    /**
     * The page map is an EmptyChapters with no pages; null before the book is ready.
     */
    @Override
    public PageMap getMetrics() {
        Logger.get().assertTrue(isUsable());
        if (!isReadyToRender()) return null;
        return currentBook.getPageMap();
    }

    @Override
    public Anchor getDocumentRoot() {
        return startPosition();
    }

    /**
     * Links to the last fixed page: with 40 pages the chapter slot is 39; before the book is ready
     * getPageIndex is 0 and the slot becomes -1.
     */
    @Override
    public PageLink getStart() {
        Logger.get().assertTrue(isUsable());
        return linkAt(newPosition(getPageIndex() - 1, 0L, 0L));
    }

    @Override
    public Range getRange() {
        Logger.get().assertTrue(isUsable());
        return new TextRange();
    }

    /**
     * Queues a terminating task that makes the loader thread stop.
     */
    @Override
    protected void onShutdown() {
        synchronized (Document.this) {
            LoadTask task = new LoadTask(Document.this,
                    lastTask().getSource(), new CacheKey(), workSignal);
            task.closing = true;
            pendingTasks.add(task);
        }

        workSignal.release();
    }
}
}
