/*
 * Builds two page items from a host entry once an asynchronous load completes, draws them into the
 * left and right halves of its bounds, and answers text, range and geometry queries by delegating
 * to the half that a point or range falls in. The constructor adds a token to the host and starts
 * the load. The completion callback builds both halves, sets the loaded flag, counts down any
 * waiting latch, then on the main thread either attaches the invalidation callback or releases the
 * halves. Ranges are clipped to each half before delegation, and returned rects are shifted into
 * pair coordinates by that half's bounds origin.
 */
package app.pdf.render.pagepair;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.reader.core.thread.ThreadPool;
import app.reader.common.util.UiThread;
import app.reader.core.log.Logger;
import app.pdf.layout.page.CharBox;
import app.pdf.layout.page.DocumentModel;
import app.pdf.layout.page.DocumentSource;
import app.pdf.layout.page.ExtendedPageItem;
import app.pdf.layout.page.LayoutInfo;
import app.pdf.layout.page.PageNavigator;
import app.pdf.layout.page.BitmapPageItem;
import app.pdf.layout.page.PageNode;
import app.pdf.layout.page.Range;
import app.pdf.layout.page.RenderedItem;
import app.pdf.layout.page.PageItem;
import app.pdf.layout.page.PageCallback;
import app.pdf.layout.page.PageSpan;
import app.pdf.layout.page.RendererProvider;
import app.pdf.layout.page.PageTileCache;
import app.pdf.layout.page.PageHandle;
import app.pdf.layout.page.FileEntry;
import app.pdf.layout.page.SelectionRange;
import app.pdf.layout.page.PageDescriptor;
import app.pdf.core.layout.page.txt.PagePairItem;

/**
 * Draws two pages side by side as one unit. Each half is a PagePairItem that owns its own rendering,
 * and this class splits the bounds between them and maps points and rects between pair coordinates
 * and each half's local coordinates. Nearly every method must run on the main thread, as the
 * checks enforce.
 */
public class PagePairDrawable extends PageHandle implements PageNavigator {

    /**
     * Supplies the load through release and is given a token for the current UI thread in the
     * constructor; release removes that token again. Its active and ready flags also end the wait
     * loops in isLoadedOrWait and animate.
     */
    private final PageEntry host;
    /**
     * Shared layout options for the pair. Each half gets its own copy with edge flags adjusted,
     * setViewport replaces this reference, and drawPage reads its background color and placeholder
     * from it.
     */
    private LayoutOptions options = null;
    private final PageTileCache renderListener;
    /**
     * Attached to both halves once they are built, so an invalidate from either half redraws the
     * whole pair. Scheduling requests from the halves are ignored.
     */
    private final Drawable.Callback invalidateCallback = new Drawable.Callback() {
        @Override
        public void invalidateDrawable (Drawable who) {
            invalidateSelf();
        }

        @Override
        public void scheduleDrawable (Drawable who, Runnable what, long when) {

        }

        @Override
        public void unscheduleDrawable (Drawable who, Runnable what) {

        }
    };
    /**
     * Handle for the host load. Once it reports finished, isRendered gives false, isBlank gives
     * true, release returns early, and the completion step releases the halves instead of showing
     * them.
     */
    private OffsetBase loadTask = null;
    /**
     * Copy of the constructor's span with a 0 offset. getFirst and getSecond supply the spans for
     * the left and right halves, and getRange reads the two start positions from it.
     */
    private final LayoutSpan document;
    private final PageCallback listener;
    private boolean pending = false;
    /**
     * Both halves stay null until the load completes, and they are assigned on the thread that
     * delivers the completion. Every method that dereferences them first checks isStart,
     * isRendered or isReady, or asserts one of them.
     */
    private PagePairItem leftPage = null;
    private PagePairItem rightPage = null;
    /**
     * Both halves start as empty rects, so anything drawn before the first bounds change lands in
     * an empty area. onBoundsChange replaces these objects rather than mutating them.
     */
    private Rect leftBounds = new Rect();
    private Rect rightBounds = new Rect();
    /**
     * Becomes true only after both halves are assigned; isStart simply returns it.
     */
    private boolean loaded = false;
    /**
     * Created lazily by the first waiter, under this object's lock. The completion callback counts
     * it down under the same lock, so every waiter either sees loaded already true or holds a
     * latch that will be released.
     */
    private CountDownLatch loadLatch = null;
    private Paint paint = new Paint();

    public PagePairDrawable (
            final PageEntry host,
            final LayoutSpan span,
            final LayoutOptions options,
            final PageTileCache renderListener,
            final PageCallback callback
    ) {
        // These checks only run when assertions are enabled. Host and options must be non-null,
        // and the span must report isStart.
        assert host != null && options != null;
        assert span != null && span.isStart();

        Logger.get().check(isMainThread());

        this.host = host;
        // The matching removeToken happens in release, which skips it when the load task has
        // already finished.
        this.host.addToken(UiThread.current());
        document = new LayoutSpan(this.host, span, 0L);
        this.options = options;
        this.renderListener = renderListener;
        this.listener = callback;
        // The load's completion builds both halves. Failure and cancellation do nothing, so loaded
        // stays false in those cases.
        this.loadTask = this.host.release(
                document,
                new PageAnnotation() {
                    @Override
                    public void onComplete (
                            final OffsetBase downloadStore
                    ) {
                        // Forwards open and close events from either half to the pair's listener,
                        // passing a null document and this pair as the drawable. Listeners
                        // therefore see a single handle rather than two halves.
                        final PageCallback mutedCallback = new PageCallback() {
                            @Override
                            public void onOpen (DocumentModel document, PageHandle drawable) {
                                if (PagePairDrawable.this.listener != null) {
                                    PagePairDrawable.this.listener.onOpen(
                                            null,
                                            PagePairDrawable.this
                                    );
                                }
                            }

                            @Override
                            public void onClose (DocumentModel document, PageHandle drawable) {
                                if (PagePairDrawable.this.listener != null) {
                                    PagePairDrawable.this.listener.onClose(
                                            null,
                                            PagePairDrawable.this
                                    );
                                }
                            }
                        };

                        // Each half keeps only its outer edge flag from the shared options. The
                        // left half clears rightEdge and the right half clears leftEdge, and both
                        // clear centerEdge.
                        final LayoutOptions leftOptions  = new LayoutOptions(PagePairDrawable.this.options);
                        leftOptions.rightEdge = false;
                        leftOptions.centerEdge = false;

                        final LayoutOptions rightOptions = new LayoutOptions(PagePairDrawable.this.options);
                        rightOptions.leftEdge = false;
                        rightOptions.centerEdge = false;

                        rightPage = new PagePairItem(
                                PagePairDrawable.this.host,
                                PagePairDrawable.this.document.getSecond(),
                                rightOptions,
                                PagePairDrawable.this.renderListener,
                                mutedCallback
                        );
                        leftPage = new PagePairItem(
                                PagePairDrawable.this.host,
                                PagePairDrawable.this.document.getFirst(),
                                leftOptions,
                                PagePairDrawable.this.renderListener,
                                mutedCallback
                        );

                        // Set only after both fields are assigned, so any reader that sees true
                        // and follows this ordering finds both halves non-null.
                        loaded = true;

                        // Setting loaded before taking the lock closes the gap with a waiter. If
                        // the waiter locked first, its latch exists here and is counted down. If
                        // this block ran first, the waiter's locked check sees loaded as true.
                        synchronized (PagePairDrawable.this) {
                            if (loadLatch != null) {
                                loadLatch.countDown();
                            }
                        }

                        // If release ran before the halves existed, it skipped them, and the
                        // finished task makes this step release them instead. Otherwise the halves
                        // are hooked to invalidateCallback and the pair is redrawn once with both
                        // halves present.
                        PagePairDrawable.this.postToMain(new Runnable() {
                            @Override
                            public void run () {
                                if (loadTask.isFinished()) {
                                    leftPage.release();
                                    rightPage.release();
                                } else {
                                    leftPage.setCallback(invalidateCallback);
                                    rightPage.setCallback(invalidateCallback);
                                    invalidateSelf();
                                }
                            }
                        });
                    }

                    // With no countdown on failure or cancellation, waiters only leave their loops
                    // when the task is finished, the host is inactive, or the host is ready.
                    @Override
                    public void onFailed (OffsetBase downloadStore) {

                    }

                    @Override
                    public void onCancel (OffsetBase downloadStore) {

                    }
                }
        );

    }

    /**
     * Blocks the calling thread until the halves exist or the wait can no longer succeed. It
     * returns whether the halves were built.
     */
    public boolean isLoadedOrWait () {
        Logger.get().check(isMainThread());

        if (isStart()) {
            return true;
        }

        synchronized (this) {
            if (loaded) {
                return true;
            }

            if (loadLatch == null) {
                loadLatch = new CountDownLatch(1);
            }
        }

        // The wait is repeated in one-second slices because the latch is only counted down on
        // success. For example, after a failed load the loop exits within about a second of the
        // host becoming inactive or ready, and the method returns false.
        while (!loaded && !loadTask.isFinished() && host.active && !host.isReady()) {
            try {
                // An interrupt is swallowed and the loop simply rechecks its conditions.
                loadLatch.await(1L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // ignore
            }
        }

        return isStart();
    }
    /**
     * Returns null when called before the load completes with assertions disabled; getRightPage
     * behaves the same way.
     */
    public PagePairItem getLeftPage () {
        Logger.get().check(isMainThread());
        assert isStart();
        return leftPage;
    }
    public PagePairItem getRightPage () {
        Logger.get().check(isMainThread());
        assert isStart();
        return rightPage;
    }

    @Override
    public boolean isStart () {
        Logger.get().check(isMainThread());

        return loaded;
    }

    @Override
    public int hitTestIndex (Point point, int from) {
        Logger.get().check(isMainThread());

        // The pair exposes no hit index of its own, so this is always -1.
        return -1;
    }

    @Override
    protected int drawPage (Canvas canvas, long time) {
        // Falls back to a mid gray with each channel at 0x66 when the options carry a zero
        // background color.
        paint.setColor(
                options.backgroundColor != 0
                        ? options.backgroundColor
                        : Color.rgb(0x66, 0x66, 0x66)
        );
        paint.setSubpixelText(true);
        paint.setAntiAlias(true);

        // Each half contributes its own draw state, or 2 when its placeholder is drawn instead.
        // The two values are combined with bitwise OR, so a left state of 1 with a right
        // placeholder returns 1 | 2 = 3.
        int r1 = 2;
        int r2 = 2;

        if (leftPage != null && leftPage.isRendered() ) {
            // The bounds are pushed on every frame because onBoundsChange may have replaced
            // leftBounds since the last draw.
            leftPage.setBounds(leftBounds);
            leftPage.drawFrame(canvas, time);
            r1 = leftPage.getDrawState();
        } else {
            // One placeholder drawable serves both halves, so its bounds are reset before each
            // draw.
            options.placeholder.setBounds(leftBounds);
            options.placeholder.draw(canvas);
        }

        if (rightPage != null && rightPage.isRendered()) {
            rightPage.setBounds(rightBounds);
            rightPage.drawFrame(canvas, time);
            r2 = rightPage.getDrawState();
        } else {
            options.placeholder.setBounds(rightBounds);
            options.placeholder.draw(canvas);
        }

        return r1 | r2;
    }

    // Splits the bounds into a left and a right half, one per page.
    @Override
    protected void onBoundsChange (Rect bounds) {
        super.onBoundsChange(bounds);
        // centerX is (left + right) >> 1. For bounds 0..1001 the split is at 500, giving the left
        // half 0..500 and the right half 500..1001, so the odd pixel goes to the right.
        leftBounds = new Rect(bounds.left, bounds.top, bounds.centerX(), bounds.bottom);
        rightBounds = new Rect(bounds.centerX(), bounds.top, bounds.right, bounds.bottom);
    }

    @Override
    public int indexOf (Range pages) {
        Logger.get().check(isMainThread());

        return -1;
    }

    @Override
    public Rect boundsOf (PageItem item) {
        Logger.get().check(isMainThread());
        assert isRendered();

        return new Rect();
    }

    @Override
    public Rect intersectRect (Rect location) {
        Logger.get().check(isMainThread());

        // Returns an unchanged copy, so the caller may mutate the result without touching the
        // argument. expandRect works the same way.
        return new Rect(location);
    }

    @Override
    public Rect expandRect (Rect location) {
        Logger.get().check(isMainThread());

        return new Rect(location);
    }

    private boolean isInLeftBounds (Point point) {
        // Rect.contains treats right and bottom as exclusive. A point exactly on the split x
        // therefore belongs to the right half, not the left.
        return leftBounds.contains(point.x, point.y);
    }

    /**
     * Mutates each rect in place, turning left-half local coordinates into pair coordinates by
     * adding the half's origin.
     */
    private void offsetByLeft (Rect... rects) {
        for (final Rect rect : rects) {
            rect.offset(leftBounds.left, leftBounds.top);
        }
    }

    private LayoutRange getLeftPageInfo () {
        // Casts the half's selection. A selection of any other type throws ClassCastException.
        return (LayoutRange) leftPage.getSelection();
    }
    /**
     * Subtracts the right half's origin. With rightBounds.left at 500 and top at 0, the pair point
     * (620, 40) becomes (120, 40).
     */
    private Point toRightLocal (Point point) {
        return new Point(
                point.x - rightBounds.left,
                point.y - rightBounds.top
        );
    }
    private Point toLeftLocal (Point point) {
        return new Point(
                point.x - leftBounds.left,
                point.y - leftBounds.top
        );
    }

    private void offsetByRight (Rect... rects) {
        for (final Rect rect : rects) {
            rect.offset(rightBounds.left, rightBounds.top);
        }
    }

    private boolean isInRightBounds (Point point) {
        return rightBounds.contains(point.x, point.y);
    }

    private LayoutRange getRightPageInfo () {
        return (LayoutRange) rightPage.getSelection();
    }


    @Override
    public boolean isReady () {
        Logger.get().check(isMainThread());

        if (isRendered()) {
            return true;
        }

        // May block in isLoadedOrWait. Both halves are asked for readiness before the final
        // rendered check.
        if (!isLoadedOrWait()) {
            return false;
        }

        if (! leftPage.isReady()) {
            return false;
        }

        if (! rightPage.isReady()) {
            return false;
        }

        return isRendered();
    }

    @Override
    public boolean isBlank () {
        Logger.get().check(isMainThread());

        return loadTask.isFinished();
    }

    @Override
    public boolean isRendered () {
        Logger.get().check(isMainThread());
        // The finished check comes first and isStart second, so the halves are never dereferenced
        // while they are still null.
        if (loadTask.isFinished()) {
            return false;
        }

        if (!isStart()) {
            return false;
        }

        return leftPage.isRendered() && rightPage.isRendered();
    }

    @Override
    public void release () {
        Logger.get().check(isMainThread());

        // An early return on a finished task keeps a repeated call from cancelling again or
        // removing the host token twice.
        if (loadTask.isFinished()) {
            return;
        }

        loadTask.cancel();

        // Halves exist only after loading. If they were not built yet, the completion's
        // main-thread step sees the finished task and releases them itself.
        if (isStart()) {
            leftPage.release();
            rightPage.release();
        }

        host.removeToken(UiThread.current());
    }

    @Override
    public app.pdf.layout.page.PdfContainer[] getChildren () {
        Logger.get().check(isMainThread());

        if (! isReady()) {
            return new app.pdf.layout.page.PdfContainer[0];
        }

        // Left children come first, followed by right children. The result length is the sum of
        // the two array lengths.
        final Offset[] leftPositions = leftPage.getChildren();
        final Offset[] rightPositions = rightPage.getChildren();

        final Offset[] total = new Offset[leftPositions.length + rightPositions.length];

        System.arraycopy(leftPositions, 0, total, 0, leftPositions.length);
        System.arraycopy(rightPositions, 0, total, leftPositions.length, rightPositions.length);

        return total;
    }

    @Override
    public PageDescriptor getLayoutInfo () {
        Logger.get().check(isMainThread());

        return host.getProgress();
    }

    @Override
    public String getTitle () {
        Logger.get().check(isMainThread());

        if (!isReady()) {
            return "";
        }

        // The two titles are joined with no separator, so "A" and "B" give "AB". getSubtitle joins
        // its values the same way.
        return leftPage.getTitle() + rightPage.getTitle();
    }

    @Override
    public String getSubtitle () {
        Logger.get().check(isMainThread());

        if (!isReady()) {
            return "";
        }

        return leftPage.getSubtitle() + rightPage.getSubtitle();
    }

    @Override
    public CharSequence getText () {
        Logger.get().check(isMainThread());

        if (!isReady()) {
            return "";
        }

        // TextUtils.concat keeps any spans carried by either half's text.
        return TextUtils.concat(leftPage.getText(), rightPage.getText());
    }

    @Override
    public int getPageIndex () {
        Logger.get().check(isMainThread());
        assert isRendered();

        return 0;
    }

    @Override
    public LayoutInfo getViewport () {
        Logger.get().check(isMainThread());

        return options;
    }

    @Override
    protected void onDetach () {
        // Forwards the detach only when both halves are rendered.
        if (!isRendered()) {
            return;
        }

        leftPage.onDetach();
        rightPage.onDetach();
    }


    @Override
    public void animate (Runnable task, final Runnable start) {
        Logger.get().check(isMainThread());

        // The wait runs on a pool thread so the main thread is not blocked. Control returns to the
        // main thread through UiThread.post.
        ThreadPool.execute(
                new Runnable() {
                    @Override
                    public void run () {
                        // The latch is created lazily, so make sure there is one to wait on.
                        synchronized (PagePairDrawable.this) {
                            // The latch is created here only if loading has not finished, matching
                            // the lock discipline in isLoadedOrWait.
                            if (!loaded && loadLatch == null) {
                                loadLatch = new CountDownLatch(1);
                            }
                        }

                        while (!loaded && !loadTask.isFinished() && host.active && !host.isReady()) {
                            try {
                                loadLatch.await(1L, TimeUnit.SECONDS);
                            } catch (InterruptedException e) {
                                // ignore
                            }
                        }

                        UiThread.post(new Runnable() {
                            @Override
                            public void run () {
                                // If the halves were never built, only start runs, and task is
                                // never run.
                                if (!isStart()) {
                                    start.run();
                                    return;
                                }

                                // Animations are chained. The left half animates first, and its
                                // continuation starts the right half with the caller's task. The
                                // start runnable is handed to both halves.
                                leftPage.animate(
                                        new Runnable() {
                                            @Override
                                            public void run () {
                                                rightPage.animate(task, start);
                                            }
                                        },
                                        start
                                );
                            }
                        });

                    }
                }
        );

    }

    @Override
    public void setViewport (LayoutInfo state) {
        Logger.get().check(isMainThread());

        // Ignored until both halves are ready, and reaching that state may block in
        // isLoadedOrWait.
        if (! isReady()) {
            return;
        }

        // The state must be a LayoutOptions, otherwise the cast throws ClassCastException.
        options = (LayoutOptions) state;

        final LayoutOptions left = new LayoutOptions(options);
        // Each half keeps its current leftEdge and rightEdge, so the outer-edge split set up at
        // construction survives a viewport change. All other settings come from the new state.
        left.leftEdge = leftPage.getViewport().leftEdge;
        left.rightEdge = leftPage.getViewport().rightEdge;

        final LayoutOptions right = new LayoutOptions(options);
        right.leftEdge = rightPage.getViewport().leftEdge;
        right.rightEdge = rightPage.getViewport().rightEdge;

        leftPage.setViewport(left);
        rightPage.setViewport(right);
    }

    @Override
    public void setInverted (boolean inverted) {
        Logger.get().check(isMainThread());

        // Before loading completes the call has no effect on the halves.
        if (isStart()) {
            leftPage.setInverted(inverted);
            rightPage.setInverted(inverted);
        }
    }

    @Override
    public boolean isExpanded () {
        Logger.get().check(isMainThread());

        return false;
    }

    @Override
    public int getLeft () {
        Logger.get().check(isMainThread());

        assert isRendered();

        return 0;
    }

    @Override
    public int getLeftEdgeBounds (int pages) {
        Logger.get().check(isMainThread());

        assert isRendered();

        return -1;
    }

    @Override
    public int getTop () {
        Logger.get().check(isMainThread());

        return 0;
    }

    @Override
    public int getRight () {
        Logger.get().check(isMainThread());

        assert isRendered();

        return 0;
    }

    @Override
    public int getBottom () {
        Logger.get().check(isMainThread());

        return 0;
    }

    @Override
    public int getWidth () {
        Logger.get().check(isMainThread());

        return 0;
    }

    @Override
    public String extractText (Range range) {
        Logger.get().check(isMainThread());

        if (!isReady()) {
            return "";
        }

        if (range == null || range.isEmpty()) {
            return "";
        }

        // A range spanning both halves is clipped to each half's start and end positions. For
        // example, a range 40 to 120 with the left half covering 0 to 100 and the right 100 to 200
        // yields 40 to 100 and 100 to 120. Both the range and the clipping bounds must be
        // PageImage instances for the casts.
        if (getLeftPageInfo().overlaps(range) && getRightPageInfo().overlaps(range)) {
            final PageImage range1 = PageImage.intersect(
                    (PageImage) range,
                    new PageImage(
                            getLeftPageInfo().getStartPosition(),
                            getLeftPageInfo().getEndPosition()
                    )
            );

            final PageImage range2 = PageImage.intersect(
                    (PageImage) range,
                    new PageImage(
                            getRightPageInfo().getStartPosition(),
                            getRightPageInfo().getEndPosition()
                    )
            );

            return leftPage.extractText(range1) + rightPage.extractText(range2);

        } else if (getLeftPageInfo().overlaps(range)) {
            return leftPage.textOf(range);

        } else if (getRightPageInfo().overlaps(range)) {
            return rightPage.textOf(range);

        }

        return "";
    }

    @Override
    public int getOffsetAt (Point point) {
        Logger.get().check(isMainThread());

        return -1;
    }

    @Override
    public int getHeight () {
        Logger.get().check(isMainThread());
        assert isRendered();

        // Assertions are disabled in release builds, so this check is what returns 0 when the
        // halves are not rendered.
        if (! isRendered()) {
            return 0;
        }

        return leftPage.getHeight() +
               rightPage.getHeight();
    }

    @Override
    public String textOf (Range range) {
        Logger.get().check(isMainThread());

        if (!isReady()) {
            return "";
        }

        if (range == null || range.isEmpty()) {
            return "";
        }

        // Splits a range that spans both halves in the same way as extractText and joins the two
        // texts left first. A range touching only one half is passed to that half unchanged.
        if (getLeftPageInfo().overlaps(range) && getRightPageInfo().overlaps(range)) {
            final PageImage range1 = PageImage.intersect(
                    (PageImage) range,
                    new PageImage(
                            getLeftPageInfo().getStartPosition(),
                            getLeftPageInfo().getEndPosition()
                    )
            );

            final PageImage range2 = PageImage.intersect(
                    (PageImage) range,
                    new PageImage(
                            getRightPageInfo().getStartPosition(),
                            getRightPageInfo().getEndPosition()
                    )
            );
            return leftPage.textOf(range1) + rightPage.textOf(range2);

        } else if (getLeftPageInfo().overlaps(range)) {
            return leftPage.textOf(range);

        } else if (getRightPageInfo().overlaps(range)) {
            return rightPage.textOf(range);

        }

        return "";
    }

    @Override
    public long getDuration () {
        Logger.get().check(isMainThread());
        assert isRendered();

        if (! isRendered()) {
            return -1L;
        }

        // Only the left half's duration is reported.
        return leftPage.getDuration();
    }

    @Override
    public Rect getSelectionRect () {
        Logger.get().check(isMainThread());

        return rightBounds;
    }

    @Override
    public Rect getContentBounds () {
        Logger.get().check(isMainThread());

        return new Rect();
    }

    @Override
    public Rect getWordBounds (int index) {
        Logger.get().check(isMainThread());
        return null;
    }

    @Override
    public SelectionRange getSideState (int slot) {
        Logger.get().check(isMainThread());

        assert isRendered();

        return null;
    }

    @Override
    public BitmapPageItem getTopBounds (int section) {
        Logger.get().check(isMainThread());

        assert isRendered();

        return null;
    }

    @Override
    public Rect getPadding () {
        Logger.get().check(isMainThread());

        if (!isRendered()) {
            return new Rect(0, 0, 0, 0);
        }

        // The right half's padding takes precedence, and the left half's is used only when the
        // right one is empty. Either one is shifted into pair coordinates before it is returned.
        if (! rightPage.getPadding().isEmpty()) {
            final Rect padding = rightPage.getPadding();
            offsetByRight(padding);
            return padding;

        } else if (! leftPage.getPadding().isEmpty()) {
            final Rect padding = leftPage.getPadding();
            offsetByLeft(padding);
            return padding;
        }

        return new Rect(0, 0, 0, 0);
    }

    @Override
    public int getDepth () {
        Logger.get().check(isMainThread());

        assert isRendered();

        return 0;
    }

    @Override
    public Rect getRightBounds (int depth) {
        Logger.get().check(isMainThread());
        assert  isRendered();

        return null;
    }

    @Override
    public Rect getHighlightRect () {
        Logger.get().check(isMainThread());

        return leftBounds;
    }

    @Override
    public Point getPointsOf (Range pages) {
        Logger.get().check(isMainThread());
        assert isRendered();

        // Returns the top-left of the first rect. If the first rect is (10, 20, 90, 40), the
        // result is (10, 20), and with no rects it is (0, 0).
        final Point location = new Point();
        final Rect[] rects = getRects(pages);
        if (rects.length < 1) {
            return location;
        }
        location.x = rects[0].left;
        location.y = rects[0].top;

        return location;
    }

    @Override
    public Rect getRowBounds (int row) {
        Logger.get().check(isMainThread());
        return new Rect();
    }

    @Override
    public int getIntrinsicWidth () {
        Logger.get().check(isMainThread());

        // Twice the base width, so a base of 600 gives 1200 for the two side-by-side pages.
        return super.getIntrinsicWidth() * 2;
    }

    @Override
    public Rect getBottomBounds (int row) {
        Logger.get().check(isMainThread());
        assert  isRendered();

        return null;
    }

    @Override
    public Rect getTopEdgeBounds (int col) {
        Logger.get().check(isMainThread());
        assert  isRendered();

        return null;
    }

    @Override
    public PageNode getTile (int tile) {
        Logger.get().check(isMainThread());
        assert isRendered();

        return null;
    }

    @Override
    public Rect getRightEdgeBounds (int glyph) {
        Logger.get().check(isMainThread());
        assert isRendered();

        return null;
    }

    @Override
    public ExtendedPageItem getLinkAt (int link) {
        Logger.get().check(isMainThread());
        return null;
    }

    @Override
    public PageHandle isNotEnd () {
        return getLeftPage();
    }

    @Override
    public DocumentSource locate (Point offset) {
        Logger.get().check(isMainThread());
        return null;
    }

    @Override
    public PageHandle getNextPage () {
        return getRightPage();
    }

    @Override
    public RendererProvider getAnnotationAt (int annotation) {
        Logger.get().check(isMainThread());
        return null;
    }

    @Override
    public Range toRange (Point location) {
        Logger.get().check(isMainThread());
        assert isRendered();

        if (!isRendered()) {
            return new PageImage(
                    new Offset(0L),
                    new Offset(0L)
            );
        }

        // The point is converted to the local coordinates of the half that contains it. A point
        // outside both halves gives an empty range from offset 0 to 0.
        if (isInLeftBounds(location)) {

            final Point local = toLeftLocal(location);

            return leftPage.toRange(local);

        } else if (isInRightBounds(location)) {

            final Point local = toRightLocal(location);

            return rightPage.toRange(local);
        }

        return new PageImage(
                new Offset(0L),
                new Offset(0L)
        );
    }

    @Override
    public Rect getMarkBounds (int mark) {
        Logger.get().check(isMainThread());
        assert isRendered();

        return null;
    }

    @Override
    public int charIndexAt (Point point) {
        Logger.get().check(isMainThread());

        return  -1;
    }

    @Override
    public FileEntry getOutline (int page) {
        Logger.get().check(isMainThread());
        assert isRendered();

        return null;
    }

    @Override
    public int lineAt (Point point) {
        Logger.get().check(isMainThread());
        return -1;
    }

    @Override
    public int wordAt (Point point) {
        Logger.get().check(isMainThread());

        return -1;
    }

    @Override
    public Range rangeBetween (Point s, Point e) {
        Logger.get().check(isMainThread());
        assert isRendered();

        if (!isRendered()) {
            return new PageImage(
                    new Offset(0L),
                    new Offset(0L)
            );
        }

        // The first two cases handle a drag whose end is not in the other half, so the end point
        // is converted into the start half's coordinates even when it lies outside it. For a split
        // at 500, s = (100, 50) with e = (700, 60) skips the first case and reaches the third.
        if (
                isInLeftBounds(s) &&
                !isInRightBounds(e)
        ) {

            final Point leftStart = toLeftLocal(s);
            final Point leftEnd = toLeftLocal(e);

            final PageImage range = leftPage.rangeBetween(leftStart, leftEnd);
            return range;

        } else if (
             isInRightBounds(s) &&
            !isInLeftBounds(e)
        ) {

            final Point rightStart = toRightLocal(s);
            final Point rightEnd = toRightLocal(e);

            return rightPage.rangeBetween(rightStart, rightEnd);

        } else if (
                isInLeftBounds(s) &&
                isInRightBounds(e)
        ) {

            // The left part runs from the start point to the bottom-right of the left half's clip
            // bounds, and the right part runs from the top-left of the right half's clip bounds to
            // the end point. The two parts are then unioned.
            final Point leftStart = toLeftLocal(s);
            final Point leftEnd = new Point(
                    leftPage.getLayoutInfo().getClipBounds().right,
                    leftPage.getLayoutInfo().getClipBounds().bottom
            );

            final Point rightStart = new Point(
                    rightPage.getLayoutInfo().getClipBounds().left,
                    rightPage.getLayoutInfo().getClipBounds().top
            );
            final Point rightEnd = toRightLocal(e);


            final PageImage leftRange = leftPage.rangeBetween(leftStart, leftEnd);
            final PageImage rightRange = rightPage.rangeBetween(rightStart, rightEnd);

            assert leftRange != null && rightRange != null;

            return PageImage.union(leftRange, rightRange);

        } else if (
                isInRightBounds(s) &&
                isInLeftBounds(e)
        ) {

            // This covers a backward drag. The endpoints are swapped so that the left part still
            // starts at the point lying in the left half.
            final Point leftStart = toLeftLocal(e);
            final Point leftEnd = new Point(
                    leftPage.getLayoutInfo().getClipBounds().right,
                    leftPage.getLayoutInfo().getClipBounds().bottom
            );

            final Point rightStart = new Point(
                    rightPage.getLayoutInfo().getClipBounds().left,
                    rightPage.getLayoutInfo().getClipBounds().top
            );
            final Point rightEnd = toRightLocal(s);


            final PageImage leftRange = leftPage.rangeBetween(leftStart, leftEnd);
            final PageImage rightRange = rightPage.rangeBetween(rightStart, rightEnd);

            assert leftRange != null && rightRange != null;

            return PageImage.union(leftRange, rightRange);

        }

        return new PageImage(
                new Offset(0L),
                new Offset(0L)
        );
    }

    @Override
    public Point getPointsForRange (Range pages) {
        Logger.get().check(isMainThread());
        assert isRendered();

        final Point location = new Point();
        final Rect[] rects = getRects(pages);
        if (rects.length < 1) {
            return location;
        }
        // Returns the bottom-right of the last rect, mirroring getPointsOf.
        location.x = rects[rects.length - 1].right;
        location.y = rects[rects.length - 1].bottom;

        return location;
    }

    @Override
    public RenderedItem getCharAt (int index) {
        Logger.get().check(isMainThread());

        return  null;
    }

    @Override
    public Rect getCellBounds (int cell) {
        Logger.get().check(isMainThread());
        return null;
    }

    @Override
    public int columnAt (Point point) {
        return -1;
    }

    @Override
    public Range getRange () {
        // Before the halves are ready this is an empty range. Afterwards it runs from the first
        // span's start to the second span's start.
        if (! isReady()) {
            return new PageImage();
        }

        return new PageImage(
                document.getFirstStart(),
                document.getSecondStart()
        );
    }

    @Override
    public Rect getCaretBounds (int caret) {
        Logger.get().check(isMainThread());
        assert isRendered();

        return null;
    }

    @Override
    public Rect getLineBounds (int line) {
        Logger.get().check(isMainThread());
        return new Rect();
    }

    @Override
    public int getBaseline () {
        Logger.get().check(isMainThread());

        assert isRendered();

        return 0;
    }

    @Override
    public CharBox getPageAt (int page) {
        Logger.get().check(isMainThread());
        return null;
    }

    @Override
    public Rect getLeftBounds (int depth) {
        Logger.get().check(isMainThread());
        assert isRendered();

        return null;
    }

    @Override
    public PageSpan getSelection () {
        Logger.get().check(isMainThread());

        return document;
    }

    @Override
    public Rect[] getRects (Range pages) {
        Logger.get().check(isMainThread());

        assert isRendered();
        assert pages != null;

        // These runtime checks repeat the assertions so that builds without assertions return an
        // empty array instead of failing.
        if (!isRendered()) {
            return new Rect[0];
        }

        if (pages == null || pages.isEmpty()) {
            return new Rect[0];
        }

        // Each half receives only its clipped part of the range. Its rects are shifted by that
        // half's origin and concatenated with the left half's rects first. For example, a
        // left-local rect at x = 10 with the right half starting at 500 stays at 10, while a
        // right-local rect at x = 10 becomes 510.
        if (getLeftPageInfo().overlaps(pages) && getRightPageInfo().overlaps(pages)) {
            final PageImage range1 = PageImage.intersect(
                    (PageImage) pages,
                    new PageImage(
                            getLeftPageInfo().getStartPosition(),
                            getLeftPageInfo().getEndPosition()
                    )
            );
            final PageImage range2 = PageImage.intersect(
                    (PageImage) pages,
                    new PageImage(
                            getRightPageInfo().getStartPosition(),
                            getRightPageInfo().getEndPosition()
                    )
            );
            final Rect[] rects1 = leftPage.getRects(range1);
            final Rect[] rects2 = rightPage.getRects(range2);
            offsetByLeft(rects1);
            offsetByRight(rects2);

            final Rect[] total = new Rect[rects1.length + rects2.length];

            System.arraycopy(rects1, 0, total, 0, rects1.length);
            System.arraycopy(rects2, 0, total, rects1.length, rects2.length);
            return total;

        } else if (getLeftPageInfo().overlaps(pages)) {
            final Rect[] rects1 = leftPage.getRects(pages);
            offsetByLeft(rects1);
            return rects1;

        } else if (getRightPageInfo().overlaps(pages)) {
            final Rect[] rects2 = rightPage.getRects(pages);
            offsetByRight(rects2);
            return rects2;
        }

        return new Rect[0];
    }

    @Override
    public Rect boundsOfRange (Range pages) {
        Logger.get().check(isMainThread());

        assert isRendered();
        assert pages != null;

        if (!isRendered()) {
            return new Rect();
        }

        if (pages == null || pages.isEmpty()) {
            return new Rect();
        }

        // Each half's bounds are clipped, shifted into pair coordinates and then unioned. A left
        // rect from 10 to 90 and a right rect from 510 to 600 give a bounds rect spanning 10 to
        // 600.
        if (getLeftPageInfo().overlaps(pages) && getRightPageInfo().overlaps(pages)) {
            final PageImage range1 = PageImage.intersect(
                    (PageImage) pages,
                    new PageImage(
                            getLeftPageInfo().getStartPosition(),
                            getLeftPageInfo().getEndPosition()
                    )
            );

            final PageImage range2 = PageImage.intersect(
                    (PageImage) pages,
                    new PageImage(
                            getRightPageInfo().getStartPosition(),
                            getRightPageInfo().getEndPosition()
                    )
            );
            final Rect rect1 = leftPage.boundsOfRange(range1);
            final Rect rect2 = rightPage.boundsOfRange(range2);

            offsetByLeft(rect1);
            offsetByRight(rect2);
            final Rect rect = new Rect(rect1);
            rect.union(rect2);
            return rect;

        } else if (getLeftPageInfo().overlaps(pages)) {
            final Rect rect1 = leftPage.boundsOfRange(pages);
            offsetByLeft(rect1);
            return rect1;

        } else if (getRightPageInfo().overlaps(pages)) {
            final Rect rect2 = rightPage.boundsOfRange(pages);
            offsetByRight(rect2);
            return rect2;
        }

        return new Rect();
    }
}
