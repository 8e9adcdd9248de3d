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

import app.pdf.layout.page.Annotation;
import app.pdf.layout.page.BitmapPageItem;
import app.pdf.layout.page.CharBox;
import app.pdf.layout.page.PageCallback;
import app.pdf.layout.page.DocumentModel;
import app.pdf.layout.page.ExtendedPageItem;
import app.pdf.layout.page.LayoutInfo;
import app.pdf.layout.page.Link;
import app.pdf.document.layout.page.OutlineItem;
import app.pdf.layout.page.PageDescriptor;
import app.pdf.document.layout.page.PageDrawable;
import app.pdf.document.layout.page.PageHit;
import app.pdf.layout.page.PageItem;
import app.pdf.document.layout.page.PageLink;
import app.pdf.layout.page.PageNavigator;
import app.pdf.layout.page.PageSpan;
import app.pdf.layout.page.PageTileCache;
import app.pdf.layout.page.PdfContainer;
import app.pdf.layout.page.RendererProvider;
import app.pdf.layout.page.Range;
import app.pdf.util.debug.Logger;
import app.pdf.util.thread.ThreadPool;
import app.pdf.util.thread.UiThread;

public class SpreadDrawable extends PageSource implements PageNavigator {

    private final Drawable.Callback callback;
    private final DualPageFuture future;
    private final PageTileCache tileCache;
    private final Engine engine;

    private NodeCopy nodeCopy = null;
    private RequestState loadState = null;
    private final PageCallback listener;

    private boolean initialized = false;
    private FlowPageView firstPage = null;
    private FlowPageView secondPage = null;

    // page laid out in the left half of the bounds
    private FlowPageView firstAltPage = null;
    // page laid out in the right half of the bounds
    private FlowPageView secondAltPage = null;

    private Rect leftBounds = new Rect();
    private Rect rightBounds = new Rect();
    private boolean ready = false;
    private boolean closed = false;
    private CountDownLatch readyLatch = null;

    /**
     * Spread indexes are the first page's indexes followed by the second page's indexes. For
     * example, if the first page has height 30, position 35 maps to row 5 of the second page.
     * Results are copied and then shifted from page coordinates into spread coordinates.
     */
    @Override
    public Rect getRowBounds(int position) {
        Logger.getInstance().trace(getTag());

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

    @Override
    public Rect getCellBounds(int charIndex) {
        Logger.getInstance().trace(getTag());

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

    @Override
    public Rect getWordBounds(int charIndex) {
        Logger.getInstance().trace(getTag());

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

    @Override
    public Rect getMarkBounds(int charIndex) {
        Logger.getInstance().trace(getTag());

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

    @Override
    public Rect getLineBounds(int position) {
        Logger.getInstance().trace(getTag());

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

    @Override
    public Rect getCaretBounds(int position) {
        Logger.getInstance().trace(getTag());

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

    @Override
    public Rect getLeftBounds(int position) {
        Logger.getInstance().trace(getTag());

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
        Logger.getInstance().trace(getTag());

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

    @Override
    public PageLink getLinkAt(int py) {
        Logger.getInstance().trace(getTag());

        if (!isReady())  return null;

        if (py < firstPage.getHeight())
            return firstPage.getLinkAt(py);

        return secondPage.getLinkAt(py - firstPage.getHeight());
    }

    /**
     * Positions from both pages are concatenated, with the first page's positions before the
     * second page's.
     */
    @Override
    public PdfContainer[] getChildren() {
        Logger.getInstance().trace(getTag());

        if (!isReady())  return new PdfContainer[0];

        PointLong[] firstPair = firstPage.getPositions();
        PointLong[] secondPair = secondPage.getPositions();
        PointLong[] ret = new PointLong[firstPair.length + secondPair.length];

        System.arraycopy(firstPair, 0, ret, 0, firstPair.length);
        System.arraycopy(secondPair, 0, ret, firstPair.length, secondPair.length);
        return ret;
    }

    @Override
    public OutlineItem getTile(int py) {
        Logger.getInstance().trace(getTag());

        if (!isReady())  return null;
        if (py < firstPage.getLeft())
            return firstPage.getTile(py);

        return secondPage.getTile(py - firstPage.getLeft());
    }

    @Override
    public CharBox getCharAt(int position) {
        Logger.getInstance().trace(getTag());

        if (!isReady())  return null;

        if (position < firstPage.getWidth())
            return firstPage.getCharAt(position);

        return secondPage.getCharAt(position - firstPage.getWidth());
    }

    @Override
    public ExtendedPageItem getPageAt(int px) {
        Logger.getInstance().trace(getTag());

        if (!isReady())  return null;
        if (px < firstPage.getRight())
            return firstPage.getPageAt(px);

        return secondPage.getPageAt(px - firstPage.getRight());
    }

    @Override
    public BitmapPageItem getGif(int py) {
        Logger.getInstance().trace(getTag());

        if (!isReady()) return null;

        if (py < firstPage.getDepth())
            return firstPage.getGif(py);
        else
            return secondPage.getGif(py - firstPage.getDepth());
    }

    @Override
    public Annotation getOutline(int position) {
        Logger.getInstance().trace(getTag());

        if (!isReady())  return null;

        if (position < firstPage.getTop())
            return firstPage.getOutline(position);

        return secondPage.getOutline(position - firstPage.getTop());
    }

    @Override
    public RendererProvider getAnnotationAt(int position) {
        Logger.getInstance().trace(getTag());

        if (!isReady()) return null;

        if (position < firstPage.getBottom())
            return firstPage.getAnnotationAt(position);
        else
            return secondPage.getAnnotationAt(position - firstPage.getBottom());
    }


    @Override
    public Link getSideState(int py) {
        Logger.getInstance().trace(getTag());


        if (!isReady())  return null;

        if (py < firstPage.getBaseline())
            return firstPage.lookupSideState(py);

        return secondPage.lookupSideState(py - firstPage.getBaseline());
    }

    /**
     * Hit tests return -1 for points outside both halves. A hit on the second page is shifted up
     * by the first page's count so that it matches the concatenated index space.
     */
    @Override
    public int lineAt(Point point) {
        Logger.getInstance().trace(getTag());


        if (!isLoading()) return -1;

        if (isInFirst(point))
            return firstPage.lineAt(toFirst(point));
        else
        if (isInSecond(point)) {
            int index = secondPage.lineAt(toSecond(point));
            return  index >= 0 ? index + firstPage.getHeight() : -1;
        }

        return -1;
    }

    @Override
    public int hitTestIndex(Point point, int height) {
        Logger.getInstance().trace(getTag());


        if (!isLoading()) return -1;

        if (isInFirst(point))
            return firstPage.hitTestIndex(toFirst(point), height);
        else
        if (isInSecond(point)) {
            int index = secondPage.hitTestIndex(toSecond(point), height);
            return  index >= 0 ? index + firstPage.getRight() : -1;
        }

        return -1;
    }

    @Override
    public int charIndexAt(Point point) {
        Logger.getInstance().trace(getTag());


        if (!isLoading()) return -1;

        if (isInFirst(point))
            return firstPage.charIndexAt(toFirst(point));
        else
        if (isInSecond(point)) {
            int index = secondPage.charIndexAt(toSecond(point));
            return  index >= 0 ? index + firstPage.getDepth() : -1;
        }

        return -1;
    }

    @Override
    public int getOffsetAt(Point point) {
        Logger.getInstance().trace(getTag());


        if (!isLoading()) return -1;

        if (isInFirst(point))
            return firstPage.getOffsetAt(toFirst(point));
        else
        if (isInSecond(point)) {
            int index = secondPage.getOffsetAt(toSecond(point));
            return  index >= 0 ? index + firstPage.getTop() : -1;
        }

        return -1;
    }

    @Override
    public int columnAt(Point point) {
        Logger.getInstance().trace(getTag());


        if (!isLoading()) return -1;

        if (isInFirst(point))
            return firstPage.columnAt(toFirst(point));
        else
        if (isInSecond(point)) {
            int index = secondPage.columnAt(toSecond(point));
            return  index >= 0 ? index + firstPage.getWidth() : -1;
        }

        return -1;
    }

    @Override
    public int wordAt(Point point) {
        Logger.getInstance().trace(getTag());


        if (!isLoading()) return -1;

        if (isInFirst(point))
            return firstPage.wordAt(toFirst(point));
        else
        if (isInSecond(point)) {
            int index = secondPage.wordAt(toSecond(point));
            return  index >= 0 ? index + firstPage.getPageCount() : -1;
        }

        return -1;
    }

    @Override
    public PageHit hitTest(Point point) {
        Logger.getInstance().trace(getTag());

        if (!isLoading()) return null;

        if (isInFirst(point))
            return firstPage.hitTest(toFirst(point));
        else
        if (isInSecond(point))
            return secondPage.hitTest(toSecond(point));

        return null;
    }

    /**
     * Returns the first page's index if found. Otherwise it returns the second page's index,
     * offset by the first page's top count.
     */
    @Override
    public int indexOf(Range range) {
        Logger.getInstance().trace(getTag());

        if (!isLoading()) return -1;

        int index = firstPage.indexOf(range);
        if (index >= 0)
            return index;

        index = secondPage.indexOf(range);
        return index >= 0 ? index + firstPage.getTop() : -1;
    }

    @Override
    protected void onDetach() {
        if (!isLoading()) return;

        firstPage.onDetach();
        secondPage.onDetach();
    }

    /**
     * Splits the bounds at their horizontal centre. For example, bounds 0..1000 give left 0..500
     * and right 500..1000. Both Rects are replaced, not mutated, so copies held by callers stay
     * unchanged.
     */
    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        leftBounds = new Rect(bounds.left, bounds.top, bounds.centerX(), bounds.bottom);
        rightBounds = new Rect(bounds.centerX(), bounds.top, bounds.right, bounds.bottom);
    }

    @Override
    public boolean isExpanded() {
        Logger.getInstance().trace(getTag());

        if (!isLoading()) return false;

        return firstPage.isExpanded() || secondPage.isExpanded();
    }

    /**
     * The half where firstPage is drawn. Before the pages exist it falls back to the left half. It
     * returns the stored Rect itself, so callers that mutate the result must copy it first.
     */
    @Override
    public Rect getHighlightRect() {
        if (!isStart()) return leftBounds;
        if (firstPage == firstAltPage) return leftBounds;
        return rightBounds;
    }


    @Override
    public boolean isBlank() {
        Logger.getInstance().trace(getTag());

        return loadState.isDirty();
    }

    /**
     * A released spread never reports loading. Before onLoaded it also returns false, because the
     * pages are still null.
     */
    @Override
    public boolean isLoading() {
        Logger.getInstance().trace(getTag());

        if (loadState.isDirty()) return false;  // dans ce state, systématiquement non loading.
        if (!isStart()) return false;

        return firstPage.isLoading() && secondPage.isLoading();
    }

    /**
     * Only valid after onLoaded; before that it returns null.
     */
    public FlowPageView getFirstPage()
    {
        Logger.getInstance().trace(getTag());

        assert(isStart());
        return firstPage;
    }

    public FlowPageView getSecondPage()
    {
        Logger.getInstance().trace(getTag());

        assert(isStart());
        return secondPage;
    }

    @Override
    public PageDrawable isNotEnd()
    {
        return getFirstPage();
    }

    @Override
    public PageDrawable getNextPage()
    {
        return getSecondPage();
    }

    /**
     * Idempotent: the dirty mark is checked first, so a second call does nothing. If onLoaded has
     * not run yet, the pages are released later by its posted runnable.
     */
    @Override
    public void release() {
        Logger.getInstance().trace(getTag());

        if (loadState.isDirty()) return;

        loadState.markDirty();

        if (isStart())  {
            firstPage.release();
            secondPage.release();
        }

        engine.detach(UiThread.getHandler());
    }

    @Override
    public Rect getTopEdgeBounds(int position) {
        Logger.getInstance().trace(getTag());

        if (!isReady()) return new Rect();

        if (position < firstPage.getPageCount())
            return firstPage.getTopEdgeBounds(position);

        Rect bounds = new Rect(secondPage.getTopEdgeBounds(position - firstPage.getPageCount()));
        offsetBySecond(bounds);

        return bounds;
    }

    @Override
    public Rect getBottomBounds(int position) {
        Logger.getInstance().trace(getTag());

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

    @Override
    public Rect getSpanBounds(int position) {
        Logger.getInstance().trace(getTag());

        if (!isReady()) return new Rect();

        if (position < firstPage.getBottom()) {
            Rect ret = new Rect(firstPage.getSpanBounds(position));
            offsetByFirst(ret);
            return ret;
        }

        Rect bounds = new Rect(secondPage.getSpanBounds(position - firstPage.getBottom()));
        offsetBySecond(bounds);

        return bounds;
    }

    @Override
    public int getLeftEdgeBounds(int position) {
        Logger.getInstance().trace(getTag());

        if (!isReady()) return -1;

        if (position < firstPage.getPageCount())
            return firstPage.getLeftEdgeBounds(position);

        return secondPage.getLeftEdgeBounds(position - firstPage.getPageCount());
    }

    /**
     * An item is mapped to the full half that holds its page, not to its own rect.
     */
    @Override
    public Rect boundsOf(PageItem item) {
        Logger.getInstance().trace(getTag());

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
     * When a range spans both pages, it is clipped to each page's own selection extent. Each page
     * resolves its own piece, and the rectangles are shifted into the corresponding half before
     * concatenation.
     */
    @Override
    public Rect[] getRects(Range range) {
        Logger.getInstance().trace(getTag());

        assert (isLoading());
        assert (range != null);

        if (!isLoading()) return new Rect[0];

        if (range == null || range.isEmpty()) return new Rect[0];

        if (firstSelection().covers(range) && secondSelection().covers(range)) {
            FlowRange range1 = FlowRange.intersect((FlowRange) range, new FlowRange(firstSelection().getStart(), firstSelection().getEnd()));
            FlowRange range2 = FlowRange.intersect((FlowRange) range, new FlowRange(secondSelection().getStart(), secondSelection().getEnd()));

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
        if (firstSelection().covers(range)) {
            Rect[] rct1 = firstPage.getRects(range);

            offsetByFirst(rct1);
            return rct1;
        }
        else
        if (secondSelection().covers(range)) {
            Rect[] rct2 = secondPage.getRects(range);

            offsetBySecond(rct2);
            return rct2;
        }
        else
            return new Rect[0];
    }

    @Override
    public String getTitle() {
        Logger.getInstance().trace(getTag());

        if (!isReady())  return "";

        return firstPage.getTitle() + secondPage.getTitle();
    }

    @Override
    public int getHeight() {
        Logger.getInstance().trace(getTag());

        assert (isLoading());
        if (!isLoading()) return 0;

        return firstPage.getHeight() + secondPage.getHeight();
    }

    @Override
    public String getPath() {
        Logger.getInstance().trace(getTag());

        if (!isReady())  return "";

        return firstPage.getPath() + secondPage.getPath();
    }

    @Override
    public int getWidth() {
        Logger.getInstance().trace(getTag());

        assert (isLoading());

        if (!isLoading()) return 0;

        return firstPage.getWidth() + secondPage.getWidth();
    }

    @Override
    public PageDescriptor getDescriptor() {
        Logger.getInstance().trace(getTag());

        return engine.getDescriptor();
    }

    /**
     * Returns a whole half, not the page's own content rect: the first non-empty page wins, in
     * reading order.
     */
    @Override
    public Rect getContentBounds() {
        Logger.getInstance().trace(getTag());

        if (!isLoading()) return new Rect(0, 0, 0, 0);

        if (!firstPage.getContentBounds().isEmpty())
            return getHighlightRect();

        if (!secondPage.getContentBounds().isEmpty())
            return getSelectionRect();

        return new Rect(0, 0, 0, 0);
    }

    /**
     * Prefers the second page's focus over the first page's.
     */
    @Override
    public Rect getFocusBounds() {
        Logger.getInstance().trace(getTag());

        if (!isLoading()) return new Rect(0, 0, 0, 0);

        if (!secondPage.getFocusBounds().isEmpty()) {
            Rect bounds = secondPage.getFocusBounds();
            offsetBySecond(bounds);
            return bounds;
        }

        if (!firstPage.getFocusBounds().isEmpty()) {
            Rect bounds = firstPage.getFocusBounds();
            offsetByFirst(bounds);
            return bounds;
        }

        return new Rect(0, 0, 0, 0);
    }

    /**
     * The half where secondPage is drawn, which is always the opposite of getHighlightRect().
     * Before load it is the right half.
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

    @Override
    public long getDuration() {
        Logger.getInstance().trace(getTag());

        assert (isLoading());

        if (!isLoading()) return -1;

        return firstPage.getDuration();
    }

    @Override
    public int getRight() {
        Logger.getInstance().trace(getTag());


        if (!isLoading()) {
            return 0;
        }
        return firstPage.getRight() + secondPage.getRight();
    }

    @Override
    public int getDepth() {
        Logger.getInstance().trace(getTag());

        if (!isLoading()) return 0;
        return firstPage.getDepth() + secondPage.getDepth();
    }

    @Override
    public int getTop() {
        Logger.getInstance().trace(getTag());

        if (!isLoading()) return 0;
        return firstPage.getTop() + secondPage.getTop();
    }

    @Override
    public int getLeft() {
        Logger.getInstance().trace(getTag());

        if (!isLoading()) return 0;
        return firstPage.getLeft() + secondPage.getLeft();
    }

    @Override
    public int getBaseline() {
        Logger.getInstance().trace(getTag());

        if (!isLoading()) return 0;
        return firstPage.getBaseline() + secondPage.getBaseline();
    }

    @Override
    public int getBottom() {
        Logger.getInstance().trace(getTag());

        if (!isLoading()) return 0;
        return firstPage.getBottom() + secondPage.getBottom();
    }

    @Override
    public int getPageCount() {
        Logger.getInstance().trace(getTag());


        if (!isReady())  return 0;

        return firstPage.getPageCount() + secondPage.getPageCount();
    }

    /**
     * May block through awaitReady() when the pages are not yet loading. It returns true only if,
     * after waiting, both pages are ready and isLoading() holds.
     */
    @Override
    public boolean isReady() {
        Logger.getInstance().trace(getTag());


        if (isLoading()) {
            return true;
        }

        if (!awaitReady())
            return false;

        if (!firstPage.isReady())
            return false;

        if (!secondPage.isReady())
            return false;

        return isLoading();
    }

    /**
     * The taller page decides the height, because both pages share the same vertical span.
     */
    @Override
    public int getIntrinsicHeight() {
        Logger.getInstance().trace(getTag());


        if (!isLoading()) return super.getIntrinsicHeight();

        int left = firstPage.getIntrinsicHeight();
        int right = secondPage.getIntrinsicHeight();

        return Math.max(left, right);
    }

    /**
     * Two pages side by side, so the width is twice the single-page intrinsic width.
     */
    @Override
    public int getIntrinsicWidth() {
        Logger.getInstance().trace(getTag());

        return super.getIntrinsicWidth() * 2;
    }

    @Override
    public boolean isStart() {
        Logger.getInstance().trace(getTag());


        return  ready;
    }


    /**
     * Builds a two-page spread. The engine is attached to the UI handler here and detached in
     * release(). The future is wrapped in a new DualPageFuture, so getSelection() returns this
     * wrapper and not the argument. Both pages are created later, in onLoaded, so every accessor
     * must check isStart(), isReady() or isLoading() first.
     */
    public SpreadDrawable(Engine engine, DualPageFuture future,
                          NodeCopy nodeCopy, PageTileCache cache,
                          PageCallback listener) {
        assert (engine != null) && (nodeCopy != null);
        assert (future != null) && (future.isResolved());

        Logger.getInstance().trace(getTag());

        this.engine = engine;
        this.engine.attach(UiThread.getHandler());
        this.future = new DualPageFuture(engine, future, 0L);
        this.nodeCopy = nodeCopy;
        // Only invalidation is forwarded from the child pages. Scheduling requests from them are
        // dropped.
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


        // loadState is assigned from the return value of request(), and onLoaded reads it from its
        // posted runnable. The pages exist only after onLoaded has run, which may be after the
        // constructor returns.
        this.loadState = engine.request(this.future, new ChapterListener() {
            @Override
            public void onLoaded(RequestState state) {
                // Merges the two per-page listeners into one spread-level listener. onOpened is
                // forwarded only once both firstPage and secondPage have reported, and onClosed is
                // forwarded at most once, on whichever page closes first.
                PageCallback pageListener = new PageCallback() {
                    private boolean opened0 = false;
                    private boolean opened1 = false;
                    private boolean closed1 = false;

                    @Override
                    public void onOpened(DocumentModel doc, PageDrawable drawable) {
                        if (drawable == SpreadDrawable.this.firstPage) {
                            this.opened0 = true;
                        } else if (drawable == SpreadDrawable.this.secondPage) {
                            this.opened1 = true;
                        }

                        if (this.opened0 && this.opened1) {
                            if (SpreadDrawable.this.listener != null) {
                                SpreadDrawable.this.listener.onOpened(null, SpreadDrawable.this);
                            }
                        }
                    }

                    @Override
                    public void onClosed(DocumentModel doc, PageDrawable drawable) {
                        // closed1 is set only when a listener exists, so with a null listener
                        // every later close is checked again and still does nothing.
                        if (!this.closed1) {
                            if (SpreadDrawable.this.listener != null) {
                                this.closed1 = true;
                                SpreadDrawable.this.listener.onClosed(null, SpreadDrawable.this);
                            }
                        }
                    }
                };

                // Each page gets its own copy of the shared viewport state. The copy that lands in
                // the left half hides the title and footer and is disabled; the copy for the right
                // half hides the header and footer. setViewport preserves these per-page flags.
                NodeCopy altCopy0 = new NodeCopy(SpreadDrawable.this.nodeCopy);
                altCopy0.showTitle = false;
                altCopy0.enabled = false;
                altCopy0.showFooter = false;

                NodeCopy altCopy1 = new NodeCopy(SpreadDrawable.this.nodeCopy);
                altCopy1.showHeader = false;
                altCopy1.showFooter = false;

                // firstPage/secondPage keep reading order, and all index offsets are based on it.
                // firstAltPage/secondAltPage keep screen halves (left/right). With writing mode 1
                // the second page is placed on the left, so firstPage == secondAltPage.
                // getHighlightRect and getSelectionRect depend on this identity check.
                if (engine.getConfig().getPageStyle().getWritingMode() == 1) {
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

                // ready must be set before the latch is released, so that a waiter woken by
                // countDown sees it. The latch may not exist yet; a waiter that creates it later
                // checks ready first.
                ready = true;

                synchronized (SpreadDrawable.this) {
                    if (readyLatch != null)
                        readyLatch.countDown();
                }

                // The posted runnable can run after release(). In that case the just-built pages
                // are released here, because release() only frees pages that already existed when
                // it ran. Otherwise the callbacks are wired and a redraw is requested.
                SpreadDrawable.this.post(new Runnable() {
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
            public void onChanged(RequestState state) {

            }

            @Override
            public void onReleased(RequestState state) {

            }
        });
    }

    /**
     * Each half draws either its page or, if that page is not loading, the shared placeholder
     * drawable from nodeCopy. Bounds are set on every frame because the halves can swap or resize.
     * The result ORs the two pages' draw flags; a half that drew the placeholder contributes 2.
     */
    @Override
    protected int drawPage(Canvas canvas, long elapsedTime) {
        int height0 = 2, height1 = 2;

        if (firstPage != null && firstPage.isLoading()) {
            firstPage.setBounds(getHighlightRect());
            firstPage.render(canvas, elapsedTime);
            height0 = firstPage.getDrawFlags();
        }
        else {
            nodeCopy.drawable.setBounds(getHighlightRect());
            nodeCopy.drawable.draw(canvas);
        }

        if (secondPage != null && secondPage.isLoading()) {
            secondPage.setBounds(getSelectionRect());
            secondPage.render(canvas, elapsedTime);
            height1 = secondPage.getDrawFlags();
        }
        else {
            nodeCopy.drawable.setBounds(getSelectionRect());
            nodeCopy.drawable.draw(canvas);
        }

        return height0 | height1;
    }

    /**
     * Waits for loading on a pool thread, so the UI thread is not blocked, then runs the
     * animations on the UI thread. The second page starts only after the first page's animation
     * ends. onError runs if the pages never became available.
     */
    @Override
    public void animate(Runnable onEnd, Runnable onError) {
        Logger.getInstance().trace(getTag());


        ThreadPool.execute(new Runnable() {

            @Override
            public void run() {
                synchronized (SpreadDrawable.this) {
                    if (readyLatch == null) {
                        readyLatch = new CountDownLatch(1);
                    }
                }

                while (!ready && !loadState.isDirty() && engine.running && !engine.isClosed()) {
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
     * Both points are in spread coordinates and are mapped by screen half, not by reading order.
     * Outside the loaded state, or when a point lies in neither half, an empty zero range is
     * returned.
     */
    @Override
    public Range rangeBetween(Point one, Point two) {
        Logger.getInstance().trace(getTag());


        if (!isLoading()) {
            return new FlowRange(new PointLong(0L, 0L, 0L), new PointLong(0L, 0L, 0L));
        }

        // Both ends lie in one half: the selection is built on that half's page alone.
        if (isInLeft(one) && !isInRight(two)) {
            return firstAltPage.createRangeBetween(toLeft(one), toLeft(two));
        }
        else if (isInRight(one) && !isInLeft(two)) {
            return secondAltPage.createRangeBetween(toRight(one), toRight(two));
        }
        else if (isInLeft(one) && isInRight(two)) {
            FlowRange range0 = firstAltPage.createRangeBetween(toLeft(one),
                    new Point(firstAltPage.getDescriptor().getPageRect().right, firstAltPage.getDescriptor().getPageRect().bottom));
            FlowRange range1 = secondAltPage.createRangeBetween(new Point(secondAltPage.getDescriptor().getPageRect().left,
                            secondAltPage.getDescriptor().getPageRect().top),
                    toRight(two));
            assert (range0 != null) && (range1 != null);
            return FlowRange.union(range0, range1);
        }
        else if (isInRight(one) && isInLeft(two)) {
            FlowRange range0 = firstAltPage.createRangeBetween(toLeft(two),
                            new Point(firstAltPage.getDescriptor().getPageRect().right, firstAltPage.getDescriptor().getPageRect().bottom));
            FlowRange range1 = secondAltPage.createRangeBetween(new Point(secondAltPage.getDescriptor().getPageRect().left,
                            secondAltPage.getDescriptor().getPageRect().top),
                    toRight(one));
            assert (range0 != null) && (range1 != null);

            return FlowRange.union(range0, range1);
        }

        return new FlowRange(new PointLong(0L, 0L, 0L), new PointLong(0L, 0L, 0L));
    }

    /**
     * Screen-half tests, used where left/right placement matters regardless of reading order.
     */
    private boolean isInLeft(Point point) {
        return leftBounds.contains(point.x, point.y);
    }

    private boolean isInRight(Point point) {
        return rightBounds.contains(point.x, point.y);
    }

    /**
     * Reading-order tests: the half that currently holds firstPage or secondPage.
     */
    private boolean isInFirst(Point point) {
        return getHighlightRect().contains(point.x, point.y);
    }

    private boolean isInSecond(Point point) {
        return getSelectionRect().contains(point.x, point.y);
    }

    /**
     * Converts spread coordinates to page-local coordinates by subtracting the half's origin.
     * fromFirst and fromSecond reverse this.
     */
    private Point toFirst(Point point) {
        Rect bounds = getHighlightRect();
        return new Point(point.x - bounds.left, point.y - bounds.top);
    }

    /**
     * Shifts the given rects in place by the half's origin.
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


    @Override
    public Range getPoints() {
        Logger.getInstance().trace(getTag());


        if (!isReady()) {
            return new FlowRange();
        }
        return new FlowRange(future.loadFirstPageInfo(), future.loadSecondPageInfo());
    }

    @Override
    public LayoutInfo getViewportState() {
        Logger.getInstance().trace(getTag());


        return nodeCopy;
    }

    /**
     * The new viewport replaces the shared state. Each page keeps its own header, title and
     * enabled flags, as set up in onLoaded, and receives the rest from the new viewport.
     */
    @Override
    public void setViewport(LayoutInfo viewport) {
        Logger.getInstance().trace(getTag());


        if (!isReady())
            return;

        nodeCopy = (NodeCopy) viewport;

        NodeCopy firstStateCopy = new NodeCopy(nodeCopy);
        firstStateCopy.showHeader = firstPage.getViewportState().showHeader;
        firstStateCopy.showTitle = firstPage.getViewportState().showTitle;
        firstStateCopy.enabled = ((NodeCopy) firstPage.getViewportState()).enabled;

        NodeCopy secondStateCopy = new NodeCopy(nodeCopy);
        secondStateCopy.showHeader = secondPage.getViewportState().showHeader;
        secondStateCopy.showTitle = secondPage.getViewportState().showTitle;
        secondStateCopy.enabled = ((NodeCopy) secondPage.getViewportState()).enabled;

        firstPage.setViewport(firstStateCopy);
        secondPage.setViewport(secondStateCopy);
    }

    @Override
    public void setInverted(boolean inverted) {
        if (isStart()) {
            firstPage.setInverted(inverted);
            secondPage.setInverted(inverted);
        }

    }

    @Override
    public CharSequence getText() {
        Logger.getInstance().trace(getTag());


        if (!isReady()) {
            return "";
        }
        return TextUtils.concat(firstPage.getText(), secondPage.getText());
    }

    /**
     * Text for a range that spans both pages is built from each page's part, in reading order.
     */
    @Override
    public String textOf(Range range) {
        Logger.getInstance().trace(getTag());

        if (!isReady()) return "";
        if (range == null || range.isEmpty()) return "";

        String ret = "";

        if (firstSelection().covers(range) && secondSelection().covers(range)) {
            FlowRange range1 = FlowRange.intersect((FlowRange) range, new FlowRange(firstSelection().getStart(), secondSelection().getEnd()));
            FlowRange range2 = FlowRange.intersect((FlowRange) range, new FlowRange(secondSelection().getStart(), secondSelection().getEnd()));

            ret = getFirstPage().textOf(range1) + getSecondPage().textOf(range2);
        }
        else
        if (firstSelection().covers(range)) {
            ret = firstPage.textOf(range);
        }
        else if (secondSelection().covers(range)) {
            ret = secondPage.textOf(range);
        }

        return ret;
    }

    @Override
    public String extractText(Range range) {
        Logger.getInstance().trace(getTag());

        if (!isReady()) return "";
        if (range == null || range.isEmpty()) return "";

        String ret = "";

        if (firstSelection().covers(range) && secondSelection().covers(range)) {
            FlowRange range1 = FlowRange.intersect((FlowRange) range, new FlowRange(firstSelection().getStart(), firstSelection().getEnd()));
            FlowRange range2 = FlowRange.intersect((FlowRange) range, new FlowRange(secondSelection().getStart(), secondSelection().getEnd()));

            ret = firstPage.extractText(range1) + secondPage.extractText(range2);
        }
        else
        if (firstSelection().covers(range)) {
            ret = firstPage.textOf(range);
        }
        else if (secondSelection().covers(range)) {
            ret = secondPage.textOf(range);
        }

        return ret;
    }

    @Override
    public PageSpan getSelection() {
        Logger.getInstance().trace(getTag());


        return future;
    }

    /**
     * The second page is checked before the first, so a range covered by both pages maps to a
     * point on the second page.
     */
    @Override
    public Point getPointsForRange(Range range) {
        Logger.getInstance().trace(getTag());

        assert(isLoading());

        if (secondSelection().covers(range)) {
            return fromSecond(secondPage.getPointsForRange(range));
        }
        else if (firstSelection().covers(range)) {
            return fromFirst(firstPage.getPointsForRange(range));
        }

        return new Point();
    }

    /**
     * A range spanning both pages gives the union of both halves' bounds, in spread coordinates.
     */
    @Override
    public Rect boundsOfRange(Range range) {
        Logger.getInstance().trace(getTag());

        assert(isLoading());
        assert(range != null);

        if (!isLoading()) return new Rect();
        if (range == null || range.isEmpty()) return new Rect();

        if (firstSelection().covers(range) && secondSelection().covers(range)) {
            FlowRange range1 = FlowRange.intersect((FlowRange) range, new FlowRange(firstSelection().getStart(), firstSelection().getEnd()));
            FlowRange range2 = FlowRange.intersect((FlowRange) range, new FlowRange(secondSelection().getStart(), secondSelection().getEnd()));

            Rect bounds1 = firstPage.boundsOfRange(range1);
            Rect bounds2 = secondPage.boundsOfRange(range2);

            offsetByFirst(bounds1);
            offsetBySecond(bounds2);

            Rect ret = new Rect(bounds1);
            ret.union(bounds2);
            return ret;
        }
        else
        if (firstSelection().covers(range)) {
            Rect bounds = firstPage.boundsOfRange(range);

            offsetByFirst(bounds);
            return bounds;
        }
        else if (secondSelection().covers(range)) {
            Rect bounds = secondPage.boundsOfRange(range);

            offsetBySecond(bounds);
            return bounds;
        }
        else
            return new Rect();
    }

    /**
     * Unlike getPointsForRange, this checks the first page before the second.
     */
    @Override
    public Point getPointsOf(Range range) {
        Logger.getInstance().trace(getTag());

        assert(isLoading());

        if (firstSelection().covers(range)) {
            return fromFirst(firstPage.getPointsOf(range));
        }
        else if (secondSelection().covers(range)) {
            return fromSecond(secondPage.getPointsOf(range));
        }

        return new Point();
    }

    @Override
    public Range toRange(Point point) {
        Logger.getInstance().trace(getTag());

        if (!isLoading()) return new FlowRange(new PointLong(0L, 0L, 0L), new PointLong(0L, 0L, 0L));

        if (isInFirst(point)) {
            return firstPage.hitTestTextRange(toFirst(point));
        }
        else
        if (isInSecond(point)) {
            return secondPage.hitTestTextRange(toSecond(point));
        }

        return new FlowRange(new PointLong(0L, 0L, 0L), new PointLong(0L, 0L, 0L));
    }

    @Override
    public List<LayoutNode> getChapters() {
        Logger.getInstance().trace(getTag());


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
        Logger.getInstance().trace(getTag());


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

    private PageExtent firstSelection() {
        return (PageExtent) firstPage.getSelection();
    }

    private PageExtent secondSelection() {
        return (PageExtent) secondPage.getSelection();
    }

    /**
     * Blocks the calling thread until onLoaded has built the pages. It gives up if the load is
     * released or the engine stops. It waits in 1-second slices so those exit conditions are
     * re-checked, and interrupts are swallowed. Returns whether the pages exist.
     */
    public boolean awaitReady() {
        Logger.getInstance().trace(getTag());

        if (isStart()) return true;

        // The latch is created lazily under the same lock that onLoaded uses to count it down.
        // Re-checking ready inside the lock avoids creating a latch after the countdown has
        // already happened.
        synchronized (this) {
            if (ready) return true;

            if (readyLatch == null) {
                readyLatch = new CountDownLatch(1);
            }
        }

        while (!ready && !loadState.isDirty() && engine.running && !engine.isClosed()) {
            try {
                readyLatch.await(1, TimeUnit.SECONDS);
            } catch (InterruptedException ignore) {
            }
        }

        return isStart();
    }

    @Override
    public Rect expandRect(Rect rect) {
        Logger.getInstance().trace(getTag());

        return new Rect(rect);
    }

    @Override
    public Rect intersectRect(Rect rect) {
        Logger.getInstance().trace(getTag());

        return new Rect(rect);
    }

}
