/*
 * Drives a 3D page-curl view alongside the flat page flow of a PdfPageView and keeps the two in
 * step. The curl view pulls page bitmaps from CurlBitmapCache and neighbour anchors through the
 * page provider, and reports finished flips back as pageDown or pageUp calls. Flips start from
 * taps through tryFlipNext and tryFlipPrevious or from pans caught by TouchFlipHandler; each
 * stores a pendingAction, then restoreAtPage sets flipping, anchors and caches the pages and
 * switches the flow off. The pending action runs at once if the curl view is visible, otherwise
 * after its surface changes, and afterFlip calls resetFlip to bring the flow back and unmark the
 * bitmaps.
 */
package app.reader.core.ui.reading;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import fi.norvotra.curl.CurlAnchor;
import fi.norvotra.curl.CurlDirection;
import fi.norvotra.curl.CurlPageView;
import fi.norvotra.curl.CurlViewMode;
import fi.norvotra.curl.PageProvider;

import java.util.concurrent.Callable;

import app.graphics.bitmap.BitmapUtils;
import app.reader.ui.widget.FlipListener;
import app.reader.ui.widget.TimeFormatter;
import app.pdf.layout.page.PageHandle;
import app.pdf.layout.page.PageNavigator;
import app.pdf.layout.page.PageSpan;
import framework.page.BasePage;
import framework.page.PageHost;
import app.core.ui.scroll.GestureHandler;
import app.core.ui.scroll.GestureListener;
import app.core.ui.scroll.LongPressDetector;
import app.core.ui.scroll.LongPressListener;
import app.core.ui.scroll.PanListener;
import app.core.ui.scroll.PanScroller;
import app.core.ui.scroll.PointerMapper;
import app.reader.common.util.UiThread;

public class CurlPageController extends BasePage {
    /**
     * Source of page handles, layout mode and navigation; CurlBitmapCache reads it as well.
     */
    final PdfPageView flowController;
    final CurlPageView curlView;
    private final FlowPagesView flowPagesView;

    private final PageViewport host;
    /**
     * Only THREE_DIMEN, with the flow view on screen, enables the curl path.
     */
    private AnimationType flipMode = AnimationType.NONE;

    /**
     * Runs once after the curl view's next drawn frame, then is cleared.
     */
    private Runnable postDrawAction = null;
    /**
     * Starts the curl drag or animation once the curl view is ready, and is cleared when run or by
     * resetFlip. While it is still set, touch code treats the curl drag as not yet started.
     */
    Runnable pendingAction = null;
    private FlipListener.FlipCallback animationListener = null;
    private FlipListener.FlipGuard flipGuard = null;

    private final CurlBitmapCache bitmapCache = new CurlBitmapCache(this);
    /**
     * True from restoreAtPage until resetFlip; new flips and idle gestures are refused in between.
     */
    private boolean flipping = false;

    public CurlPageController(PageHost host, PdfPageView flowController, PageViewport viewer) {
        super(host);

        this.flowController = flowController;
        this.host = viewer;
        this.flowPagesView = this.host.getFlowPagesView();
        this.curlView = this.host.getCurlView();

        // The provider is installed before the mode and flow state are applied, so the curl view
        // has its callbacks from the start.
        setupPageProvider();
        setTwoPageMode(this.flowController.isDoublePageMode());
        updateFlowViewState(this.flowController.getInitialPageState());

        this.host.setGestureHandler(new TouchFlipHandler());
        this.flowController.addPageTouchListener(new PageTouchListener() {
            @Override
            public void onPageScrolled(PdfPageView controller, int index, int progress) {
                // In vertical scroll mode pages move by scrolling, so the curl view is hidden and
                // the flow beneath shows.
                if (CurlPageController.this.flowController.isVerticalScroll()) {
                    if (curlView.getVisibility() != View.INVISIBLE) {
                        curlView.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onRangeSelected(PdfPageView controller, PageSpan start, PageSpan end) { }
        });
    }

    private void cachePageBitmaps(int flip) {
        if (flowController.getCurrentPage() != null) {
            bitmapCache.prepareFor(flip);
        }
    }

    private void setupPageProvider() {
        curlView.setPageProvider(new PageProvider() {
            // Callbacks that change controller state hand their work to the UI thread; the bitmap
            // callbacks below read the cache directly under its locks.
            @Override
            public void afterDrawFrame() {
                UiThread.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The flow is switched off only after a curl frame has been drawn, as
                        // arranged by updateFlowViewState(0).
                        if (postDrawAction != null) {
                            postDrawAction.run();
                            postDrawAction = null;
                        }
                    }
                });
            }

            @Override
            public void afterFlip(boolean isRemote) {
                UiThread.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A finished flip brings the flow back and clears the in-progress state.
                        resetFlip();
                    }
                });
            }

            @Override
            public void afterSurfaceChanged() {
                // A surface change is where a queued drag or animation starts when the curl view
                // wasn't visible at restoreAtPage time.
                UiThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pendingAction != null) {
                            pendingAction.run();
                            pendingAction = null;
                        }
                    }
                });
            }

            @Override
            public void flipPage(final CurlDirection flipDirection) {
                UiThread.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Moving the flow the same way as the curl keeps its current page matched
                        // to what the curl shows.
                        if (flipDirection == CurlDirection.PAGE_DOWN) {
                            flowController.pageDown();
                        } else {
                            flowController.pageUp();
                        }
                    }
                });
            }

            @Override
            public Bitmap getPageBitmap(CurlAnchor anchor) {
                // Answered straight from the cache, unlike the anchor callbacks below, which block
                // on the UI thread.
                return bitmapCache.getBitmapFor(anchor.mPageDrawable);
            }

            @Override
            public Bitmap getBackgroundBitmap() {
                return bitmapCache.getCurrentHolder().bitmap;
            }

            @Override
            public CurlAnchor nextPageAnchor(final CurlAnchor anchor) {
                return UiThread.callOnUiThread(new Callable<CurlAnchor>() {
                    @Override
                    public CurlAnchor call() throws Exception {
                        CurlAnchor ret = new CurlAnchor();
                        PageHandle nextDrawable = flowController.getPageSpan(1).getHandle();
                        if (nextDrawable instanceof PageNavigator) {
                            ret.mPageDrawable = ((PageNavigator) nextDrawable).isNotEnd();
                        } else {
                            ret.mPageDrawable = nextDrawable;
                        }
                        if (ret.mPageDrawable == anchor.mPageDrawable) {
                            ret.mPageDrawable = null;
                        }
                        return ret;
                    }
                });
            }

            @Override
            public CurlAnchor prevPageAnchor(CurlAnchor anchor) {
                return UiThread.callOnUiThread(new Callable<CurlAnchor>() {
                    @Override
                    public CurlAnchor call() throws Exception {
                        CurlAnchor ret = new CurlAnchor();
                        PageHandle prevDrawable = flowController.getPageSpan(-1).getHandle();
                        if (prevDrawable instanceof PageNavigator) {
                            ret.mPageDrawable = ((PageNavigator) prevDrawable).isNotEnd();
                        } else {
                            ret.mPageDrawable = prevDrawable;
                        }
                        return ret;
                    }
                });
            }

            @Override
            public void onPageSizeChanged(int width, int height) { }
        });

        updateAnimationQuality();
    }

    /**
     * State 0 hands the screen to the curl: the flow is switched off after the next curl frame,
     * and if the curl view is already visible the pending action runs now rather than waiting for
     * a surface change. Any other state, such as the 4 passed by resetFlip and reinitialize,
     * switches the flow back on at once.
     */
    private void updateFlowViewState(int state) {
        if (state == 0) {
            postDrawAction = new Runnable() {
                @Override
                public void run() {
                    getFlowPagesView().setFlowActive(false);
                    postDrawAction = null;
                }
            };
            if (curlView.getVisibility() == View.VISIBLE) {
                pendingAction.run();
                pendingAction = null;
            }
        } else {
            getFlowPagesView().setFlowActive(true);
        }
    }

    private void cacheCurrentPage() {
        // Assumes the flow controller's background is a ViewConfig; its start page value is passed
        // through as the direction for collectPages.
        BookReaderView.ViewConfig config = (BookReaderView.ViewConfig) flowController.getBackground();
        cachePageBitmaps(config.getStartPage());
    }

    /**
     * flipping is set first so gestures and tap flips are refused while bitmaps are prepared. The
     * anchor and bitmaps must be in place before updateFlowViewState(0), because that call may run
     * the pending action at once.
     */
    private void restoreAtPage(int direction) {
        flipping = true;
        applyCurrentPageAnchor();
        flowController.isPointInPage(1, 0);
        cachePageBitmaps(direction);
        updateFlowViewState(0);
    }

    private void setTwoPageMode(boolean enabled) {
        curlView.setViewMode(enabled ? CurlViewMode.SHOW_TOW_PAGE : CurlViewMode.SHOW_ONE_PAGE);
    }

    /**
     * For a spread the anchor uses the isNotEnd half, the handle collectPages caches, so
     * getBitmapFor finds it by identity. With no current tile the curl view keeps its previous
     * anchor.
     */
    private void applyCurrentPageAnchor() {
        PageHandle currentPage = flowController.getCurrentTile();
        if (currentPage == null) {
            return;
        }
        CurlAnchor anchor = new CurlAnchor();
        if (currentPage instanceof PageNavigator) {
            anchor.mPageDrawable = ((PageNavigator)currentPage).isNotEnd();
        } else {
            anchor.mPageDrawable = currentPage;
        }
        curlView.setCurrentPageAnchor(anchor);
    }

    private void updateAnimationQuality() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // Sizes one full-screen RGB_565 bitmap; pages is how many such bitmaps are cached, 4 for
        // spreads and 2 otherwise. required is in whole megabytes after integer division: at 2
        // bytes per pixel, 1080x1920 is 4147200 bytes, times 4 gives 15.
        int allocation = BitmapUtils.getAllocationByteCount(width, height, Bitmap.Config.RGB_565);
        int pages = flowController.isDoublePageMode() ? 4 : 2;
        int required = allocation * pages / 1024 / 1024;

        long maxMemory = Runtime.getRuntime().maxMemory() / 1024 / 1024;
        long totalMemory = Runtime.getRuntime().totalMemory() / 1024 / 1024;
        long freeMemory = Runtime.getRuntime().freeMemory() / 1024 / 1024;
        int dyn = (int)Math.round(Math.pow(
                (required / (float)maxMemory) *
                        (freeMemory / (float) totalMemory) *
                        (1 - totalMemory / (float) maxMemory),
                0) *
                12);

        curlView.setAnimationQuality(8 + dyn);
    }

    /**
     * Needs both the curl mode and the flow view being the one shown; otherwise taps and touches
     * fall through to the flow.
     */
    private boolean isThreeDimenActive() {
        return flipMode == AnimationType.THREE_DIMEN && host.getShowingPagesView() == getFlowPagesView();
    }

    private boolean canFlipNext() {
        // Without a guard, flipping is allowed.
        if (flipGuard != null) {
            return flipGuard.canFlipNext(getFlowPagesView(), getFlowPagesView().getCurrentPagePresenter());
        }
        return true;
    }

    private boolean canFlipPrevious() {
        if (flipGuard != null) {
            return flipGuard.canFlipPrevious(getFlowPagesView(), getFlowPagesView().getCurrentPagePresenter());
        }
        return true;
    }

    private void notifyStartReached() {
        // With no listener the event is dropped.
        if (animationListener != null) {
            animationListener.onStartReached(getFlowPagesView());
        }
    }

    private void notifyEndReached() {
        if (animationListener != null) {
            animationListener.onEndReached(getFlowPagesView());
        }
    }

    /**
     * Both actions are cleared first, so a late surface-change or draw callback finds nothing to
     * run. The flow then returns, cached bitmaps lose their in-use marks so the next prepareFor
     * can reuse them, and flipping is cleared last.
     */
    private void resetFlip() {
        pendingAction = null;
        postDrawAction = null;
        updateFlowViewState(4);
        bitmapCache.clearUsedFlags();
        flipping = false;
    }

    final FlowPagesView getFlowPagesView() {
        return flowPagesView;
    }

    /**
     * Returns at once during a flip, running neither callback. In ink mode no curl runs and the
     * listener hears that the end was reached; a guard refusal runs flipIgnored. Otherwise the
     * smooth page-down is stored as the pending action and restoreAtPage(1) prepares the curl,
     * which starts it once ready.
     */
    private void flipToNext(final PointF pointF, final Runnable flipHandled, final Runnable flipIgnored) {
        if (flipping) {
            return;
        }

        if (!flowController.isInkMode()) {
            if (!canFlipNext()) {
                if (flipIgnored != null) {
                    flipIgnored.run();
                }
                return;
            }

            pendingAction = new Runnable() {
                @Override
                public void run() {
                    curlView.pageDownSmoothly(pointF, flipHandled, flipIgnored);
                    pendingAction = null;
                }
            };
            restoreAtPage(1);
        } else {
            notifyEndReached();
        }
    }

    /**
     * Mirror of flipToNext for the previous page, except that selectable text stops the curl and
     * the listener then hears that the start was reached.
     */
    private void flipToPrevious(final PointF pointF, final Runnable flipHandled, final Runnable flipIgnored) {
        if (flipping) {
            return;
        }

        if (!flowController.isTextSelectable()) {
            if (!canFlipPrevious()) {
                if (flipIgnored != null) {
                    flipIgnored.run();
                }
                return;
            }

            pendingAction = new Runnable() {
                @Override
                public void run() {
                    curlView.pageUpSmoothly(pointF, flipHandled, flipIgnored);
                    pendingAction = null;
                }
            };
            restoreAtPage(-1);
        } else {
            notifyStartReached();
        }
    }

    @Override
    protected void onAttachToStub() {
        super.onAttachToStub();
    }

    @Override
    protected void onDetachFromStub() {
        // The cache is released before the base class detaches.
        bitmapCache.destroy();
        super.onDetachFromStub();
    }

    @Override
    protected void onTrimMemory(int level) {
        // Levels of 40 and above drop the cached and free page bitmaps; the current bitmap stays,
        // since clearAll doesn't touch it.
        if (level >= 40) {
            bitmapCache.clearAll();
        }
        super.onTrimMemory(level);
    }

    /**
     * Only in active curl mode: tears down the curl view and cache, caches the current pages
     * again, recomputes quality for the present memory and mode, and turns the flow back on.
     */
    public void reinitialize() {
        if (isThreeDimenActive()) {
            curlView.destroy();
            bitmapCache.destroy();

            cacheCurrentPage();
            updateAnimationQuality();
            setTwoPageMode(flowController.isDoublePageMode());

            updateFlowViewState(4);
        }
    }

    /**
     * The cache recycles the bitmap it holds when it is replaced or destroyed, so it is given the
     * copyBitmap result rather than the caller's bitmap. Outside curl mode the bitmap is ignored.
     */
    public void setCurrentBitmap(Bitmap bitmap) {
        if (isThreeDimenActive()) {
            bitmap = BitmapUtils.copyBitmap(bitmap);
            bitmapCache.setCurrent(bitmap);
        }
    }

    public void setAnimationListener(FlipListener.FlipCallback listener) {
        this.animationListener = listener;
    }

    /**
     * Setting the same mode again does nothing. Entering THREE_DIMEN makes the flow
     * non-interactive, caches pages and shows the curl view; any other mode restores interaction,
     * frees the cache and hides the curl view.
     */
    public void setFlipMode(AnimationType mode) {
        if (this.flipMode == mode) {
            return;
        }

        this.flipMode = mode;

        if (flipMode == AnimationType.THREE_DIMEN) {
            getFlowPagesView().setFlowInteractive(false);
            cacheCurrentPage();
            curlView.setVisibility(View.VISIBLE);
        } else {
            getFlowPagesView().setFlowInteractive(true);
            bitmapCache.destroy();
            curlView.setVisibility(View.INVISIBLE);
        }

        setTwoPageMode(flowController.isDoublePageMode());
    }

    public void setRtlMode(boolean rtl) {
        curlView.setRtlMode(rtl);
    }

    /**
     * Returns true whenever curl mode is active, even if the flip is then refused or ignored;
     * false leaves the flip to the caller.
     */
    public boolean tryFlipPrevious(final PointF pointF, final Runnable flipHandled, final Runnable flipIgnored) {
        if (isThreeDimenActive()) {
            flipToPrevious(pointF, flipHandled, flipIgnored);
            return true;
        }
        return false;
    }

    public void applyEyesSavingColor(boolean applied) {
        // The first three entries of the density array become the curl view's colour scales.
        float[] scales = flowController.getEnvironment().getEyesSavingModeDensity();
        curlView.setColorScale(scales[0], scales[1], scales[2]);
    }

    public boolean tryFlipNext(final PointF pointF, final Runnable flipHandled, final Runnable flipIgnored) {
        if (isThreeDimenActive()) {
            flipToNext(pointF, flipHandled, flipIgnored);
            return true;
        }
        return false;
    }

    /**
     * Turns pans on the flow into curl drags. Before a drag, the sign of the pan picks a flip and
     * starts it; once dragging is set, moves feed curlView.onDragMove, and a fling or lifted
     * finger ends the drag through onDragEnd.
     */
    private final class TouchFlipHandler extends GestureHandler {
        private final PanScroller dragHandler = new PanScroller();
        private final LongPressDetector flipHandler = new LongPressDetector();

        /**
         * Where the pan that began the drag was reported; read later by the pending onDragStart.
         */
        private PointF startPoint = new PointF(0, 0);
        /**
         * Horizontal distance panned since the drag began.
         */
        private PointF dragOffset = new PointF(0, 0);
        /**
         * Horizontal distance panned before a drag was decided; used on release if dragOffset is
         * still zero.
         */
        private float dragDistance = 0;

        /**
         * True from the pan that starts a flip until a fling or ACTION_UP ends it.
         */
        private boolean dragging = false;

        public TouchFlipHandler() { }

        @Override
        protected void onStart(View target, boolean bound) {
            dragHandler.reset(target, bound);
            dragHandler.setDragThreshold(TimeFormatter.getPanDistance(target.getContext()));
            dragHandler.setDragThreshold(0);
            dragHandler.setMinAngle(-50);
            dragHandler.setMaxAngle(50);
            dragHandler.setAxis(1);

            flipHandler.reset(target, bound);
            // A fling is only taken past 20 dp.
            flipHandler.setThreshold(dpToPx(target, 20));

            // Offsets and the start point begin at zero for each gesture.
            dragOffset = new PointF(0, 0);
            startPoint = new PointF(0, 0);
            dragDistance = 0;
        }

        @Override
        protected void handleTouchEnd(View target, MotionEvent motion, boolean fromUser, GestureListener host) {
            // Release events take the same path, where ACTION_UP ends an active drag.
            handleTouch(target, motion, fromUser, host);
        }

        @Override
        protected void handleTouch(View target, MotionEvent motion, boolean fromUser, GestureListener host) {
            // Outside curl mode the touch is left to the flow.
            if (!isThreeDimenActive()) {
                setIntercepting(false);
                return;
            }

            if (dragging) {
                setIntercepting(true);

                flipHandler.detect(target, motion, fromUser, new LongPressListener() {
                    @Override
                    public void onTouchDown(View target, PointF touch) {

                    }

                    @Override
                    public void onTouchUp(View target, PointF touch) {

                    }

                    @Override
                    public void onTouchCancel(View target, PointF touch) {

                    }

                    @Override
                    public void onFling(GestureHandler target, View view, PointF pointF, PointF vel) {
                        // If the pending onDragStart hasn't run yet, the flip is abandoned;
                        // otherwise the fling's point and velocity finish the curl.
                        if (pendingAction != null) {
                            resetFlip();
                        } else {
                            curlView.onDragEnd(pointF, vel);
                        }

                        dragging = false;
                        setDetecting(false);
                    }
                });

                if (isConsumed()) {
                    return;
                }

                if (motion.getActionMasked() == MotionEvent.ACTION_UP) {
                    int slop = dpToPx(target, 10);

                    // When no pan arrived after the drag started, the distance panned before it
                    // decides instead.
                    dragOffset.x = Float.compare(dragOffset.x, 0) == 0? dragDistance : dragOffset.x;

                    if (pendingAction != null) {
                        resetFlip();
                    } else if (curlView.getDirection() == CurlDirection.PAGE_UP) {
                        if (!flowController.isHorizontal()) {
                            if (dragOffset.x > slop) {
                                curlView.onDragEnd(
                                        new PointerMapper(target, motion).mapPoint(
                                                0, new PointF()),
                                        new PointF(TimeFormatter.getSwipeDistance(target.getContext()), 0));
                            } else {
                                curlView.onDragEnd(
                                        new PointerMapper(target, motion).mapPoint(
                                                0, new PointF()),
                                        new PointF(-TimeFormatter.getSwipeDistance(target.getContext()), 0));
                            }
                        } else {
                            if (-dragOffset.x > slop) {
                                curlView.onDragEnd(
                                        new PointerMapper(target, motion).mapPoint(
                                                0, new PointF()),
                                        new PointF(-TimeFormatter.getSwipeDistance(target.getContext()), 0));
                            } else {
                                curlView.onDragEnd(
                                        new PointerMapper(target, motion).mapPoint(
                                                0, new PointF()),
                                        new PointF(TimeFormatter.getSwipeDistance(target.getContext()), 0));
                            }
                        }
                    } else if (curlView.getDirection() == CurlDirection.PAGE_DOWN){
                        if (!flowController.isHorizontal()) {
                            if (-dragOffset.x > slop) {
                                curlView.onDragEnd(
                                        new PointerMapper(target, motion).mapPoint(
                                                0, new PointF()),
                                        new PointF(-TimeFormatter.getSwipeDistance(target.getContext()), 0));
                            } else {
                                curlView.onDragEnd(
                                        new PointerMapper(target, motion).mapPoint(
                                                0, new PointF()),
                                        new PointF(TimeFormatter.getSwipeDistance(target.getContext()), 0));
                            }
                        } else {
                            if (dragOffset.x > slop) {
                                curlView.onDragEnd(
                                        new PointerMapper(target, motion).mapPoint(
                                                0, new PointF()),
                                        new PointF(TimeFormatter.getSwipeDistance(target.getContext()), 0));
                            } else {
                                curlView.onDragEnd(
                                        new PointerMapper(target, motion).mapPoint(
                                                0, new PointF()),
                                        new PointF(-TimeFormatter.getSwipeDistance(target.getContext()), 0));
                            }
                        }
                    }

                    dragging = false;
                } else {
                    // Each pan adds to dragOffset and moves the curl to the location shifted by
                    // that step; moves are skipped until the pending onDragStart has run.
                    dragHandler.detect(target, motion, fromUser, new PanListener() {
                        @Override
                        public void onTouchDown(View target, PointF touch) {
                        }

                        @Override
                        public void onTouchUp(View target, PointF touch) {
                        }

                        @Override
                        public void onTouchCancel(View target, PointF touch) {
                        }

                        @Override
                        public void onPan(GestureHandler master, View target, PointF location, PointF distance) {
                            dragging = true;
                            dragOffset.x += distance.x;
                            location.offset(distance.x, distance.y);
                            if (pendingAction == null) {
                                curlView.onDragMove(location);
                            }
                        }
                    });
                }
            } else if (motion.getPointerCount() > 1){
                // A second finger ends interception, so multi-touch gestures pass to the flow.
                setIntercepting(false);
            } else if (curlView.isAnimating() || flipping){
                // Ignore the gesture while the curl animation or a flip is in progress
                setIntercepting(false);
                setDetecting(false);
            } else {
                // Idle path: the sign of a pan's x step picks the flip. In horizontal layout a
                // negative step means previous and a positive one next; other layouts swap them.
                // Previous needs a page other than the first and no selectable text; next needs
                // ink mode off. A guard refusal drops the whole gesture, and an accepted flip
                // stores onDragStart as the pending action and calls restoreAtPage.
                dragHandler.detect(target, motion, fromUser, new PanListener() {
                    @Override
                    public void onTouchDown(View target, PointF touch) {

                    }

                    @Override
                    public void onTouchUp(View target, PointF touch) {

                    }

                    @Override
                    public void onTouchCancel(View target, PointF touch) {

                    }

                    @Override
                    public void onPan(GestureHandler master, View target, PointF location, PointF offset) {
                        dragDistance += offset.x;

                        if ((flowController.isHorizontal() && offset.x < 0)
                                 || (!flowController.isHorizontal() && offset.x > 0)) {
                            if (!flowController.isFirstPage()) {
                                if (!flowController.isTextSelectable()) {
                                    if (!canFlipPrevious()) {
                                        setIntercepting(false);
                                        setDetecting(false);
                                        return;
                                    }

                                    dragging = true;
                                    startPoint = location;

                                    TouchFlipHandler.this.setIntercepting(true);

                                    pendingAction = new Runnable() {
                                        @Override
                                        public void run() {
                                            curlView.onDragStart(startPoint, CurlDirection.PAGE_UP);
                                            pendingAction = null;
                                        }
                                    };
                                    restoreAtPage(-1);
                                }
                            }
                        } else if ((flowController.isHorizontal() && offset.x > 0)
                                 || (!flowController.isHorizontal() && offset.x < 0)) {
                            if (!flowController.isInkMode()) {
                                if (!canFlipNext()) {
                                    setIntercepting(false);
                                    setDetecting(false);
                                    return;
                                }

                                dragging = true;
                                startPoint = location;

                                TouchFlipHandler.this.setIntercepting(true);

                                pendingAction = new Runnable() {
                                    @Override
                                    public void run() {
                                        curlView.onDragStart(startPoint, CurlDirection.PAGE_DOWN);
                                        pendingAction = null;
                                    }
                                };
                                restoreAtPage(1);
                            }
                        }
                    }
                });

                // When this event started a drag, it goes through the dragging branch too, so the
                // curl receives it.
                if (dragging) {
                    handleTouch(target, motion, fromUser, host);
                }
            }
        }
    }

    /**
     * A bitmap with its in-use mark; bitmap is null before the first draw and after recycling.
     */
    final class BitmapHolder {
        public Bitmap bitmap = null;
        public boolean inUse = false;
    }

    /**
     * Base for deferred work queued in CurlBitmapCache; as an inner class, each task keeps a
     * reference to this controller.
     */
    abstract class PendingTask implements Runnable {

    };
}
