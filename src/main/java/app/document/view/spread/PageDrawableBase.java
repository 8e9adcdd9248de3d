package app.document.view.spread;

import com.duokan.kernel.DkFlowPosition;
import com.duokan.kernel.epublib.DkeAudioText;
import com.duokan.kernel.epublib.DkeBook;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import app.document.view.layout.page.DocumentItem;
import app.pdf.core.layout.page.DrawMode;
import app.pdf.core.layout.page.ScrollDirection;
import app.pdf.layout.page.Anchor;
import app.pdf.layout.page.BookContext;
import app.pdf.layout.page.DocumentInputStream;
import app.pdf.layout.page.DocumentModel;
import app.pdf.layout.page.LayoutInfo;
import app.pdf.layout.page.OutlineTree;
import app.pdf.layout.page.PageCallback;
import app.pdf.layout.page.PageDescriptor;
import app.pdf.layout.page.PageHandle;
import app.pdf.layout.page.PageLink;
import app.pdf.layout.page.PageMap;
import app.pdf.layout.page.PageMarker;
import app.pdf.layout.page.PageSpan;
import app.pdf.layout.page.PageStateListener;
import app.pdf.layout.page.PageTileCache;
import app.pdf.layout.page.PdfContainer;
import app.pdf.layout.page.PdfElement;
import app.pdf.layout.page.Position;
import app.pdf.layout.page.Range;
import app.pdf.layout.page.TextSelection;
import app.pdf.layout.page.ViewState;
import app.reader.common.util.UiThread;
import app.reader.core.thread.ThreadPool;

/**
 * The EPUB document: opens a book through {@link MarketUrls#openBook} with the engine's callback
 * ({@link BookCallback}), lays it out on a layout thread of its own ({@link RenderSession} on
 * {@link Engine}): first every chapter, which gives the book's page count, then the spans that
 * pages ask for, in order. Pages are {@link FlowPageView}s; the document searches the book
 * ({@link TextSearchTask}), gives its audio texts ({@link AudioSegment}) and tells its state
 * listeners once the book is open (onStart), each time it is laid out ({@link ListenersNotifier})
 * or when it fails (DRM error 2: no certificate). As the reader's document its pages are
 * {@link AnchorRange}s: a page index counts from the first chapter's first page; a new page layout
 * (setLayout) lays the book out again in a new {@link RenderSession}.
 */
public class PageDrawableBase extends EpubDocument implements PageCallback {
    /** What the document asks of the reader. */
    public interface Listener {
        /** The layer drawn for a resource of the book (an image), in its night form or not; null for none. */
        LayoutNode getLayout(ResourceInfo resource, boolean isNight);

        /** The certificates that open the book (a DRM book); null when there are none. */
        byte[][] getCerts(String nonce);
    }

    /** Hears searches of the book. */
    public interface SearchListener {
        /**
         * Called on the main thread, and only for searches that were not cancelled.
         */
        void onSearchCompleted(PageDrawableBase document, AbstractRunnableTask task);
    }

    final Listener listener;
    /**
     * This aliases the inherited listeners collection, so both names reach the same listeners.
     */
    final Collection<PageStateListener> stateListeners = listeners;
    /**
     * Holds layout sessions that have not finished, guarded by this object's lock. A session joins
     * before its thread starts and leaves when the thread ends.
     */
    final LinkedList<ViewState> taskQueue = new LinkedList<>();
    /**
     * Kept per thread, so marks gathered on one thread are not seen by another.
     */
    final ThreadLocal<Set<LayoutNode>> threadHighlights = new ThreadLocal<>();
    final ThreadLocal<Set<LayoutNode>> threadBookmarks = new ThreadLocal<>();
    BookModel currentBook = null;
    private RenderSession session = null;
    private Thread layoutThread = null;
    private SearchListener searchListener = null;
    /**
     * Volatile so that a code written on one thread is seen by getErrorCode and by the posted
     * listeners on another.
     */
    private volatile int errorCode = 0;
    private FileEntry style = new FileEntry();

    public PageDrawableBase(Listener listener) {
        this.listener = listener;
    }

    public void addStateListener(PageStateListener stateListener) {
        stateListeners.add(stateListener);
    }

    public void removeStateListener(PageStateListener stateListener) {
        stateListeners.remove(stateListener);
    }

    public void setSearchListener(SearchListener searchListener) {
        this.searchListener = searchListener;
    }

    /**
     * Opens the book at a uri and starts laying it out under the given options; the state
     * listeners hear (on the main thread) once every chapter is laid out.
     */
    public void open(String uri, DefaultPageFlow flow, PositionIndexMap options) {
        // The flow carries the uri from here on, and setSource reads it back from the flow.
        flow.uri = uri;
        final DocumentInfo info = MarketUrls.openBook(uri, flow, new BookCallback(this));
        // The file comes from the uri's path alone.
        currentBook = new OpenBook(info, new File(android.net.Uri.parse(uri).getPath()), flow);
        startLayout(options, true);
    }

    /**
     * Lays the open book out under the options on a layout thread of its own, in place of the
     * layout before (which stops); the first tells the listeners that the book is open.
     */
    private void startLayout(PositionIndexMap options, final boolean first) {
        final RenderSession engine = new RenderSession(this, (DefaultPageFlow) currentBook.getContext(), options, new Semaphore(0));
        engine.reader = currentBook;
        // The session is queued before its thread starts, so isSearching counts it at once.
        synchronized (this) {
            taskQueue.add(engine);
            engine.queued = true;
        }
        // The new session is swapped in first and the old one stopped afterwards, so pages made
        // from now on belong to the new session.
        final RenderSession old = session;
        session = engine;
        // This reference belongs to the layout thread and is released in its finally block, so the
        // book cannot close while the thread still reads it.
        currentBook.retain();
        // The old thread sees active as false and is woken in case it is waiting for a request, so
        // it leaves its loop.
        if (old != null) {
            old.active = false;
            old.wake();
        }
        layoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // onLoaded runs on the layout thread before layout begins, and only for the
                    // first layout of an opened book.
                    if (first) {
                        onLoaded();
                    }
                    layout(engine);
                } finally {
                    currentBook.release();
                }
            }
        }, "epub-layout");
        // A daemon thread, so a layout still running does not keep the process alive.
        layoutThread.setDaemon(true);
        layoutThread.start();
    }

    /** The engine of the current layout, null before {@link #open}. */
    public Engine getEngine() {
        return session;
    }

    @Override
    public long getChapterPageCount(long chapterIndex) {
        return session == null ? 0L : session.getChapterPageCount(chapterIndex);
    }

    /** The book's page count: -1 until every chapter is laid out. */
    public long getPageCount() {
        return session == null ? -1L : session.getValue();
    }

    /** The error that the book met (2: a DRM book without its certificates), 0 for none. */
    public int getErrorCode() {
        return errorCode;
    }

    /** A page of the book that shows a span; it is laid out on the layout thread. */
    public FlowPageView createPage(AnchorRange span, FileEntry style, PageTileCache renderPool, PageCallback callback) {
        return new FlowPageView(session, span, style, renderPool, callback);
    }

    /**
     * The spread (two pages side by side) that starts at a span, once the layout thread has found
     * its pages (null when that takes longer than the timeout); the callback hears once both pages
     * are open.
     */
    public SpreadDrawable createSpread(AnchorRange start, FileEntry style, PageTileCache renderPool, PageCallback callback, long timeoutMs) {
        // Offset 0 means the spread starts exactly at the given span.
        final DualPageFuture span = new DualPageFuture(session, start, 0L);
        // No callbacks are needed because the wait is done by isAt below.
        session.request(span, new ChapterListener() {
            @Override
            public void onStart(RenderState state) {
            }

            @Override
            public void onUpdate(RenderState state) {
            }

            @Override
            public void onStop(RenderState state) {
            }
        });
        // Null when the pages were not found within timeoutMs.
        return span.isAt(timeoutMs) ? new SpreadDrawable(session, span, style, renderPool, callback) : null;
    }

    /** Waits until the layout thread starts on a span; false when the time ran out first. */
    public boolean awaitLayout(AnchorRange span, long timeoutMs) {
        // One count, so the first start of the span ends the wait.
        final CountDownLatch latch = new CountDownLatch(1);
        session.createState(span, new LatchCallback(this, latch));
        try {
            return latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // An interrupt is treated as a timeout.
            return false;
        }
    }

    /** Searches the book from a position on for up to limit matches; the search listener hears the results. */
    public AbstractRunnableTask search(Anchor from, String text, int limit) {
        // A reference for the task is taken before it is queued, so closing the document during
        // the search cannot close the book under it.
        currentBook.retain();
        final TextSearchTask task = new TextSearchTask(this, text, limit, from, currentBook, text);
        ThreadPool.execute(task, "epub-search");
        return task;
    }

    /** The parts of a chapter that are read aloud by a media file of the book. */
    public List<PageMarker> getAudioSegments(long chapterIndex) {
        final List<PageMarker> segments = new ArrayList<>();
        for (DkeAudioText text : currentBook.getBook().getAudioTexts(chapterIndex)) {
            segments.add(new AudioSegment(this, text));
        }
        return segments;
    }

    /** The comic frames of the book, each shown as a page of its own (comics read frame by frame). */
    public List<ComicsFramePage> getComicsFramePages() {
        final DkeBook book = currentBook.getBook();
        final List<ComicsFramePage> pages = new ArrayList<>();
        // One page per frame across the whole book, not just one chapter.
        for (int i = 0; i < book.getComicsFrameCount(); i++) {
            pages.add(new ComicsFramePage(book, i));
        }
        return pages;
    }

    /** The frames of a chapter: a frame's image is the chapter's first atom (the frame pages' start). */
    @Override
    public List<app.reader.core.document.layout.Annotation> getComicsFrames(long chapterIndex) {
        final List<app.reader.core.document.layout.Annotation> frames = new ArrayList<>();
        for (ComicsFramePage page : getComicsFramePages()) {
            final FlowPosition start = page.startPosition();
            if (start.getChapterIndex() == chapterIndex) {
                frames.add(new app.reader.core.document.layout.Annotation(new SelectionRange(start,
                        new FlowPosition(chapterIndex, 0, 1))));
            }
        }
        return frames;
    }

    /** Stops the layout and closes the book once its last user let it go (the document closed). */
    @Override
    protected void onShutdown() {
        // The layout thread sees active as false, wakes up and leaves its loop.
        if (session != null) {
            session.active = false;
            session.wake();
        }
        // This releases the reference that open made (users starts at 1); the book closes only
        // after the layout thread and any searches let go too.
        if (currentBook != null) {
            currentBook.release();
        }
    }

    void reportError(int code) {
        // The code is set before posting, so listeners that call getErrorCode in onError see it.
        errorCode = code;
        // Listeners always hear on the main thread, whichever thread reported the error.
        UiThread.post(new Runnable() {
            @Override
            public void run() {
                for (PageStateListener stateListener : stateListeners) {
                    stateListener.onError(PageDrawableBase.this);
                }
            }
        });
    }

    void onSearchCompleted(final AbstractRunnableTask task) {
        // the matches as a search's pages, for the listeners of the document (findEntry)
        final TextSelection[] pages = new TextSelection[task.results.length];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = new TextSelection();
            pages[i].range = task.results[i].range;
            pages[i].label = task.results[i].snippetText;
            pages[i].start = task.results[i].matchStart;
            pages[i].end = task.results[i].matchEnd;
        }
        // The pages are set before notifyEntry passes the task to the listeners.
        task.pages = pages;
        notifyEntry(task);
        // Read once, so a listener set or cleared after this point does not change who hears this
        // search.
        final SearchListener searchListener = this.searchListener;
        // A cancelled search still gets its pages and notifyEntry, but the search listener is not
        // told.
        if (searchListener != null && !task.cancelled) {
            UiThread.post(new Runnable() {
                @Override
                public void run() {
                    searchListener.onSearchCompleted(PageDrawableBase.this, task);
                }
            });
        }
    }

    void clearThreadMarks() {
        // remove rather than clearing the sets, so the thread holds no set afterwards.
        threadHighlights.remove();
        threadBookmarks.remove();
    }

    List<LayoutNode> getThreadHighlights() {
        final Set<LayoutNode> marks = threadHighlights.get();
        // Returns a copy the caller may change; the list is empty when this thread gathered no
        // marks.
        return marks == null ? new ArrayList<LayoutNode>() : new ArrayList<>(marks);
    }

    List<LayoutNode> getThreadBookmarks() {
        final Set<LayoutNode> marks = threadBookmarks.get();
        return marks == null ? new ArrayList<LayoutNode>() : new ArrayList<>(marks);
    }

    /** The layout thread: every chapter first, then the spans that pages ask for, until closed or laid out anew. */
    private void layout(RenderSession engine) {
        engine.setRunningThread(Thread.currentThread());
        final DkeBook book = currentBook.getBook();
        // A negative chapter count from the book is treated as none.
        final int chapterCount = (int) Math.max(0L, book.getChapterCount());
        // Chapters not reached before a stop stay null.
        final long[][] chunks = new long[chapterCount][];
        long pageCount = 0;
        // Stops early when the document closes or a newer layout replaces this one.
        for (int i = 0; i < chapterCount && !closed && engine.active; i++) {
            // The cast assumes fewer than 2^31 pages per chapter under this session's layout.
            chunks[i] = new long[(int) book.getPageCountOfChapter(i, MarketUrls.buildParserOption(engine.getLayout(), i))];
            for (int page = 0; page < chunks[i].length; page++) {
                final DkFlowPosition begin = new DkFlowPosition();
                MarketUrls.fillPagePositions(book, i, page, begin, new DkFlowPosition());
                // Each page start is packed into one long: the paragraph index shifted 32 bits up,
                // the atom index in the low bits.
                chunks[i][page] = (begin.mParaIndex << 32) | begin.mAtomIndex;
            }
            // For example, chapters of 4, 0 and 6 pages give 10, and page indexes count across all
            // of them.
            pageCount += chunks[i].length;
        }
        // Published even after an early stop; chapters that were not reached are null.
        engine.chunks = chunks;
        // The count and the listeners follow only a complete pass; otherwise getPageCount stays
        // -1.
        if (!closed && engine.active) {
            engine.setValue(pageCount);
            // An extra reference for the posted notifier, which runs later on the main thread.
            currentBook.retain();
            UiThread.post(new ListenersNotifier(this, currentBook));
        }
        while (!closed && engine.active) {
            try {
                // An interrupt here ends the layout thread.
                engine.awaitRequest();
            } catch (InterruptedException e) {
                break;
            }
            RequestHolder request;
            // Drains every waiting request before waiting again, checking for a stop between
            // spans.
            while (!closed && engine.active && (request = engine.pollRequest()) != null) {
                layoutSpan(engine, request);
            }
        }
        // Clean-up order: the thread is cleared, done is set, then the session leaves the queue so
        // isSearching no longer counts it.
        engine.setRunningThread(null);
        engine.done = true;
        synchronized (this) {
            taskQueue.remove(engine);
        }
    }

    /** Finds the page that a span starts at (its chapter's page plus the span's offset) and tells its listener. */
    private void layoutSpan(Engine engine, RequestHolder request) {
        final AnchorRange range = request.range;
        final DkeBook book = currentBook.getBook();
        // A span names its chapter by id, or by index when the id is empty.
        long chapter = range.chapterId.isEmpty() ? range.chapterIndex : book.getChapterIndex(range.chapterId);
        // A negative offset is taken as 0.
        long page = Math.max(0L, range.offset);
        // Carries the offset over chapter ends. With chapters of 10 and 8 pages, chapter 0 offset
        // 13 becomes chapter 1 page 3. Chapters of 0 pages are passed over.
        while (chapter >= 0 && chapter < engine.chunks.length && page >= engine.getChapterPageCount(chapter)) {
            page -= engine.getChapterPageCount(chapter);
            chapter++;
        }
        final RenderState state = request.state;
        if (chapter >= 0 && chapter < engine.chunks.length) {
            final DkFlowPosition begin = new DkFlowPosition();
            final DkFlowPosition end = new DkFlowPosition();
            MarketUrls.fillPagePositions(book, chapter, page, begin, end);
            // startPos holds the chapter and endPos the page within it.
            state.startPos = chapter;
            state.endPos = page;
            resolve(range, new FlowPosition(begin.mChapterIndex, begin.mParaIndex, begin.mAtomIndex),
                    new FlowPosition(end.mChapterIndex, end.mParaIndex, end.mAtomIndex));
        } else {
            // past the book's pages (an empty book has none): the span is empty
            resolve(range, new FlowPosition(0, 0, 0), new FlowPosition(0, 0, 0));
        }
        // Set on both paths, so an empty span also counts as started.
        state.started = true;
        // The listener may be null, because containsItem asks for a layout without one.
        if (request.listener != null) {
            request.listener.onStart(state);
        }
    }

    private static void resolve(AnchorRange range, FlowPosition start, FlowPosition end) {
        // A range is set only while its isNotEnd is false, so a span laid out once keeps its first
        // positions.
        if (!range.isNotEnd()) {
            range.setRange(start, end);
        }
    }

    @Override
    public PageSpan createLocation(FlowPosition position) {
        return new AnchorRange(session, position.getChapterIndex(), position.getParaIndex(), position.getAtomIndex(), 0);
    }

    @Override
    public PageSpan createPortionLocation(long chapterIndex, String portionId) {
        return new AnchorRange(session, chapterIndex, portionId, 0);
    }

    @Override
    public boolean containsItem(DocumentItem item) {
        // Only spans of the current session count; spans from an older layout are refused.
        return item instanceof AnchorRange && ((AnchorRange) item).getOwner() == session && ((AnchorRange) item).isNotEnd();
    }

    // ---- the reader's document ----

    /** Opens the book of the source (a {@link DefaultPageFlow}) under the current layout, once. */
    @Override
    public void setSource(BookContext source) {
        // Only the first source opens a book; later calls, or a source of another type, do
        // nothing.
        if (session == null && source instanceof DefaultPageFlow) {
            // session is null here, so this always uses a fresh PositionIndexMap.
            open(((DefaultPageFlow) source).uri, (DefaultPageFlow) source, (PositionIndexMap) getLayoutInfo());
        }
    }

    /** A page layout other than the current one lays the book out anew under it. */
    @Override
    public void setLayout(PageDescriptor layout) {
        // The same layout again, or a closed document, keeps the running layout.
        if (session != null && !closed && !session.getLayout().equals(layout)) {
            startLayout(new PositionIndexMap((PositionIndexMap) layout), false);
        }
    }

    @Override
    public PageDescriptor getLayoutInfo() {
        return session == null ? new PositionIndexMap() : session.getLayout();
    }

    @Override
    public void setViewport(LayoutInfo state) {
        style = (FileEntry) state;
    }

    @Override
    public LayoutInfo getViewport() {
        return style;
    }

    /** The page that a page span shows (drawn in the look given, or the document's); null for a span it does not hold. */
    @Override
    public PageHandle createPageDrawable(PageLink item, LayoutInfo state) {
        if (!(item instanceof AnchorRange) || !containsItem(item)) {
            return null;
        }
        // A null state draws in the document's own style.
        return createPage((AnchorRange) item, state == null ? style : (FileEntry) state, pageCache, this);
    }

    @Override
    public void onOpen(DocumentModel document, PageHandle page) {
        notifyPageChanged(page);
    }

    @Override
    public void onClose(DocumentModel document, PageHandle page) {
        notifyPageInvalid(page);
    }

    /** The page at an index of the book's pages (counted from the first chapter's first page). */
    @Override
    public PageLink pageAt(long index) {
        // A page counted from the start of the book: chapter 0, paragraph 0, atom 0, plus index
        // pages.
        return new AnchorRange(session, 0, 0, 0, index);
    }

    @Override
    public PageLink linkAt(Anchor position) {
        return createLocation((FlowPosition) position);
    }

    /**
     * Whether the document holds the position: a position of the book, or a page span of a layout
     * that still runs (one not yet laid out is asked of the layout thread).
     */
    @Override
    public boolean containsItem(Position position) {
        if (!(position instanceof AnchorRange)) {
            return position instanceof FlowPosition;
        }
        final AnchorRange range = (AnchorRange) position;
        if (range.isNotEnd()) {
            return true;
        }
        // Spans of a stopped layout are not held.
        if (!range.getOwner().active) {
            return false;
        }
        // Asks the layout thread for this span with no listener; the answer comes later, so true
        // is returned now.
        range.getOwner().createState(range, null);
        return true;
    }

    /** The page that many pages from a page (0: that page in the current layout); null past either end of the book. */
    @Override
    public PageLink shiftItem(PageLink item, int offset) {
        if (!(item instanceof AnchorRange) || !containsItem(item)) {
            return null;
        }
        // Once the count is known, pages are found by index. For example, index 5 with offset -6
        // gives null, and with 100 pages, 99 plus 1 gives null.
        if (item.isNotEnd() && getLastOffset() >= 0) {
            final long index = getStartOffset(item.getStart()) + offset;
            return index < 0 || index >= getLastOffset() ? null : pageAt(index);
        }
        // Before the count is known, the shift is left to the layout thread and counted from the
        // span.
        return new AnchorRange(session, (AnchorRange) item, offset);
    }

    @Override
    public PageLink getNextSibling(PageLink item) {
        return shiftItem(item, 1);
    }

    @Override
    public PageLink getParent(PageLink item) {
        return shiftItem(item, -1);
    }

    @Override
    public PageLink getPrevious(PageLink item) {
        // Offset 0 finds the same page anew in the current layout.
        return shiftItem(item, 0);
    }

    /** No spread is a link of the document: {@link #createSpread} makes them. */
    @Override
    public PageLink getNext(PageLink item) {
        return null;
    }

    /** The book's last page; null while it has none (or is not laid out). */
    @Override
    public PageLink getStart() {
        // The last page is count - 1, so 100 pages give page 99.
        return getPageIndex() > 0 ? pageAt(getPageIndex() - 1) : null;
    }

    /** The index of the page that holds a position; -1 for none (or before the book is laid out). */
    @Override
    public long getStartOffset(Anchor position) {
        final FlowPosition at = (FlowPosition) position;
        return session == null ? -1L : session.pageIndexOf(at.getChapterIndex(), at.getParaIndex(), at.getAtomIndex());
    }

    @Override
    public long getLength(PageLink item) {
        // -1 for a span that is not laid out yet.
        return item.isNotEnd() ? getStartOffset(item.getStart()) : -1L;
    }

    /** The book's page count: -1 until every chapter is laid out. */
    @Override
    public long getLastOffset() {
        return getPageCount();
    }

    @Override
    public int getPageIndex() {
        // -1 (not laid out) becomes 0 pages.
        return (int) Math.max(0L, getPageCount());
    }

    /** Whether a page is the book's first. */
    @Override
    public boolean isAnchor(PageLink item) {
        return item.isNotEnd() && getLength(item) == 0;
    }

    /** Whether a page is the book's last. */
    @Override
    public boolean isVisible(PageLink item) {
        // An empty or not yet counted book has no last page.
        return item.isNotEnd() && getLastOffset() > 0 && getLength(item) == getLastOffset() - 1;
    }

    /** How much of the book is laid out, in percent. */
    @Override
    public float getScale() {
        // All or nothing: 0 until the count is known, then 100.
        return getPageCount() < 0 ? 0f : 100f;
    }

    @Override
    public boolean isFinished() {
        return getPageCount() >= 0;
    }

    /** Whether a new layout waits behind the one that runs. */
    @Override
    public synchronized boolean isSearching() {
        return taskQueue.size() > 1;
    }

    @Override
    public Anchor getDocumentRoot() {
        return createPosition(0, 0, 0);
    }

    @Override
    public Range getRange() {
        return new SelectionRange();
    }

    @Override
    public Range rangeOf(PdfContainer start, PdfContainer end) {
        return new SelectionRange((FlowPosition) start, (FlowPosition) end);
    }

    @Override
    public Position normalize(Position position) {
        return position;
    }

    /** A search from a position (the book's start for none); the listeners hear its matches as its pages. */
    @Override
    public PdfElement findEntry(Anchor start, String text, int limit) {
        // With no book open, an empty search for the text comes back at once.
        return currentBook == null ? new PdfElement(text) : search(start == null ? getDocumentRoot() : start, text, limit);
    }

    /** The search on from the last match of a search before. */
    @Override
    public PdfElement shiftEntry(PdfElement entry, int limit) {
        // A search that found nothing cannot continue, so an empty one is returned.
        if (currentBook == null || entry.pages.length < 1) {
            return new PdfElement(entry.name);
        }
        // Continues from the end of the last match, so that match is not found again.
        return search(entry.pages[entry.pages.length - 1].range.getEnd(), entry.name, limit);
    }

    @Override
    public OutlineTree getHistory() {
        return currentBook == null ? null : currentBook.getOutline();
    }

    @Override
    public PageMap getMetrics() {
        return currentBook == null ? null : currentBook.getPageMap();
    }

    @Override
    public DrawMode getDrawMode() {
        return DrawMode.NONE;
    }

    @Override
    public ScrollDirection getScrollDirection() {
        return ScrollDirection.TOP_TO_BOTTOM;
    }

    @Override
    public Bitmap renderTile(String pageName, Rect position, int gen, int startRow) {
        return null;
    }

    @Override
    public DocumentInputStream openStream(String keyword) {
        return null;
    }

    @Override
    public long getEnd(PageLink item) {
        return -1L;
    }

    @Override
    public long getSize(Anchor position) {
        return -1L;
    }

    @Override
    public int getPageHeight2(int pageIndex) {
        return -1;
    }

    @Override
    public int getPageWidth2(int pageIndex) {
        return -1;
    }

    /** The opened book, shared by the layout and the searches; the last release closes it. */
    private final class OpenBook extends BookModel {
        private final DocumentInfo info;
        private final File file;
        private final BookContext context;
        /**
         * Starts at 1 for the reference that open holds.
         */
        private int users = 1;

        OpenBook(DocumentInfo info, File file, BookContext context) {
            this.info = info;
            this.file = file;
            this.context = context;
        }

        @Override
        public DkeBook getBook() {
            return info.book;
        }

        @Override
        public app.core.domain.document.view.ChapterItem[] getEntries(long chapterIndex) {
            final int count = (int) session.getChapterPageCount(chapterIndex);
            final app.core.domain.document.view.ChapterItem[] entries = new app.core.domain.document.view.ChapterItem[count];
            for (int i = 0; i < count; i++) {
                entries[i] = new app.core.domain.document.view.ChapterItem(chapterIndex, i);
            }
            return entries;
        }

        @Override
        public long getCount() {
            // A book that failed to open has 0 chapters.
            return info.book == null ? 0 : info.book.getChapterCount();
        }

        @Override
        public File getFile() {
            return file;
        }

        @Override
        public long getSize() {
            return file.length();
        }

        @Override
        public BookContext getContext() {
            return context;
        }

        @Override
        public OutlineTree getOutline() {
            return null;
        }

        @Override
        public PageMap getPageMap() {
            return null;
        }

        @Override
        public synchronized void retain() {
            users++;
        }

        @Override
        public synchronized void release() {
            // Only the release that reaches 0 closes the book, so it is never closed twice.
            if (--users == 0) {
                MarketUrls.closeBook(info);
            }
        }
    }
}
