package app.document.view.spread;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;

import app.pdf.layout.page.BookContext;
import app.pdf.layout.page.ViewState;

/**
 * One typesetting of an EPUB book under one set of layout options; the flow positions that it
 * resolved keep a weak link to it. Pages ask for the layout of their span with createState; the
 * layout thread takes the requests in order and tells each listener when it starts and ends. The
 * value of the state is the book's page count, -1 until every chapter has been laid out.
 */
public abstract class Engine extends ViewState {
    /**
     * The pages of each chapter, one row a chapter (null until the chapter is laid out): each
     * page's start, its paragraph in the high half and its atom in the low half.
     */
    public long[][] chunks = new long[0][];
    /** Whether the document has queued this engine's layout thread; whether that thread is done. */
    public volatile boolean queued = false;
    public volatile boolean done = false;

    /**
     * Pages add requests from their threads while the layout thread polls them, so every access
     * locks the list.
     */
    private final LinkedList<RequestHolder> requests = new LinkedList<>();
    private final HashMap<Long, List<LayoutNode>> chapterFrontLinks = new HashMap<>();
    private final HashMap<Long, List<LayoutNode>> chapterBackLinks = new HashMap<>();

    protected Engine(BookContext source, PositionIndexMap layout, Semaphore permits) {
        super(source, layout, permits);
        this.active = true;
    }

    public PositionIndexMap getLayout() {
        return (PositionIndexMap) layout;
    }

    public abstract BookModel getBookModel();

    /** The layer drawn for an image of the book, in its night form or not; null for none. */
    public abstract LayoutNode findLayout(String path, boolean isNight);

    /** Whether the calling thread holds an engine that comes before this one, so waiting on it would never end. */
    public abstract boolean isBlocked();

    /** Forgets the layers that the calling thread's last render drew. */
    public abstract void clearMarks();

    /** The layers drawn in front of the text by the calling thread's last render. */
    public abstract List<LayoutNode> getHighlights();

    /** The layers drawn behind the text by the calling thread's last render. */
    public abstract List<LayoutNode> getBookmarks();

    @Override
    public boolean isReady() {
        return isBlocked();
    }

    /** Queues the layout of a span; the listener hears of its start and end. */
    public RenderState createState(AnchorRange range, StateListener listener) {
        final RequestHolder request = new RequestHolder(range, listener);
        synchronized (requests) {
            requests.add(request);
        }
        // One permit per request, so the layout thread's acquire returns once for each request. A
        // wake() adds a permit with no request, so pollRequest may then give null.
        permits.release();
        return request.state;
    }

    /** The layout thread waits here for a request (or a wake-up). */
    protected void awaitRequest() throws InterruptedException {
        permits.acquire();
    }

    /** Wakes the layout thread (to find the engine closed). */
    protected void wake() {
        permits.release();
    }

    /** The next request for the layout thread, or null when none waits. */
    protected RequestHolder pollRequest() {
        synchronized (requests) {
            return requests.poll();
        }
    }

    /**
     * Queues the layout of a two-page span: once the layout thread has found its first page, the
     * span gets its pages and the listener hears it; it hears the end when the request is dropped.
     */
    public RenderState request(final DualPageFuture future, final ChapterListener listener) {
        return createState(future.getWhole(), new StateListener() {
            @Override
            public void onStart(final RenderState state) {
                // The span takes the whole range as its result before the other half is queued.
                future.setResult(future.getWhole());
                // the half that the span's page is not is laid out next; then the span is whole
                final AnchorRange other = future.getFirst().isNotEnd() ? future.getSecond() : future.getFirst();
                createState(other, new StateListener() {
                    @Override
                    public void onStart(RenderState otherState) {
                        // The caller hears the start only when the other half's layout begins, so
                        // both halves are placed by then.
                        listener.onStart(state);
                    }

                    @Override
                    public void onEnd(RenderState otherState) {
                    }
                });
            }

            @Override
            public void onEnd(RenderState state) {
                // The caller hears the stop when the whole span's request ends.
                listener.onStop(state);
            }
        });
    }

    /** The index in the book of the page that holds a position; -1 while the page count is not known or for no page. */
    public long pageIndexOf(long chapterIndex, long paraIndex, long atomIndex) {
        // This gives -1 until the page count is known; a chapter index out of range, or a chapter
        // not laid out, also gives -1.
        if (getValue() < 0 || chapterIndex < 0 || chapterIndex >= chunks.length || chunks[(int) chapterIndex] == null) {
            return -1;
        }
        long index = 0;
        // The page counts of the chapters before this one are summed.
        for (int i = 0; i < chapterIndex; i++) {
            index += getChapterPageCount(i);
        }
        // Same packing as the page starts in chunks: paragraph 3, atom 7 gives (3 << 32) | 7. The
        // atom index must fit in 32 bits and not be negative, or it overwrites the paragraph bits.
        final long key = (paraIndex << 32) | atomIndex;
        final long[] pages = chunks[(int) chapterIndex];
        int page = -1;
        // This finds the last page whose start is at or before the key, with the page starts in
        // ascending order. For starts [0, 5<<32, 9<<32] and key 6<<32, the page is 1.
        while (page + 1 < pages.length && pages[page + 1] <= key) {
            page++;
        }
        // A position before the chapter's first page start has no page.
        return page < 0 ? -1 : index + page;
    }

    public long getChapterPageCount(long chapterIndex) {
        if (chapterIndex < 0 || chapterIndex >= chunks.length || chunks[(int) chapterIndex] == null) {
            return 0;
        }
        return chunks[(int) chapterIndex].length;
    }

    /** Records the layers that a chapter draws on each of its pages, in front of and behind the text. */
    protected void setChapterLinks(long chapterIndex, List<LayoutNode> front, List<LayoutNode> back) {
        // The front map's lock guards both maps, so a reader never sees one chapter's front layers
        // without its back ones.
        synchronized (chapterFrontLinks) {
            chapterFrontLinks.put(chapterIndex, front);
            chapterBackLinks.put(chapterIndex, back);
        }
    }

    public List<LayoutNode> getChapterFrontLinks(long chapterIndex) {
        synchronized (chapterFrontLinks) {
            final List<LayoutNode> links = chapterFrontLinks.get(chapterIndex);
            // A chapter not recorded yet gives an empty list, never null.
            return links == null ? Collections.<LayoutNode>emptyList() : links;
        }
    }

    public List<LayoutNode> getChapterBackLinks(long chapterIndex) {
        // This is the same lock as the writer, although the lookup is in the back map.
        synchronized (chapterFrontLinks) {
            final List<LayoutNode> links = chapterBackLinks.get(chapterIndex);
            return links == null ? Collections.<LayoutNode>emptyList() : links;
        }
    }
}
