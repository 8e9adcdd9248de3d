/*
 * Combines two single-page views into one drawable that callers treat as a single page spread. The
 * constructor asks the engine to render the paired page future. When the engine's onStart callback
 * fires, it builds two FlowPageView children, sets the ready flag, releases any thread waiting on
 * the latch, and posts a main-thread task. That task either attaches the invalidation callback or,
 * if the spread was released in the meantime, releases the new pages. Index queries compare
 * against a count taken from the first page and subtract that count before asking the second page,
 * while point queries test which half of the bounds holds the point and convert it to page-local
 * coordinates.
 */
package app.document.view.spread;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.pdf.layout.page.BitmapPageItem;
import app.pdf.layout.page.CharBox;
import app.pdf.layout.page.PageCallback;
import app.pdf.layout.page.DocumentModel;
import app.pdf.layout.page.ExtendedPageItem;
import app.pdf.layout.page.LayoutInfo;
import app.pdf.layout.page.PageNode;
import app.pdf.layout.page.PageDescriptor;
import app.pdf.layout.page.PageHandle;
import app.pdf.layout.page.DocumentSource;
import app.pdf.layout.page.PageItem;
import app.pdf.layout.page.RenderedItem;
import app.pdf.layout.page.PageNavigator;
import app.pdf.layout.page.PageSpan;
import app.pdf.layout.page.PageTileCache;
import app.pdf.layout.page.PdfContainer;
import app.pdf.layout.page.RendererProvider;
import app.pdf.layout.page.Range;
import app.reader.core.log.Logger;
import app.reader.core.thread.ThreadPool;
import app.reader.common.util.UiThread;

/**
 * Most queries start by passing getThread() to the logger's checkThread and then guard on
 * isStart(), isRendered() or the possibly blocking isReady(), because both child pages stay null
 * until the engine reports the start of rendering.
 */
public class SpreadDrawable extends PageSource implements PageNavigator {

    /**
     * Relays invalidations from either child page to invalidateSelf, so a redraw of one page
     * repaints the whole spread; scheduling requests are ignored. It is attached to the pages only
     * on the main thread, after they exist.
     */
    private final Drawable.Callback callback;
    /**
     * Wrapper built by the constructor around the caller's future. It supplies the first and
     * second page futures to the child views and the endpoints returned by getRange.
     */
    private final DualPageFuture future;
    private final PageTileCache tileCache;
    private final Engine engine;

    /**
     * Shared viewport settings. onStart copies it once per page with different display flags,
     * setViewport replaces it, and its drawable is the placeholder painted in any half whose page
     * is not rendered yet.
     */
    private FileEntry nodeCopy = null;
    /**
     * Render state returned by engine.request. Its dirty flag marks the spread as released: it
     * ends the wait loops, makes isBlank true and isRendered false, and turns the posted onStart
     * task into a release of the pages.
     */
    private RenderState loadState = null;
    private final PageCallback listener;

    private boolean initialized = false;
    /**
     * Pages in logical order: firstPage owns the lower part of every index space and secondPage
     * the part after it. With writing mode 1, firstPage is drawn in the right half.
     */
    private FlowPageView firstPage = null;
    private FlowPageView secondPage = null;

    // page laid out in the left half of the bounds
    private FlowPageView firstAltPage = null;
    // page laid out in the right half of the bounds
    private FlowPageView secondAltPage = null;

    /**
     * Halves of the current bounds, recomputed on each onBoundsChange. They stay empty until
     * bounds are first set, so every point test fails before that.
     */
    private Rect leftBounds = new Rect();
    private Rect rightBounds = new Rect();
    /**
     * Set once in onStart after both pages are assigned; isStart returns it, and the worker-thread
     * wait loops poll it.
     */
    private boolean ready = false;
    private boolean closed = false;
    /**
     * Created lazily by the first waiter, in awaitReady or animate, under the object lock, and
     * counted down in onStart under the same lock. If onStart runs before any waiter creates it,
     * later waiters find ready already true and never wait on it.
     */
    private CountDownLatch readyLatch = null;

    /**
     * Routes a spread-wide row index by the first page's height and shifts the result into spread
     * coordinates. Example: first page height 30, position 32 asks the second page for row 2, then
     * offsets it by the second page's half. The result is a copy, so shifting it leaves the page's
     * own Rect unchanged.
     */
    @Override
    public Rect getRowBounds(int position) {
        Logger.getInstance().checkThread(getThread());

        if (!isReady()) return new Rect();

        if (position < firstPage.getHeight()) {
            final Rect bounds = new Rect(firstPage.getRowBounds(position));
            offsetByFirst(bounds);
            return bounds;
        }

        final Rect bounds = new Rect(secondPage.getRowBounds(position - firstPage.getHeight()));

        offsetBySecond(bounds);

        return bounds;
    }

    /**
     * Same routing with firstPage.getWidth() as the split point. With width 100, charIndex 100
     * becomes index 0 of the second page, placed in that page's half.
     */
    @Override
    public Rect getCellBounds(int charIndex) {
        Logger.getInstance().checkThread(getThread());

        if (!isReady()) return new Rect();

        if (charIndex < firstPage.getWidth()) {
            final Rect bounds = new Rect(firstPage.getCellBounds(charIndex));
            offsetByFirst(bounds);
            return bounds;
        }

        final Rect bounds = new Rect(secondPage.getCellBounds(charIndex - firstPage.getWidth()));
        offsetBySecond(bounds);
        return bounds;
    }

    /**
     * Split point is firstPage.getRight(); indices at or above it are rebased onto the second page
     * before the lookup.
     */
    @Override
    public Rect getWordBounds(int charIndex) {
        Logger.getInstance().checkThread(getThread());

        if (!isReady()) return new Rect();

        if (charIndex < firstPage.getRight()) {
            final Rect bounds = new Rect(firstPage.getWordBounds(charIndex));
            offsetByFirst(bounds);
            return bounds;
        }

        final Rect bounds = new Rect(secondPage.getWordBounds(charIndex - firstPage.getRight()));
        offsetBySecond(bounds);
        return bounds;
    }

    /**
     * Split point is firstPage.getDepth(), the same count that charIndexAt adds back for hits on
     * the second page.
     */
    @Override
    public Rect getMarkBounds(int charIndex) {
        Logger.getInstance().checkThread(getThread());

        if (!isReady()) return new Rect();

        if (charIndex < firstPage.getDepth()) {
            final Rect bounds = new Rect(firstPage.getMarkBounds(charIndex));
            offsetByFirst(bounds);
            return bounds;
        }

        final Rect bounds = new Rect(secondPage.getMarkBounds(charIndex - firstPage.getDepth()));
        offsetBySecond(bounds);
        return bounds;
    }

    /**
     * Split point is firstPage.getTop(), the same count that getOffsetAt and indexOf add to
     * second-page results.
     */
    @Override
    public Rect getLineBounds(int position) {
        Logger.getInstance().checkThread(getThread());

        if (!isReady()) return new Rect();

        if (position < firstPage.getTop()) {
            final Rect bounds = new Rect(firstPage.getLineBounds(position));
            offsetByFirst(bounds);
            return bounds;
        }

        final Rect bounds = new Rect(secondPage.getLineBounds(position - firstPage.getTop()));
        offsetBySecond(bounds);
        return bounds;
    }

    /**
     * Uses the same getTop() split as getLineBounds, so caret and line indices share one index
     * space.
     */
    @Override
    public Rect getCaretBounds(int position) {
        Logger.getInstance().checkThread(getThread());

        if (!isReady()) return new Rect();

        if (position < firstPage.getTop()) {
            final Rect bounds = new Rect(firstPage.getCaretBounds(position));
            offsetByFirst(bounds);
            return bounds;
        }

        final Rect bounds = new Rect(secondPage.getCaretBounds(position - firstPage.getTop()));
        offsetBySecond(bounds);
        return bounds;
    }

    /**
     * Split point is firstPage.getLeft(); getRightBounds and getTile use the same count.
     */
    @Override
    public Rect getLeftBounds(int position) {
        Logger.getInstance().checkThread(getThread());

        if (!isReady()) return new Rect();

        if (position < firstPage.getLeft()) {
            final Rect bounds = new Rect(firstPage.getLeftBounds(position));
            offsetByFirst(bounds);
            return bounds;
        }

        final Rect bounds = new Rect(secondPage.getLeftBounds(position - firstPage.getLeft()));
        offsetBySecond(bounds);
        return bounds;
    }

    @Override
    public Rect getRightBounds(int position) {
        Logger.getInstance().checkThread(getThread());

        if (!isReady()) return new Rect();

        if (position < firstPage.getLeft()) {
            final Rect bounds = new Rect(firstPage.getRightBounds(position));
            offsetByFirst(bounds);
            return bounds;
        }

        final Rect bounds = new Rect(secondPage.getRightBounds(position - firstPage.getLeft()));
        offsetBySecond(bounds);
        return bounds;
    }

    /**
     * Routes by firstPage.getHeight() but returns the page's own object without any coordinate
     * shift.
     */
    @Override
    public ExtendedPageItem getLinkAt(int py) {
        Logger.getInstance().checkThread(getThread());

        if (!isReady())  return null;

        if (py < firstPage.getHeight())
            return firstPage.getLinkAt(py);

        return secondPage.getLinkAt(py - firstPage.getHeight());
    }

    /**
     * Concatenates the first page's positions followed by the second page's. The array's runtime
     * type is FlowPosition[], so only FlowPosition elements can be stored into it.
     */
    @Override
    public PdfContainer[] getChildren() {
        Logger.getInstance().checkThread(getThread());

        if (!isReady())  return new PdfContainer[0];

        FlowPosition[] firstPair = firstPage.getCharPositions3();
        FlowPosition[] secondPair = secondPage.getCharPositions3();
        FlowPosition[] ret = new FlowPosition[firstPair.length + secondPair.length];

        System.arraycopy(firstPair, 0, ret, 0, firstPair.length);
        System.arraycopy(secondPair, 0, ret, firstPair.length, secondPair.length);
        return ret;
    }

    /**
     * Routes by firstPage.getLeft(), like getLeftBounds, and returns the page-local tile
     * unchanged.
     */
    @Override
    public PageNode getTile(int py) {
        Logger.getInstance().checkThread(getThread());

        if (!isReady())  return null;
        if (py < firstPage.getLeft())
            return firstPage.getTile(py);

        return secondPage.getTile(py - firstPage.getLeft());
    }

    @Override
    public RenderedItem getCharAt(int position) {
        Logger.getInstance().checkThread(getThread());

        if (!isReady())  return null;

        if (position < firstPage.getWidth())
            return firstPage.getCharAt(position);

        return secondPage.getCharAt(position - firstPage.getWidth());
    }

    /**
     * Routes by firstPage.getRight(), the same split used by getWordBounds and hitTestIndex.
     */
    @Override
    public CharBox getPageAt(int px) {
        Logger.getInstance().checkThread(getThread());

        if (!isReady())  return null;
        if (px < firstPage.getRight())
            return firstPage.getPageAt(px);

        return secondPage.getPageAt(px - firstPage.getRight());
    }

    @Override
    public BitmapPageItem getTopBounds(int py) {
        Logger.getInstance().checkThread(getThread());

        if (!isReady()) return null;

        if (py < firstPage.getDepth())
            return firstPage.getTopBounds(py);
        else
            return secondPage.getTopBounds(py - firstPage.getDepth());
    }

    /**
     * Uses the getTop() split, matching the line, caret and offset queries.
     */
    @Override
    public app.pdf.layout.page.FileEntry getOutline(int position) {
        Logger.getInstance().checkThread(getThread());

        if (!isReady())  return null;

        if (position < firstPage.getTop())
            return firstPage.getOutline(position);

        return secondPage.getOutline(position - firstPage.getTop());
    }

    /**
     * Routes by firstPage.getBottom(), the same split used by getRightEdgeBounds.
     */
    @Override
    public RendererProvider getAnnotationAt(int position) {
        Logger.getInstance().checkThread(getThread());

        if (!isReady()) return null;

        if (position < firstPage.getBottom())
            return firstPage.getAnnotationAt(position);
        else
            return secondPage.getAnnotationAt(position - firstPage.getBottom());
    }


    /**
     * Routes by firstPage.getBaseline(), matching getBottomBounds.
     */
    @Override
    public app.pdf.layout.page.SelectionRange getSideState(int py) {
        Logger.getInstance().checkThread(getThread());


        if (!isReady())  return null;

        if (py < firstPage.getBaseline())
            return firstPage.getSideState(py);

        return secondPage.getSideState(py - firstPage.getBaseline());
    }

    @Override
    public int lineAt(Point point) {
        Logger.getInstance().checkThread(getThread());


        if (!isRendered()) return -1;

        if (isInFirst(point))
            return firstPage.lineAt(toFirst(point));
        else
        if (isInSecond(point)) {
            int index = secondPage.lineAt(toSecond(point));
            return  index >= 0 ? index + firstPage.getHeight() : -1;
        }

        return -1;
    }

    /**
     * Second-page hits are shifted by firstPage.getRight(), so the result lines up with
     * getWordBounds and getPageAt.
     */
    @Override
    public int hitTestIndex(Point point, int height) {
        Logger.getInstance().checkThread(getThread());


        if (!isRendered()) return -1;

        if (isInFirst(point))
            return firstPage.hitTestIndex(toFirst(point), height);
        else
        if (isInSecond(point)) {
            int index = secondPage.hitTestIndex(toSecond(point), height);
            return  index >= 0 ? index + firstPage.getRight() : -1;
        }

        return -1;
    }

    /**
     * Second-page hits are shifted by firstPage.getDepth(), so the result lines up with
     * getMarkBounds and getTopBounds.
     */
    @Override
    public int charIndexAt(Point point) {
        Logger.getInstance().checkThread(getThread());


        if (!isRendered()) return -1;

        if (isInFirst(point))
            return firstPage.charIndexAt(toFirst(point));
        else
        if (isInSecond(point)) {
            int index = secondPage.charIndexAt(toSecond(point));
            return  index >= 0 ? index + firstPage.getDepth() : -1;
        }

        return -1;
    }

    /**
     * Second-page offsets are shifted by firstPage.getTop(), the count indexOf also adds.
     */
    @Override
    public int getOffsetAt(Point point) {
        Logger.getInstance().checkThread(getThread());


        if (!isRendered()) return -1;

        if (isInFirst(point))
            return firstPage.getOffsetAt(toFirst(point));
        else
        if (isInSecond(point)) {
            int index = secondPage.getOffsetAt(toSecond(point));
            return  index >= 0 ? index + firstPage.getTop() : -1;
        }

        return -1;
    }

    /**
     * Second-page columns are shifted by firstPage.getWidth(), the split that getCellBounds and
     * getCharAt use.
     */
    @Override
    public int columnAt(Point point) {
        Logger.getInstance().checkThread(getThread());


        if (!isRendered()) return -1;

        if (isInFirst(point))
            return firstPage.columnAt(toFirst(point));
        else
        if (isInSecond(point)) {
            int index = secondPage.columnAt(toSecond(point));
            return  index >= 0 ? index + firstPage.getWidth() : -1;
        }

        return -1;
    }

    /**
     * Second-page results are shifted by firstPage.getPageIndex(), the split of the top-edge and
     * left-edge queries.
     */
    @Override
    public int wordAt(Point point) {
        Logger.getInstance().checkThread(getThread());


        if (!isRendered()) return -1;

        if (isInFirst(point))
            return firstPage.wordAt(toFirst(point));
        else
        if (isInSecond(point)) {
            int index = secondPage.wordAt(toSecond(point));
            return  index >= 0 ? index + firstPage.getPageIndex() : -1;
        }

        return -1;
    }

    /**
     * Returns the page's result without rebasing, because the located source carries no spread
     * index.
     */
    @Override
    public DocumentSource locate(Point point) {
        Logger.getInstance().checkThread(getThread());

        if (!isRendered()) return null;

        if (isInFirst(point))
            return firstPage.locate(toFirst(point));
        else
        if (isInSecond(point))
            return secondPage.locate(toSecond(point));

        return null;
    }

    /**
     * Asks the first page first, so a range both pages report is resolved to the first page's
     * index. Only a miss there queries the second page, whose index is shifted by
     * firstPage.getTop().
     */
    @Override
    public int indexOf(Range range) {
        Logger.getInstance().checkThread(getThread());

        if (!isRendered()) return -1;

        int index = firstPage.indexOf(range);
        if (index >= 0)
            return index;

        index = secondPage.indexOf(range);
        return index >= 0 ? index + firstPage.getTop() : -1;
    }

    /**
     * Children are told about detachment only once both are rendered; before that, nothing is
     * forwarded.
     */
    @Override
    protected void onDetach() {
        if (!isRendered()) return;

        firstPage.onDetach();
        secondPage.onDetach();
    }

    /**
     * Splits the bounds at centerX. Example: left 0 and right 1001 give centerX 500, so the halves
     * are 0..500 and 500..1001. Rect.contains excludes the right edge, so x = 500 lies only in the
     * right half.
     */
    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        leftBounds = new Rect(bounds.left, bounds.top, bounds.centerX(), bounds.bottom);
        rightBounds = new Rect(bounds.centerX(), bounds.top, bounds.right, bounds.bottom);
    }

    /**
     * True if either page reports itself expanded.
     */
    @Override
    public boolean isExpanded() {
        Logger.getInstance().checkThread(getThread());

        if (!isRendered()) return false;

        return firstPage.isExpanded() || secondPage.isExpanded();
    }

    /**
     * Half that shows firstPage. Before the pages exist it is the left half. When firstPage is the
     * left-laid page it is also the left half; with writing mode 1, firstPage is the right-laid
     * page and this returns rightBounds. The field itself is returned, not a copy.
     */
    @Override
    public Rect getHighlightRect() {
        if (!isStart()) return leftBounds;
        if (firstPage == firstAltPage) return leftBounds;
        return rightBounds;
    }


    /**
     * Becomes true only after release() marks the load state dirty.
     */
    @Override
    public boolean isBlank() {
        Logger.getInstance().checkThread(getThread());

        return loadState.isDirty();
    }

    /**
     * Non-blocking readiness test. The isStart check keeps the null pages from being touched
     * before onStart.
     */
    @Override
    public boolean isRendered() {
        Logger.getInstance().checkThread(getThread());

        if (loadState.isDirty()) return false;  // dans ce state, systématiquement non loading.
        if (!isStart()) return false;

        return firstPage.isRendered() && secondPage.isRendered();
    }

    /**
     * The assert runs only when assertions are enabled; otherwise this can return null before
     * onStart.
     */
    public FlowPageView getFirstPage()
    {
        Logger.getInstance().checkThread(getThread());

        assert(isStart());
        return firstPage;
    }

    public FlowPageView getSecondPage()
    {
        Logger.getInstance().checkThread(getThread());

        assert(isStart());
        return secondPage;
    }

    /**
     * Exposes the logical first page through the navigator interface; getNextPage does the same
     * for the second.
     */
    @Override
    public PageHandle isNotEnd()
    {
        return getFirstPage();
    }

    @Override
    public PageHandle getNextPage()
    {
        return getSecondPage();
    }

    /**
     * The dirty flag makes this run once; later calls return immediately. Marking dirty before
     * anything else also makes a still-pending onStart task release the pages instead of wiring
     * callbacks, and lets the wait loops stop at their next one-second check. The engine token
     * removed here is the one added in the constructor.
     */
    @Override
    public void release() {
        Logger.getInstance().checkThread(getThread());

        if (loadState.isDirty()) return;

        loadState.markDirty();

        if (isStart())  {
            firstPage.release();
            secondPage.release();
        }

        engine.removeToken(UiThread.current());
    }

    /**
     * Split point is firstPage.getPageIndex(), the count wordAt adds to second-page hits.
     */
    @Override
    public Rect getTopEdgeBounds(int position) {
        Logger.getInstance().checkThread(getThread());

        if (!isReady()) return new Rect();

        if (position < firstPage.getPageIndex()) {
            Rect ret = new Rect(firstPage.getTopEdgeBounds(position));
            offsetByFirst(ret);
            return ret;
        }

        Rect bounds = new Rect(secondPage.getTopEdgeBounds(position - firstPage.getPageIndex()));
        offsetBySecond(bounds);

        return bounds;
    }

    /**
     * Split point is firstPage.getBaseline(), as in getSideState.
     */
    @Override
    public Rect getBottomBounds(int position) {
        Logger.getInstance().checkThread(getThread());

        if (!isReady()) return new Rect();

        if (position < firstPage.getBaseline()) {
            Rect ret = new Rect(firstPage.getBottomBounds(position));
            offsetByFirst(ret);
            return ret;
        }

        Rect bounds = new Rect(secondPage.getBottomBounds(position - firstPage.getBaseline()));
        offsetBySecond(bounds);

        return bounds;
    }

    /**
     * Split point is firstPage.getBottom(), as in getAnnotationAt.
     */
    @Override
    public Rect getRightEdgeBounds(int position) {
        Logger.getInstance().checkThread(getThread());

        if (!isReady()) return new Rect();

        if (position < firstPage.getBottom()) {
            Rect ret = new Rect(firstPage.getRightEdgeBounds(position));
            offsetByFirst(ret);
            return ret;
        }

        Rect bounds = new Rect(secondPage.getRightEdgeBounds(position - firstPage.getBottom()));
        offsetBySecond(bounds);

        return bounds;
    }

    /**
     * Returns a plain int from the chosen page without shifting, and -1 when the spread is not
     * ready.
     */
    @Override
    public int getLeftEdgeBounds(int position) {
        Logger.getInstance().checkThread(getThread());

        if (!isReady()) return -1;

        if (position < firstPage.getPageIndex())
            return firstPage.getLeftEdgeBounds(position);

        return secondPage.getLeftEdgeBounds(position - firstPage.getPageIndex());
    }

    /**
     * Answers with the whole half that holds the page containing the item, not the item's own
     * rectangle. A copy is returned, so callers may change it.
     */
    @Override
    public Rect boundsOf(PageItem item) {
        Logger.getInstance().checkThread(getThread());

        if (!isReady()) return new Rect();

        if (firstPage.containsItem(item)) {
            return new Rect(getHighlightRect());
        }

        if (secondPage.containsItem(item)) {
            return new Rect(getSelectionRect());
        }

        return new Rect();
    }

    /**
     * Splits the range across the two pages. When it overlaps both, it is cast to SelectionRange
     * and intersected with each page's anchor range, so each page gets only its own part. The page
     * rectangles are then shifted into spread coordinates, with the first page's ones first. A
     * null or empty range yields an empty array even when assertions are off.
     */
    @Override
    public Rect[] getRects(Range range) {
        Logger.getInstance().checkThread(getThread());

        assert (isRendered());
        assert (range != null);

        if (!isRendered()) return new Rect[0];

        if (range == null || range.isEmpty()) return new Rect[0];

        if (firstSelection().overlaps(range) && secondSelection().overlaps(range)) {
            SelectionRange range1 = SelectionRange.intersect((SelectionRange) range, new SelectionRange(firstSelection().getStartAnchor(), firstSelection().getEndAnchor()));
            SelectionRange range2 = SelectionRange.intersect((SelectionRange) range, new SelectionRange(secondSelection().getStartAnchor(), secondSelection().getEndAnchor()));

            Rect[] rct1 = firstPage.getRects(range1);
            Rect[] rct2 = secondPage.getRects(range2);

            offsetByFirst(rct1);
            offsetBySecond(rct2);

            Rect[] ret = new Rect[rct1.length + rct2.length];
            System.arraycopy(rct1, 0, ret, 0, rct1.length);
            System.arraycopy(rct2, 0, ret, rct1.length, rct2.length);
            return ret;
        }
        else
        if (firstSelection().overlaps(range)) {
            Rect[] rct1 = firstPage.getRects(range);

            offsetByFirst(rct1);
            return rct1;
        }
        else
        if (secondSelection().overlaps(range)) {
            Rect[] rct2 = secondPage.getRects(range);

            offsetBySecond(rct2);
            return rct2;
        }
        else
            return new Rect[0];
    }

    /**
     * Joins both page titles with no separator; the subtitle below is built the same way.
     */
    @Override
    public String getTitle() {
        Logger.getInstance().checkThread(getThread());

        if (!isReady())  return "";

        return firstPage.getTitle() + secondPage.getTitle();
    }

    /**
     * Total of both heights; firstPage.getHeight() alone is the split point for the row and link
     * routers.
     */
    @Override
    public int getHeight() {
        Logger.getInstance().checkThread(getThread());

        assert (isRendered());
        if (!isRendered()) return 0;

        return firstPage.getHeight() + secondPage.getHeight();
    }

    @Override
    public String getSubtitle() {
        Logger.getInstance().checkThread(getThread());

        if (!isReady())  return "";

        return firstPage.getSubtitle() + secondPage.getSubtitle();
    }

    /**
     * Total of both widths, the full index space that getCellBounds, getCharAt and columnAt
     * divide.
     */
    @Override
    public int getWidth() {
        Logger.getInstance().checkThread(getThread());

        assert (isRendered());

        if (!isRendered()) return 0;

        return firstPage.getWidth() + secondPage.getWidth();
    }

    /**
     * The engine's layout is shared by both pages, so no per-page merge is done.
     */
    @Override
    public PageDescriptor getLayoutInfo() {
        Logger.getInstance().checkThread(getThread());

        return engine.getLayout();
    }

    /**
     * Returns the half of the first page that has non-empty content, checking the first page
     * before the second. The half is the field itself, so callers must not modify it.
     */
    @Override
    public Rect getContentBounds() {
        Logger.getInstance().checkThread(getThread());

        if (!isRendered()) return new Rect(0, 0, 0, 0);

        if (!firstPage.getContentBounds().isEmpty())
            return getHighlightRect();

        if (!secondPage.getContentBounds().isEmpty())
            return getSelectionRect();

        return new Rect(0, 0, 0, 0);
    }

    /**
     * Checks the second page before the first. The Rect returned by the page is shifted in place
     * by its half's origin before being passed on.
     */
    @Override
    public Rect getPadding() {
        Logger.getInstance().checkThread(getThread());

        if (!isRendered()) return new Rect(0, 0, 0, 0);

        if (!secondPage.getPadding().isEmpty()) {
            Rect bounds = secondPage.getPadding();
            offsetBySecond(bounds);
            return bounds;
        }

        if (!firstPage.getPadding().isEmpty()) {
            Rect bounds = firstPage.getPadding();
            offsetByFirst(bounds);
            return bounds;
        }

        return new Rect(0, 0, 0, 0);
    }

    /**
     * Mirror of getHighlightRect: the half that shows secondPage, which is the right half before
     * the pages exist.
     */
    @Override
    public Rect getSelectionRect() {
        if (!isStart()) {
            return rightBounds;
        }

        if (firstPage == firstAltPage)
            return rightBounds;

        return leftBounds;
    }

    /**
     * Only the first page's duration is reported.
     */
    @Override
    public long getDuration() {
        Logger.getInstance().checkThread(getThread());

        assert (isRendered());

        if (!isRendered()) return -1;

        return firstPage.getDuration();
    }

    /**
     * Like the totals below, this adds the two pages' counts. For each index space the first page
     * owns indices below its own count, and the second page the rest up to this total.
     */
    @Override
    public int getRight() {
        Logger.getInstance().checkThread(getThread());


        if (!isRendered()) {
            return 0;
        }
        return firstPage.getRight() + secondPage.getRight();
    }

    @Override
    public int getDepth() {
        Logger.getInstance().checkThread(getThread());

        if (!isRendered()) return 0;
        return firstPage.getDepth() + secondPage.getDepth();
    }

    @Override
    public int getTop() {
        Logger.getInstance().checkThread(getThread());

        if (!isRendered()) return 0;
        return firstPage.getTop() + secondPage.getTop();
    }

    @Override
    public int getLeft() {
        Logger.getInstance().checkThread(getThread());

        if (!isRendered()) return 0;
        return firstPage.getLeft() + secondPage.getLeft();
    }

    @Override
    public int getBaseline() {
        Logger.getInstance().checkThread(getThread());

        if (!isRendered()) return 0;
        return firstPage.getBaseline() + secondPage.getBaseline();
    }

    @Override
    public int getBottom() {
        Logger.getInstance().checkThread(getThread());

        if (!isRendered()) return 0;
        return firstPage.getBottom() + secondPage.getBottom();
    }

    /**
     * Unlike the sibling totals, this guards with isReady, so it can block while waiting for the
     * pages.
     */
    @Override
    public int getPageIndex() {
        Logger.getInstance().checkThread(getThread());


        if (!isReady())  return 0;

        return firstPage.getPageIndex() + secondPage.getPageIndex();
    }

    /**
     * May block through awaitReady() when the pages are not yet loading. It returns true only if,
     * after waiting, both pages are ready and isRendered() holds.
     */
    @Override
    public boolean isReady() {
        Logger.getInstance().checkThread(getThread());


        // Fast path that never blocks.
        if (isRendered()) {
            return true;
        }

        // False when the wait ended without the pages, because the spread was released or the
        // engine became inactive or blocked.
        if (!awaitReady())
            return false;

        if (!firstPage.isReady())
            return false;

        if (!secondPage.isReady())
            return false;

        // Checked again because both pages being ready does not rule out a release during the
        // wait.
        return isRendered();
    }

    /**
     * The pages sit side by side, so the spread is as tall as the taller one; before rendering,
     * the base class value is used.
     */
    @Override
    public int getIntrinsicHeight() {
        Logger.getInstance().checkThread(getThread());


        if (!isRendered()) return super.getIntrinsicHeight();

        int left = firstPage.getIntrinsicHeight();
        int right = secondPage.getIntrinsicHeight();

        return Math.max(left, right);
    }

    /**
     * Always twice the base width, whether or not the pages exist.
     */
    @Override
    public int getIntrinsicWidth() {
        Logger.getInstance().checkThread(getThread());

        return super.getIntrinsicWidth() * 2;
    }

    @Override
    public boolean isStart() {
        Logger.getInstance().checkThread(getThread());


        return  ready;
    }


    /**
     * Builds a two-page spread. The engine is attached to the UI handler here and detached in
     * release(). The future is wrapped in a new DualPageFuture, so getSelection() returns this
     * wrapper and not the argument. Both pages are created later, in onLoaded, so every accessor
     * must check isStart(), isReady() or isRendered() first.
     */
    public SpreadDrawable(Engine engine, DualPageFuture future,
                          FileEntry nodeCopy, PageTileCache cache,
                          PageCallback listener) {
        // Preconditions, checked only when assertions are enabled: engine and viewport are
        // non-null, and the future is non-null and not at its end.
        assert (engine != null) && (nodeCopy != null);
        assert (future != null) && (future.isNotEnd());

        Logger.getInstance().checkThread(getThread());

        this.engine = engine;
        // Registers this spread with the engine for the current UI thread; release() removes the
        // same token.
        this.engine.addToken(UiThread.current());
        this.future = new DualPageFuture(engine, future, 0L);
        this.nodeCopy = nodeCopy;
        // Only invalidation is forwarded; scheduling calls from the children are ignored.
        this.callback = new Drawable.Callback() {
            @Override
            public void invalidateDrawable(Drawable who) {
                invalidateSelf();
            }

            @Override
            public void scheduleDrawable(Drawable who, Runnable what, long when) {

            }

            @Override
            public void unscheduleDrawable(Drawable who, Runnable what) {

            }
        };
        this.tileCache = cache;
        this.listener = listener;


        // The listener's onStart creates the pages; onUpdate and onStop do nothing.
        this.loadState = engine.request(this.future, new ChapterListener() {
            @Override
            public void onStart(RenderState state) {
                // Merges per-page events into spread events for the outer listener, with a null
                // document. Open is reported once both pages have opened, and again on any later
                // onOpen, since the flags are never reset. Pages are matched by identity against
                // the firstPage and secondPage fields.
                PageCallback pageListener = new PageCallback() {
                    private boolean opened0 = false;
                    private boolean opened1 = false;
                    private boolean closed1 = false;

                    @Override
                    public void onOpen(DocumentModel doc, PageHandle drawable) {
                        if (drawable == SpreadDrawable.this.firstPage) {
                            this.opened0 = true;
                        } else if (drawable == SpreadDrawable.this.secondPage) {
                            this.opened1 = true;
                        }

                        if (this.opened0 && this.opened1) {
                            if (SpreadDrawable.this.listener != null) {
                                SpreadDrawable.this.listener.onOpen(null, SpreadDrawable.this);
                            }
                        }
                    }

                    @Override
                    public void onClose(DocumentModel doc, PageHandle drawable) {
                        if (!this.closed1) {
                            if (SpreadDrawable.this.listener != null) {
                                this.closed1 = true;
                                SpreadDrawable.this.listener.onClose(null, SpreadDrawable.this);
                            }
                        }
                    }
                };

                // Per-page viewport copies. The left-laid page always gets altCopy0, which hides
                // title and page number and clears enabled. The right-laid page gets altCopy1,
                // which hides page text and page number.
                FileEntry altCopy0 = new FileEntry(SpreadDrawable.this.nodeCopy);
                altCopy0.showTitle = false;
                altCopy0.enabled = false;
                altCopy0.showPageNumber = false;

                FileEntry altCopy1 = new FileEntry(SpreadDrawable.this.nodeCopy);
                altCopy1.showPageText = false;
                altCopy1.showPageNumber = false;

                // With writing mode 1, the future's second page goes to the left half and its
                // first page to the right, so firstPage, which holds the lower indices, is drawn
                // on the right.
                if (engine.getBookModel().getBook().getWritingMode() == 1) {
                    SpreadDrawable.this.secondPage = SpreadDrawable.this.firstAltPage =
                            new FlowPageView(engine, SpreadDrawable.this.future.getSecond(), altCopy0, tileCache, pageListener);

                    SpreadDrawable.this.firstPage = SpreadDrawable.this.secondAltPage =
                            new FlowPageView(engine, SpreadDrawable.this.future.getFirst(), altCopy1, tileCache, pageListener);
                }
                else {
                    SpreadDrawable.this.secondPage = SpreadDrawable.this.secondAltPage =
                            new FlowPageView(engine, SpreadDrawable.this.future.getSecond(), altCopy1, tileCache, pageListener);

                    SpreadDrawable.this.firstPage = SpreadDrawable.this.firstAltPage =
                            new FlowPageView(engine, SpreadDrawable.this.future.getFirst(), altCopy0, tileCache, pageListener);
                }

                // Set only after both page fields are assigned, so isStart() true means both pages
                // exist.
                ready = true;

                // Releases waiters under the same lock that guards the latch's lazy creation.
                synchronized (SpreadDrawable.this) {
                    if (readyLatch != null)
                        readyLatch.countDown();
                }

                // Callbacks and invalidation happen on the main thread. If release() ran before
                // this task, the pages are released here instead.
                SpreadDrawable.this.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (loadState.isDirty()) {
                            firstPage.release();
                            secondPage.release();
                        }
                        else {
                            firstPage.setCallback(callback);
                            secondPage.setCallback(callback);
                            SpreadDrawable.this.invalidateSelf();
                        }
                    }
                });
            }

            @Override
            public void onUpdate(RenderState state) {

            }

            @Override
            public void onStop(RenderState state) {

            }
        });
    }

    /**
     * Each half draws its page once that page is rendered, with bounds set to its half. Otherwise
     * the viewport's placeholder drawable is drawn there. A placeholder half contributes 2, and
     * the two results are combined with bitwise OR, so flags from either page survive.
     */
    @Override
    protected int drawPage(Canvas canvas, long elapsedTime) {
        int height0 = 2, height1 = 2;

        if (firstPage != null && firstPage.isRendered()) {
            firstPage.setBounds(getHighlightRect());
            height0 = firstPage.drawPage(canvas, elapsedTime);
        }
        else {
            nodeCopy.drawable.setBounds(getHighlightRect());
            nodeCopy.drawable.draw(canvas);
        }

        if (secondPage != null && secondPage.isRendered()) {
            secondPage.setBounds(getSelectionRect());
            height1 = secondPage.drawPage(canvas, elapsedTime);
        }
        else {
            nodeCopy.drawable.setBounds(getSelectionRect());
            nodeCopy.drawable.draw(canvas);
        }

        return height0 | height1;
    }

    /**
     * The wait runs on a pool thread so the calling thread is not blocked. Animation starts on the
     * UI thread: onError runs if the pages never appeared; otherwise the first page animates, and
     * only when it finishes does the second page start, with onEnd and onError passed through.
     */
    @Override
    public void animate(Runnable onEnd, Runnable onError) {
        Logger.getInstance().checkThread(getThread());


        ThreadPool.execute(new Runnable() {

            @Override
            public void run() {
                synchronized (SpreadDrawable.this) {
                    if (readyLatch == null) {
                        readyLatch = new CountDownLatch(1);
                    }
                }

                // Timed waits recheck the release flag and engine state every second, so the loop
                // ends even if the latch is never counted down.
                while (!ready && !loadState.isDirty() && engine.active && !engine.isBlocked()) {
                    try {
                        readyLatch.await(1, TimeUnit.SECONDS);
                    } catch (InterruptedException ignore) {}
                }

                UiThread.post(new Runnable() {

                    @Override
                    public void run() {
                        if (!isStart()) {
                            onError.run();
                            return;
                        }
                        firstPage.animate(new Runnable() {

                            @Override
                            public void run() {
                                secondPage.animate(onEnd, onError);
                            }
                        }, onError);
                    }
                });
            }
        });
    }

    /**
     * Uses the physical halves and the left-laid and right-laid pages, not logical order. A drag
     * within one half is answered by that page. A drag crossing halves is split into a range from
     * the left point to the left page's bottom-right corner and one from the right page's top-left
     * corner to the right point, and the two are joined. Dragging from right to left swaps the
     * points so the left page still gets the left point.
     */
    @Override
    public Range rangeBetween(Point one, Point two) {
        Logger.getInstance().checkThread(getThread());


        if (!isRendered()) {
            return new SelectionRange(new FlowPosition(0L, 0L, 0L), new FlowPosition(0L, 0L, 0L));
        }

        if (isInLeft(one) && !isInRight(two)) {
            return firstAltPage.rangeBetween(toLeft(one), toLeft(two));
        }
        else if (isInRight(one) && !isInLeft(two)) {
            return secondAltPage.rangeBetween(toRight(one), toRight(two));
        }
        else if (isInLeft(one) && isInRight(two)) {
            SelectionRange range0 = (SelectionRange) firstAltPage.rangeBetween(toLeft(one),
                    new Point(firstAltPage.getLayoutInfo().getBounds().right, firstAltPage.getLayoutInfo().getBounds().bottom));
            SelectionRange range1 = (SelectionRange) secondAltPage.rangeBetween(new Point(secondAltPage.getLayoutInfo().getBounds().left,
                            secondAltPage.getLayoutInfo().getBounds().top),
                    toRight(two));
            assert (range0 != null) && (range1 != null);
            return SelectionRange.union(range0, range1);
        }
        else if (isInRight(one) && isInLeft(two)) {
            SelectionRange range0 = (SelectionRange) firstAltPage.rangeBetween(toLeft(two),
                            new Point(firstAltPage.getLayoutInfo().getBounds().right, firstAltPage.getLayoutInfo().getBounds().bottom));
            SelectionRange range1 = (SelectionRange) secondAltPage.rangeBetween(new Point(secondAltPage.getLayoutInfo().getBounds().left,
                            secondAltPage.getLayoutInfo().getBounds().top),
                    toRight(one));
            assert (range0 != null) && (range1 != null);

            return SelectionRange.union(range0, range1);
        }

        // Points outside both halves give an empty range at zero positions.
        return new SelectionRange(new FlowPosition(0L, 0L, 0L), new FlowPosition(0L, 0L, 0L));
    }

    private boolean isInLeft(Point point) {
        return leftBounds.contains(point.x, point.y);
    }

    private boolean isInRight(Point point) {
        return rightBounds.contains(point.x, point.y);
    }

    /**
     * isInFirst and isInSecond test the logical pages' halves, while isInLeft and isInRight test
     * the physical halves; the two pairs differ only under writing mode 1.
     */
    private boolean isInFirst(Point point) {
        return getHighlightRect().contains(point.x, point.y);
    }

    private boolean isInSecond(Point point) {
        return getSelectionRect().contains(point.x, point.y);
    }

    /**
     * Spread-to-page conversion. Example: a half starting at (500, 0) maps the point (620, 40) to
     * (120, 40). fromFirst and fromSecond do the reverse.
     */
    private Point toFirst(Point point) {
        Rect bounds = getHighlightRect();
        return new Point(point.x - bounds.left, point.y - bounds.top);
    }

    /**
     * Shifts each given Rect in place by the first page's half origin; null-safe only for non-null
     * entries.
     */
    private void offsetByFirst(Rect... rect) {
        Rect first = getHighlightRect();
        for (Rect r : rect)
            r.offset(first.left, first.top);
    }

    private void offsetBySecond(Rect... rect) {
        Rect second = getSelectionRect();
        for (Rect r : rect)
            r.offset(second.left, second.top);
    }

    private Point toLeft(Point point) {
        return new Point(point.x - leftBounds.left, point.y - leftBounds.top);
    }

    private Point toRight(Point point) {
        return new Point(point.x - rightBounds.left, point.y - rightBounds.top);
    }

    private Point toSecond(Point point) {
        Rect bounds = getSelectionRect();
        return new Point(point.x - bounds.left, point.y - bounds.top);
    }

    private Point fromFirst(Point bounds) {
        Rect rectf = getHighlightRect();
        return new Point(bounds.x + rectf.left, bounds.y + rectf.top);
    }

    private Point fromSecond(Point bounds) {
        Rect rects = getSelectionRect();
        return new Point(bounds.x + rects.left, bounds.y + rects.top);
    }


    /**
     * Spans from the future's first page info to its second page info; an empty range is returned
     * when not ready.
     */
    @Override
    public Range getRange() {
        Logger.getInstance().checkThread(getThread());


        if (!isReady()) {
            return new SelectionRange();
        }
        return new SelectionRange(future.loadFirstPageInfo(), future.loadSecondPageInfo());
    }

    /**
     * Returns the shared viewport, not the per-page copies.
     */
    @Override
    public LayoutInfo getViewport() {
        Logger.getInstance().checkThread(getThread());


        return nodeCopy;
    }

    /**
     * The new viewport replaces the shared state. Each page keeps its own header, title, footer and
     * enabled flags, as set up in onLoaded, and receives the rest from the new viewport.
     */
    @Override
    public void setViewport(LayoutInfo viewport) {
        Logger.getInstance().checkThread(getThread());


        // Before the pages exist the call is dropped entirely, including the nodeCopy update.
        if (!isReady())
            return;

        // The viewport must be a FileEntry, or the cast throws ClassCastException.
        nodeCopy = (FileEntry) viewport;

        FileEntry firstStateCopy = new FileEntry(nodeCopy);
        firstStateCopy.showPageText = firstPage.getViewport().showPageText;
        firstStateCopy.showTitle = firstPage.getViewport().showTitle;
        firstStateCopy.enabled = ((FileEntry) firstPage.getViewport()).enabled;
        firstStateCopy.showPageNumber = ((FileEntry) firstPage.getViewport()).showPageNumber;

        FileEntry secondStateCopy = new FileEntry(nodeCopy);
        secondStateCopy.showPageText = secondPage.getViewport().showPageText;
        secondStateCopy.showTitle = secondPage.getViewport().showTitle;
        secondStateCopy.enabled = ((FileEntry) secondPage.getViewport()).enabled;
        secondStateCopy.showPageNumber = ((FileEntry) secondPage.getViewport()).showPageNumber;

        firstPage.setViewport(firstStateCopy);
        secondPage.setViewport(secondStateCopy);
    }

    /**
     * Dropped until the pages exist, and not replayed later.
     */
    @Override
    public void setInverted(boolean inverted) {
        if (isStart()) {
            firstPage.setInverted(inverted);
            secondPage.setInverted(inverted);
        }

    }

    /**
     * TextUtils.concat keeps any spans on the two CharSequences.
     */
    @Override
    public CharSequence getText() {
        Logger.getInstance().checkThread(getThread());


        if (!isReady()) {
            return "";
        }
        return TextUtils.concat(firstPage.getText(), secondPage.getText());
    }

    /**
     * Uses the same overlap split as getRects. A range that overlaps neither page's selection
     * yields an empty string.
     */
    @Override
    public String textOf(Range range) {
        Logger.getInstance().checkThread(getThread());

        if (!isReady()) return "";
        if (range == null || range.isEmpty()) return "";

        String ret = "";

        if (firstSelection().overlaps(range) && secondSelection().overlaps(range)) {
            SelectionRange range1 = SelectionRange.intersect((SelectionRange) range, new SelectionRange(firstSelection().getStartAnchor(), firstSelection().getEndAnchor()));
            SelectionRange range2 = SelectionRange.intersect((SelectionRange) range, new SelectionRange(secondSelection().getStartAnchor(), secondSelection().getEndAnchor()));

            ret = getFirstPage().textOf(range1) + getSecondPage().textOf(range2);
        }
        else
        if (firstSelection().overlaps(range)) {
            ret = firstPage.textOf(range);
        }
        else if (secondSelection().overlaps(range)) {
            ret = secondPage.textOf(range);
        }

        return ret;
    }

    /**
     * When the range covers both pages, each part goes through extractText. When it falls on only
     * one page, that page's textOf result is returned.
     */
    @Override
    public String extractText(Range range) {
        Logger.getInstance().checkThread(getThread());

        if (!isReady()) return "";
        if (range == null || range.isEmpty()) return "";

        String ret = "";

        if (firstSelection().overlaps(range) && secondSelection().overlaps(range)) {
            SelectionRange range1 = SelectionRange.intersect((SelectionRange) range, new SelectionRange(firstSelection().getStartAnchor(), firstSelection().getEndAnchor()));
            SelectionRange range2 = SelectionRange.intersect((SelectionRange) range, new SelectionRange(secondSelection().getStartAnchor(), secondSelection().getEndAnchor()));

            ret = firstPage.extractText(range1) + secondPage.extractText(range2);
        }
        else
        if (firstSelection().overlaps(range)) {
            ret = firstPage.textOf(range);
        }
        else if (secondSelection().overlaps(range)) {
            ret = secondPage.textOf(range);
        }

        return ret;
    }

    /**
     * Returns the wrapper built in the constructor, not the future the caller passed.
     */
    @Override
    public PageSpan getSelection() {
        Logger.getInstance().checkThread(getThread());


        return future;
    }

    /**
     * The second page is checked first, so a range overlapping both gives the second page's point,
     * converted back to spread coordinates.
     */
    @Override
    public Point getPointsForRange(Range range) {
        Logger.getInstance().checkThread(getThread());

        assert(isRendered());

        if (secondSelection().overlaps(range)) {
            return fromSecond(secondPage.getPointsForRange(range));
        }
        else if (firstSelection().overlaps(range)) {
            return fromFirst(firstPage.getPointsForRange(range));
        }

        return new Point();
    }

    /**
     * For a range on both pages, each page's part is shifted into its half and the union of the
     * two Rects is returned, so the result spans the gap between halves.
     */
    @Override
    public Rect boundsOfRange(Range range) {
        Logger.getInstance().checkThread(getThread());

        assert(isRendered());
        assert(range != null);

        if (!isRendered()) return new Rect();
        if (range == null || range.isEmpty()) return new Rect();

        if (firstSelection().overlaps(range) && secondSelection().overlaps(range)) {
            SelectionRange range1 = SelectionRange.intersect((SelectionRange) range, new SelectionRange(firstSelection().getStartAnchor(), firstSelection().getEndAnchor()));
            SelectionRange range2 = SelectionRange.intersect((SelectionRange) range, new SelectionRange(secondSelection().getStartAnchor(), secondSelection().getEndAnchor()));

            Rect bounds1 = firstPage.boundsOfRange(range1);
            Rect bounds2 = secondPage.boundsOfRange(range2);

            offsetByFirst(bounds1);
            offsetBySecond(bounds2);

            Rect ret = new Rect(bounds1);
            ret.union(bounds2);
            return ret;
        }
        else
        if (firstSelection().overlaps(range)) {
            Rect bounds = firstPage.boundsOfRange(range);

            offsetByFirst(bounds);
            return bounds;
        }
        else if (secondSelection().overlaps(range)) {
            Rect bounds = secondPage.boundsOfRange(range);

            offsetBySecond(bounds);
            return bounds;
        }
        else
            return new Rect();
    }

    /**
     * Unlike getPointsForRange, the first page is checked first, so a range overlapping both gives
     * the first page's point.
     */
    @Override
    public Point getPointsOf(Range range) {
        Logger.getInstance().checkThread(getThread());

        assert(isRendered());

        if (firstSelection().overlaps(range)) {
            return fromFirst(firstPage.getPointsOf(range));
        }
        else if (secondSelection().overlaps(range)) {
            return fromSecond(secondPage.getPointsOf(range));
        }

        return new Point();
    }

    /**
     * Hit-tests through the logical halves; a point outside both gives a zero range.
     */
    @Override
    public Range toRange(Point point) {
        Logger.getInstance().checkThread(getThread());

        if (!isRendered()) return new SelectionRange(new FlowPosition(0L, 0L, 0L), new FlowPosition(0L, 0L, 0L));

        if (isInFirst(point)) {
            return firstPage.hitTestTextRange(toFirst(point));
        }
        else
        if (isInSecond(point)) {
            return secondPage.hitTestTextRange(toSecond(point));
        }

        return new SelectionRange(new FlowPosition(0L, 0L, 0L), new FlowPosition(0L, 0L, 0L));
    }

    /**
     * First page's chapters precede the second page's; the result is a new list that callers may
     * change.
     */
    @Override
    public List<LayoutNode> getChapters() {
        Logger.getInstance().checkThread(getThread());


        if (!isReady()) {
            return Collections.emptyList();
        }

        List<LayoutNode> filter0 =  firstPage.getChapters();
        List<LayoutNode> filter1 =  secondPage.getChapters();

        List<LayoutNode> result = new ArrayList<LayoutNode>(filter0.size() + filter1.size());
        // équivalent à un output-iterator.
        for (LayoutNode link : filter0)
            result.add(link);

        for (LayoutNode link : filter1)
            result.add(link);

        return result;
    }

    @Override
    public List<LayoutNode> getFootnotes() {
        Logger.getInstance().checkThread(getThread());


        if (!isReady()) {
            return Collections.emptyList();
        }

        List<LayoutNode> filter0 =  firstPage.getFootnotes();
        List<LayoutNode> filter1 =  secondPage.getFootnotes();

        List<LayoutNode> result = new ArrayList<LayoutNode>(filter0.size() + filter1.size());

        // équivalent à un output-iterator.
        for (LayoutNode link : filter0)
            result.add(link);

        for (LayoutNode link : filter1)
            result.add(link);

        return result;
    }

    /**
     * Each page's own selection range is taken as the extent that page covers in every overlap
     * test, so the page must return an AnchorRange.
     */
    private AnchorRange firstSelection() {
        return (AnchorRange) firstPage.getSelection();
    }

    private AnchorRange secondSelection() {
        return (AnchorRange) secondPage.getSelection();
    }

    /**
     * Blocks the caller until the pages exist, the spread is released, or the engine becomes
     * inactive or blocked, then reports isStart(). The lock covers only the check and the latch
     * creation, not the wait, so onStart can take it to count down. An interrupt is swallowed and
     * the wait resumes.
     */
    public boolean awaitReady() {
        Logger.getInstance().checkThread(getThread());

        if (isStart()) return true;

        synchronized (this) {
            if (ready) return true;

            if (readyLatch == null) {
                readyLatch = new CountDownLatch(1);
            }
        }

        while (!ready && !loadState.isDirty() && engine.active && !engine.isBlocked()) {
            try {
                readyLatch.await(1, TimeUnit.SECONDS);
            } catch (InterruptedException ignore) {
            }
        }

        return isStart();
    }

    /**
     * Returns an unchanged copy of the given rectangle; intersectRect below does the same.
     */
    @Override
    public Rect expandRect(Rect rect) {
        Logger.getInstance().checkThread(getThread());

        return new Rect(rect);
    }

    @Override
    public Rect intersectRect(Rect rect) {
        Logger.getInstance().checkThread(getThread());

        return new Rect(rect);
    }

}
