/*
 * Turns touch input on a host ViewGroup into scrolling of a viewport over a content rectangle, and
 * draws fading scroll thumbs that can also be dragged to seek. Touch events pass through a gesture
 * dispatcher whose drag handler moves the viewport, starts flings and runs thumb seeking. While
 * the controller is idle, they also pass through a second dispatcher that reports taps and long
 * presses. Every position change funnels into setScrollPositionUnclamped, which rounds the float
 * viewport into integer bounds, squeezes them in stretch mode, recomputes thumb bounds and
 * notifies hooks and listeners. Animated scrolls run as AnimationRunnable posts on the view, and
 * the single scrollState value decides how each new touch is treated.
 */
package app.core.ui.scroll;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Interpolator;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.ListIterator;

import app.privacy.common.ThumbIds;
import app.core.ui.common.RunnableUtils;

/**
 * A subclass supplies onViewportPositionChanged and drawContent and may override the protected
 * hooks. The host view is expected to route its drawing, touch events and layout into draw,
 * drawScrollbars, dispatchGestureEvent, dispatchTouchEvent and onLayout. All state lives in plain
 * fields with no locking, and animation steps are posted to the view's own message queue.
 */
public abstract class ScrollController implements ListView2 {

    private final ViewGroup view;
    /**
     * Scroller that produces animated positions; every animation path (fling, smooth scroll,
     * spring back) reads its current x and y back through AnimationRunnable.
     */
    private final SingletonHolder scroller;

    /**
     * Receives every touch event and feeds the single drag, fling and thumb-seek handler added in
     * the constructor.
     */
    private final PageCallback gestureDispatcher = new PageCallback();
    /**
     * Receives events only while scrollState is IDLE, so taps and long presses are not reported in
     * the middle of a scroll; see dispatchTouchEvent.
     */
    private final PageCallback touchDispatcher = new PageCallback();
    private final TapDetector tapDetector = new TapDetector();
    private final DownloadServiceApi longPressDetector = new DownloadServiceApi();

    /**
     * Float viewport in content coordinates. Its size follows the view's width and height from the
     * first position update on, and it starts at the display size until then.
     */
    private final RectF viewportRect = new RectF();
    /**
     * Rounded copy of viewportRect. In STRETCH mode its edges can be pulled in to the scroll
     * limits, making it smaller than viewportRect, which draw then compensates for by scaling the
     * content.
     */
    private final Rect viewportBounds = new Rect();
    /**
     * Bounds from the previous position update, compared against to detect real movement and to
     * decide when stretch clamping applies.
     */
    private final Rect previousViewportBounds = new Rect();

    /**
     * Extra views to invalidate on each scroll. Weak references let them be collected without
     * unregistering, and cleared entries are pruned in registerInvalidatedView.
     */
    private final LinkedList<WeakReference<View>> invalidatedViews = new LinkedList<>();
    private final LinkedList<ScrollChangeListener> scrollListeners = new LinkedList<>();

    private final Rect contentBounds = new Rect();
    private final Rect previousContentBounds = new Rect();

    /**
     * Per-axis modes: ALWAYS allows overscroll even when content fits, AUTO and STRETCH allow it
     * only when content is larger than the viewport, and STRETCH additionally squeezes
     * viewportBounds at the limits.
     */
    private ScrollMode horizontalMode = ScrollMode.STRETCH;
    private ScrollMode verticalMode = ScrollMode.STRETCH;

    /**
     * Pixels the viewport may move past each scroll limit, applied only as far as
     * getHorizontalOverScroll and getVerticalOverScrollAmount allow for the current mode.
     */
    private int overScrollX = 0;
    private int overScrollY = 0;

    private ScrollState scrollState = ScrollState.IDLE;

    private boolean horizontalThumbTouched = false;
    private boolean verticalThumbTouched = false;
    private boolean horizontalScrolling = false;
    private boolean verticalScrolling = false;
    /**
     * When true, a finger landing during a fling catches the motion and turns it into a drag.
     */
    private boolean flingInterruptible = true;
    private boolean verticalOverScrollEnabled = true;
    private boolean horizontalOverScrollEnabled = true;
    /**
     * Identity token for the running animation. Only the instance stored here advances the
     * scroller, so replacing or clearing it makes any earlier posted runnable cancel itself.
     */
    private ScrollController.AnimationRunnable animation = null;

    /**
     * Start of the current IDLE period, which drives the scroll bar fade; scrollStartTime marks
     * the start of the latest non-idle state.
     */
    private long idleStartTime = SystemClock.elapsedRealtime();
    private long scrollStartTime = 0;
    /**
     * Non-null while a post-layout clamp is queued, so repeated layouts queue at most one.
     */
    private Runnable pendingReset = null;

    private ListView2.BoundsListener scrollListener = null;
    private ListView2.ScrollPositionListener scrollPositionListener = null;

    /**
     * Thumb seeking is off by default. While it is false, both thumb modes stay DEFAULT and no
     * touch enters SEEK.
     */
    private boolean thumbsEnabled = false;
    private boolean scrollbarsVisible = false;

    private final Rect verticalThumbBounds = new Rect();
    private final Rect verticalThumbPadding = new Rect();
    /**
     * Indexed by thumb mode: slot 0 holds the default thumb and slot 1 the seek thumb.
     */
    private final android.graphics.drawable.Drawable[] verticalThumbs = new android.graphics.drawable.Drawable[2];

    private final Rect horizontalThumbBounds = new Rect();
    private final Rect horizontalThumbPadding = new Rect();
    private final android.graphics.drawable.Drawable[] horizontalThumbs = new android.graphics.drawable.Drawable[2];

    /**
     * Until the first layout the viewport is sized to the whole display, because the view has no
     * size yet. Thumb paddings are in density-independent pixels. The vertical thumb sits 2dp from
     * the right, with 2dp above and 6dp below its track. The horizontal one sits 2dp from the
     * bottom, with 2dp before and 6dp after its track.
     */
    protected ScrollController(ViewGroup view) {
        this.view = view;
        this.scroller = new SingletonHolder(this.view.getContext());

        this.gestureDispatcher.addDetector(new DragGestureHandler());

        DisplayMetrics metrics = this.view.getResources().getDisplayMetrics();
        this.viewportRect.set(0f, 0f, metrics.widthPixels, metrics.heightPixels);
        this.viewportRect.round(this.viewportBounds);
        this.previousViewportBounds.set(this.viewportBounds);

        this.verticalThumbPadding.set(0,
                DisplayUtils.dip2px(this.view.getContext(), 2f),
                DisplayUtils.dip2px(this.view.getContext(), 2f),
                DisplayUtils.dip2px(this.view.getContext(), 6f));

        this.verticalThumbs[0] = this.view.getResources().getDrawable(ThumbIds.general__shared__thumb_default_vert);
        this.verticalThumbs[1] = this.view.getResources().getDrawable(ThumbIds.general__shared__thumb_seek_vert);

        this.horizontalThumbPadding.set(
                DisplayUtils.dip2px(this.view.getContext(), 2f),
                0,
                DisplayUtils.dip2px(this.view.getContext(), 6f),
                DisplayUtils.dip2px(this.view.getContext(), 2f)
        );
        this.horizontalThumbs[0] = this.view.getResources().getDrawable(ThumbIds.general__shared__thumb_default_horz);

        this.touchDispatcher.addDetector(this.tapDetector);
        this.touchDispatcher.addDetector(this.longPressDetector);

        // Routes the tap and long-press detector callbacks into this controller's overridable
        // hooks, passing only the anchor point.
        class TouchCallbacks implements DownloadServiceApi.LongPressListener, TapListener {
            @Override
            public void onLongPress(View view, PointF relative) {
                ScrollController.this.onLongPress(relative);
            }

            @Override
            public void onTap(GestureHandler handler, View view, PointF anchor) {
                ScrollController.this.onSingleTap(anchor);
            }

            @Override
            public void onTouchCancel(View view, PointF relative) {
                ScrollController.this.onTouchCancelled(relative);
            }

            @Override
            public void onTouchDown(View view, PointF relative) {
                ScrollController.this.onTouchStart(relative);
            }

            @Override
            public void onTouchUp(View view, PointF relative) {
                ScrollController.this.onTouchRelease(relative);
            }
        }
        // Tap and long-press callbacks reach the hooks only through touchDispatcher, so they share
        // its idle-only delivery.
        this.touchDispatcher.addListener(new TouchCallbacks());
    }

    /**
     * Called on every position update, whether or not the viewport moved, with the rounded and
     * possibly stretched left and top of the viewport.
     */
    protected abstract void onViewportPositionChanged(int x, int y);

    /**
     * Called when a drag begins, either fresh from idle or by catching an ongoing fling, with the
     * state before the drag and the touch point.
     */
    protected void onFlingMove(ScrollState lastState, float x, float y) {}

    /**
     * Called right after a released drag has started its fling, so the motion is still running
     * when this runs.
     */
    protected void onScrollSettled(ScrollState lastState, float x, float y) {

    }

    protected void onScrollStateChanged(ScrollState oldState, ScrollState newState) {}

    /**
     * Receives the raw viewport before rounding. Changes an override makes to the passed rectangle
     * are kept, because the bounds are rounded again right after this call.
     */
    protected void onScrollBoundsChanged(ScrollState currentState, RectF viewport) {}

    /**
     * Receives whether the rounded viewport actually changed; thumbs and registered views have
     * already been updated by then.
     */
    protected void onScrollChanged(boolean discretely) {

    }

    protected abstract void drawContent(Canvas canvas);

    protected void onTouchStart(PointF anchor) {

    }

    /**
     * Handed to the drag detector at the start of each gesture.
     */
    protected int getOverScrollMargin() {
        return 0;
    }

    protected void onTouchCancelled(PointF anchor) {

    }

    /**
     * Slop required before a drag starts from idle; drags that catch a fling or grab a thumb use
     * zero.
     */
    protected int getDragThreshold() {
        return DisplayUtils.getTouchSlop(this.view.getContext());
    }

    protected void onTouchRelease(PointF anchor) {

    }

    /**
     * By default a long press and a tap go to the view's standard long-click and click handling.
     */
    protected void onLongPress(PointF anchor) {
        this.view.performLongClick();
    }

    protected void onSingleTap(PointF anchor) {
        this.view.performClick();
    }

    protected void onGestureEvent(MotionEvent event) {

    }

    protected void onSeekStart() {

    }

    protected void onSeekEnd() {

    }
    /**
     * Returns the vertical shift that moves the first rectangle so it shows the second, or 0 when
     * one already contains the other. Example: first 0..1000 and second 1200..1400. The first's
     * top is above, so the result is min(1200 - 0, 1400 - 1000) = 400, which brings the first's
     * bottom to 1400. The mirrored case gives a negative shift.
     */
    protected static int verticalDistanceToFit(Rect thumb, Rect container) {
        if (thumb.top <= container.top && thumb.bottom >= container.bottom) {
            return 0;
        } else if (thumb.top > container.top && thumb.bottom < container.bottom) {
            return 0;
        } else if (thumb.top < container.top) {
            return Math.min(container.top - thumb.top, container.bottom - thumb.bottom);
        } else {
            return -Math.min(thumb.top - container.top, thumb.bottom - container.bottom);
        }
    }

    /**
     * Horizontal counterpart of verticalDistanceToFit, with the same containment rules and sign
     * convention.
     */
    protected static int horizontalDistanceToFit(Rect thumb, Rect container) {
        if (thumb.left <= container.left && thumb.right >= container.right) {
            return 0;
        } else if (thumb.left > container.left && thumb.right < container.right) {
            return 0;
        } else if (thumb.left < container.left) {
            return Math.min(container.left - thumb.left, container.right - thumb.right);
        } else {
            return -Math.min(thumb.left - container.left, thumb.right - container.right);
        }
    }

    /**
     * Copies the container into content coordinates by adding the viewport offset. It then returns
     * the smallest shift that aligns the overhanging edge of rect with the container's edge; left
     * and top win when rect overhangs both sides. Example: a container of 100..600 after
     * offsetting and a rect of 650..700 give x = 700 - 600 = 100.
     */
    protected Point computeScrollOffsetToReveal(Rect rect, Rect container) {
        container = this.offsetToViewport(new Rect(container));

        int x = 0;
        int y = 0;

        if (rect.left < container.left) {
            x += rect.left - container.left;
        } else if (rect.right > container.right) {
            x += rect.right - container.right;
        }

        if (rect.top < container.top) {
            y += rect.top - container.top;
        } else if (rect.bottom > container.bottom) {
            y += rect.bottom - container.bottom;
        }

        return new Point(x, y);
    }


    /* =================== TOUCH HANDLER AND GESTURE DETECTORS ================= */

    private class AnimationRunnable implements Runnable {
        /**
         * When true, the animation stops where the scroller ends instead of springing back into
         * range; animateScrollTo sets it for outside-bounds scrolls.
         */
        private final boolean keepAlive;
        private final Runnable onComplete;
        private final Runnable onCancel;

        public AnimationRunnable(boolean keepAlive, Runnable onComplete, Runnable onCancel) {
            this.keepAlive = keepAlive;
            this.onComplete = onComplete;
            this.onCancel = onCancel;
        }

        @Override
        public void run() {
            // A stale runnable, replaced or cleared by stopAnimation, reports cancellation and
            // stops posting itself.
            if (animation != this) {
                RunnableUtils.safeRun(onCancel);
                return;
            }

            // Advances the scroller and applies its position without clamping, so overscroll stays
            // visible during flings.
            scroller.computeScrollOffset();
            setScrollPositionUnclamped(scroller.getCurrX(), scroller.getCurrY());

            if (!scroller.isFinished()) {
                view.post(this);
            } else {
                // Once the scroller finishes, springBack restarts it when the viewport lies
                // outside the limits. The runnable keeps posting itself until that return motion
                // ends, and only then runs onComplete.
                if (!keepAlive && scroller.springBack(Math.round(viewportRect.left),
                                                                    Math.round(viewportRect.top),
                                                                    getMinScrollX(),
                                                                    getMaxScrollX(),
                                                                    getMinScrollY(),
                                                                    getMaxScrollY())) {
                    view.post(this);
                } else if (onComplete != null) {
                    RunnableUtils.safeRun(onComplete);
                }
            }
        }
    }

    /**
     * The single handler on the gesture dispatcher. It runs a pan detector and a fling detector on
     * the same event stream and makes every scroll state change caused by touch.
     */
    private class DragGestureHandler extends GestureHandler {
        /**
         * Used as the fling detector: its onFling callback reports the release position and
         * velocity.
         */
        private final LongPressDetector flingDetector = new LongPressDetector();
        private final PanScroller dragDetector = new PanScroller();

        public DragGestureHandler() {
            // A zero minimum velocity makes every release after a drag count as a fling, however
            // slow.
            this.flingDetector.setMinVelocity(0f);
            this.dragDetector.setDragThreshold(0);
        }

        @Override
        protected void handleTouchEnd(View view, MotionEvent event, boolean fromQueue, GestureListener listener) {
            // The final event takes the same path, so the ACTION_UP handling at the end of
            // handleTouch runs for it.
            handleTouch(view, event, fromQueue, listener);
        }

        @Override
        protected void onStart(View view, boolean reset) {
            // A detector in the middle of a gesture keeps its state unless a reset is requested.
            // The overscroll margin is read again each time, so an override can change it between
            // gestures.
            this.flingDetector.reset(view, reset || !this.flingDetector.isDetecting());
            this.dragDetector.reset(view, reset || !this.dragDetector.isDetecting());
            this.dragDetector.setOverScrollMargin(getOverScrollMargin());
        }

        @Override
        protected void handleTouch(View view, MotionEvent event, boolean fromQueue, GestureListener sender) {
            // A second finger while idle stops this handler for the gesture; once scrolling has
            // started, extra pointers pass this check.
            if (event.getPointerCount() > 1 && scrollState == ScrollState.IDLE) {
                setDetecting(false);
                return;
            }

            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // Thumb hit test, done only when seeking is enabled, the bars are still visible
                // (alpha above zero) and no drag or seek is running. The event point is compared
                // directly with the thumb bounds, which are relative to the viewport, and the
                // horizontal thumb is tested first.
                if (scrollState != ScrollState.DRAG && scrollState != ScrollState.SEEK && thumbsEnabled && isScrollbarVisible()) {
                    int verticalMode = getVerticalThumbMode();
                    int horizontalMode = getHorizontalThumbMode();

                    if (horizontalMode == THUMB_MODE_SEEK && horizontalThumbBounds.contains((int) event.getX(), (int) event.getY())) {
                        horizontalThumbTouched = true;
                    } else if (verticalMode == THUMB_MODE_SEEK && verticalThumbBounds.contains((int) event.getX(), (int) event.getY())) {
                        verticalThumbTouched = true;
                    }
                }

                // Seeking starts at once, with no slop and any angle, and the parent is asked not
                // to take over the gesture.
                if (horizontalThumbTouched || verticalThumbTouched) {
                    dragDetector.setDragThreshold(0);
                    dragDetector.setMinAngle(0f);
                    dragDetector.setMaxAngle(360f);

                    setScrollState(ScrollState.SEEK);
                    requestParentDisallowIntercept(true);
                    setIntercepting(true);
                    onSeekStart();
                } else if (scrollState == ScrollState.SMOOTH) {
                    setDetecting(false);
                    return;
                } else if (scrollState != ScrollState.IDLE && flingInterruptible) {
                    // Catching a fling: the state switches to DRAG, then stopAndScrollBy(0, 0)
                    // halts the scroller and clamps the current position.
                    ScrollState lastState = scrollState;

                    setScrollState(ScrollState.DRAG);
                    onFlingMove(lastState, event.getX(), event.getY());
                    stopAndScrollBy(0, 0);
                    requestParentDisallowIntercept(true);
                    setIntercepting(true);
                } else {
                    // A fresh gesture from idle must travel the normal slop before a pan is
                    // reported.
                    dragDetector.setDragThreshold(getDragThreshold());
                }
            }

            // The pan detector runs first. Its callback picks the axes once, when a drag begins,
            // and moves the viewport on later moves.
            if (isDetecting() && !isConsumed()) {
                dragDetector.detect(view, event, fromQueue, new PanListener() {
                    // A horizontal pan needs overscroll enabled for the axis, scrollable content,
                    // an angle within -50..50 and a non-zero dx. It then pans if overscroll is
                    // available, or if the viewport is not already at the edge it would move
                    // toward. The edges are read from the host view's own scroll offset.
                    private boolean shouldPanHorizontally(double delta, int dx) {
                        if (!horizontalOverScrollEnabled) {
                            return false;
                        }

                        if (!isHorizontalScrollable()) {
                            return false;
                        }

                        if (!DisplayUtils.isInRange(delta, -50.0, 50.0)) {
                            return false;
                        }

                        if (dx == 0) {
                            return false;
                        }

                        boolean overScroll = hasHorizontalOverScroll();
                        boolean atLeftEdge = isAtLeftEdge();
                        boolean atRightEdge = isAtRightEdge();

                        if (overScroll) {
                            return true;
                        } else if (dx > 0 && !atLeftEdge) {
                            return true;
                        } else return dx < 0 && !atRightEdge;
                    }

                    // Vertical counterpart using the angle window 40..140. The two windows overlap
                    // between 40 and 50, where both axes can be chosen.
                    private boolean shouldPanVertically(double delta, int dy) {
                        if (!verticalOverScrollEnabled) {
                            return false;
                        }

                        if (!isVerticalScrollable()) {
                            return false;
                        }

                        if (!DisplayUtils.isInRange(delta, 40.0, 140.0)) {
                            return false;
                        }

                        if (dy == 0) {
                            return false;
                        }

                        boolean overScroll = hasVerticalOverScroll();
                        boolean atTopEdge = isAtTopEdge();
                        boolean atBottomEdge = isAtBottomEdge();

                        if (overScroll) {
                            return true;
                        } else if (dy > 0 && !atTopEdge) {
                            return true;
                        } else return dy < 0 && !atBottomEdge;
                    }

                    @Override
                    public void onTouchDown(View view, PointF relative) {}

                    @Override
                    public void onTouchCancel(View view, PointF relative) {}

                    @Override
                    public void onTouchUp(View view, PointF relative) {}

                    @Override
                    public void onPan(GestureHandler handler, View view, PointF absolute, PointF relative) {
                        // Before a drag, the angle of the movement picks the axes. If either axis
                        // is chosen, the detector drops its slop and angle limits so all later
                        // moves pass, and the state becomes DRAG.
                        if (scrollState != ScrollState.DRAG && scrollState != ScrollState.SEEK) {
                            PointF delta = new PointF(0, 0);
                            delta.offset(relative.x, relative.y);

                            double offsetAngle = DisplayUtils.getAngle(new PointF(0f, 0f), delta);

                            if (isHorizontalScrollable() || isVerticalScrollable()) {
                                horizontalScrolling = shouldPanHorizontally(offsetAngle, (int) relative.x);
                                verticalScrolling = shouldPanVertically(offsetAngle, (int) relative.y);
                            } else {
                                // With nothing to scroll on either axis, the pan detector stops
                                // for this gesture.
                                horizontalScrolling = verticalScrolling = false;
                                dragDetector.setDetecting(false);
                            }

                            if (horizontalScrolling || verticalScrolling) {
                                ScrollState lastState = scrollState;
                                dragDetector.setDragThreshold(0);
                                dragDetector.setMinAngle(0f);
                                dragDetector.setMaxAngle(360f);

                                setScrollState(ScrollState.DRAG);
                                requestParentDisallowIntercept(true);
                                DragGestureHandler.this.setIntercepting(true);
                                onFlingMove(lastState, absolute.x + relative.x, absolute.y + relative.y);
                            }
                        } else if (scrollState == ScrollState.SEEK) {
                            // Seeking converts thumb movement into a fraction of the thumb's
                            // travel and adds it to the current scroll fraction. Example: with 800
                            // px of travel, a 40 px move adds 0.05, turning 0.5 into 0.55, and the
                            // result is clamped to 0..1.
                            float dx = horizontalThumbTouched ? horizontalPixelsToFraction((int) relative.x) : 0f;
                            float dy = verticalThumbTouched ? verticalPixelsToFraction((int) relative.y) : 0f;

                            float xFraction = Math.max(0f, Math.min(getHorizontalScrollFraction() + dx, 1f));
                            float yFraction = Math.max(0f, Math.min(getVerticalScrollFraction() + dy, 1f));

                            scrollToFraction(xFraction, yFraction);
                        } else if (scrollState == ScrollState.DRAG) {
                            // Dragging moves only the axes chosen at drag start, with damping
                            // beyond the limits.
                            scrollByDampedDelta(
                                    horizontalScrolling ? relative.x : 0f,
                                    verticalScrolling ? relative.y : 0f
                            );
                        }
                    }
                });
            }

            if (isDetecting() && !isConsumed()) {
                // The fling detector runs on the same event after the pan detector, unless the pan
                // detector consumed it.
                flingDetector.detect(view, event, fromQueue, new LongPressListener() {
                    @Override
                    public void onTouchDown(View view, PointF relative) {}

                    @Override
                    public void onTouchCancel(View view, PointF relative) {}

                    @Override
                    public void onTouchUp(View view, PointF relative) {}

                    @Override
                    public void onFling(GestureHandler handler, View view, PointF absolute, PointF relative) {
                        // A release while seeking just ends the seek.
                        if (scrollState == ScrollState.SEEK) {
                            setScrollState(ScrollState.IDLE);
                            onSeekEnd();
                        } else if (scrollState == ScrollState.DRAG) {
                            // A drag release starts a damped fling along the dragged axes, and the
                            // completion runnable returns the state to IDLE.
                            setScrollState(ScrollState.FLING);
                            flingDamped(
                                    absolute.x,
                                    absolute.y,
                                    horizontalScrolling ? relative.x : 0f,
                                    verticalScrolling ? relative.y : 0f,
                                    new Runnable() {
                                        @Override
                                        public void run() { setScrollState(ScrollState.IDLE); }
                                    },
                                    null
                            );
                            onScrollSettled(scrollState, absolute.x, absolute.y);
                        }
                    }
                });
            }

            // Covers releases the fling detector did not report; if it did, the state is already
            // FLING or IDLE and neither branch runs. A release that is still dragging starts a
            // zero-velocity fling, whose animation springs an overscrolled viewport back into
            // range.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                requestParentDisallowIntercept(false);

                if (scrollState == ScrollState.SEEK) {
                    setScrollState(ScrollState.IDLE);
                    onSeekEnd();
                } else if (scrollState == ScrollState.DRAG) {
                    setScrollState(ScrollState.FLING);
                    flingDamped(
                            event.getX(),
                            event.getY(),
                            0f,
                            0f,
                            new Runnable() {
                                @Override
                                public void run() { setScrollState(ScrollState.IDLE); }
                            },
                            null
                    );
                    onScrollSettled(ScrollState.FLING, event.getX(), event.getY());
                }
            }
        }
    }

    /* =================== HELPER METHODS ================= */

    private void setScrollState(ScrollState state) {
        // Only a real transition resets the timers and notifies, so setting the same state twice
        // does nothing.
        if (this.scrollState != state) {
            ScrollController.ScrollState oldState = this.scrollState;
            this.scrollState = state;

            if (this.scrollState == ScrollState.IDLE) {
                this.idleStartTime = SystemClock.elapsedRealtime();
            } else {
                this.scrollStartTime = SystemClock.elapsedRealtime();
            }

            // IDLE and SMOOTH clear the thumb-touch and axis flags, so the next gesture picks them
            // again.
            if (this.scrollState == ScrollState.IDLE || this.scrollState == ScrollState.SMOOTH) {
                this.horizontalThumbTouched = false;
                this.verticalThumbTouched = false;
                this.horizontalScrolling = false;
                this.verticalScrolling = false;
            }

            // The subclass hook runs before the position listener and the parent-layout listeners.
            onScrollStateChanged(oldState, this.scrollState);
            dispatchScrollStateChanged(oldState, this.scrollState);
        }
    }

    /**
     * Lets a scroll that has started keep receiving events instead of having them intercepted by
     * an ancestor; does nothing when the view is detached.
     */
    private void requestParentDisallowIntercept(boolean disallow) {
        ViewParent parent = this.view.getParent();

        if (parent == null) {
            return;
        }

        parent.requestDisallowInterceptTouchEvent(disallow);
    }

    /**
     * Notifies the single position listener first, then each collected parent listener in the
     * order they were added.
     */
    private void dispatchScrollChanged(boolean discretely) {
        if (this.scrollPositionListener != null) {
            this.scrollPositionListener.onViewScrolled(this, discretely);
        }

        for (ScrollChangeListener listener : this.scrollListeners) {
            listener.onChildScrolled(this, discretely);
        }
    }

    private void dispatchScrollStateChanged(ScrollState oldState, ScrollState newState) {
        if (this.scrollPositionListener != null) {
            this.scrollPositionListener.onViewScrollStateChanged(this, oldState, newState);
        }

        for (ScrollChangeListener listener : this.scrollListeners) {
            listener.onChildScrollStateChanged(this, oldState, newState);
        }
    }

    /* =================== THUMBS ================= */

    private static final int THUMB_MODE_DEFAULT = 0;
    private static final int THUMB_MODE_SEEK = 1;

    // Fully opaque while scrolling; once idle, fades out between 1000 and 1200 ms.
    private int computeScrollbarAlpha() {
        // Example: 1100 ms of idle time gives (1200 - 1100) / 200 = 0.5, an alpha of 127; hidden
        // scroll bars give 0.
        float alpha = 1f;

        if (!this.scrollbarsVisible) {
            alpha = 0f;
        } else if (this.getScrollState() == ScrollState.IDLE) {
            int idleTime = this.getIdleTime();

            if (idleTime > 1000) {
                alpha = idleTime < 1200 ? (1200 - idleTime) / 200f : 0f;
            }
        }

        return (int) (255 * alpha);
    }

    /* ---------------- Layout ---------------- */

    private int getVerticalTrackLength() {
        // The track is the viewport height minus the thumb's top and bottom padding.
        return (int) this.viewportRect.height() - this.verticalThumbPadding.top - this.verticalThumbPadding.bottom;
    }

    private int getHorizontalTrackLength() {
        return (int) this.viewportRect.width() - this.horizontalThumbPadding.left - this.horizontalThumbPadding.right;
    }

    /* ---------------- Geometry ---------------- */

    private int getVerticalThumbTravel() {
        // Travel is how far the seek thumb can move along the track. It is zero outside seek mode,
        // which makes the pixel-to-fraction conversion return 0.
        if (this.getVerticalThumbMode() != THUMB_MODE_SEEK) {
            return 0;
        }

        return this.getVerticalTrackLength() - this.getVerticalThumb().getIntrinsicHeight();
    }

    private int getVerticalThumbHeight() {
        Drawable thumb = this.getVerticalThumb();
        // A drawable without an intrinsic height gets a 5dp minimum.
        return thumb.getIntrinsicHeight() > 0 ? thumb.getIntrinsicHeight() :
                DisplayUtils.dip2px(this.view.getContext(), 5f);
    }

    private int getHorizontalThumbWidth() {
        Drawable thumb = this.getHorizontalThumb();
        return thumb.getIntrinsicWidth() > 0 ? thumb.getIntrinsicWidth() :
                DisplayUtils.dip2px(this.view.getContext(), 5f);
    }

    private int getHorizontalThumbTravel() {
        if (this.getHorizontalThumbMode() != THUMB_MODE_SEEK) {
            return 0;
        }

        return this.getHorizontalTrackLength() - this.getHorizontalThumb().getIntrinsicWidth();
    }

    /* ---------------- Thumb modes ---------------- */

    private int getVerticalThumbMode() {
        // Picks the seek thumb when seeking is enabled, a seek drawable exists, and either the
        // thumb is held or the viewport-to-content ratio does not exceed the seek thumb's share of
        // the track. Example: viewport 1000 and content 10000 give 0.1, and a 150 px thumb on a
        // 992 px track gives about 0.151, so SEEK. With content 5000 the ratio 0.2 is larger, so
        // DEFAULT.
        if (!this.thumbsEnabled) {
            return THUMB_MODE_DEFAULT;
        }

        if (this.getScrollableHeight() == 0 || this.getVerticalTrackLength() == 0) {
            return THUMB_MODE_DEFAULT;
        }

        Drawable seekThumb = this.verticalThumbs[THUMB_MODE_SEEK];

        if (seekThumb == null) {
            return THUMB_MODE_DEFAULT;
        } else if (this.verticalThumbTouched) {
            return THUMB_MODE_SEEK;
        }

        int viewportHeight = this.viewportBounds.height();
        int scrollableHeight = this.getScrollableHeight();
        int seekHeight = seekThumb.getIntrinsicHeight();
        int trackLength = this.getVerticalTrackLength();

        float thumbMin = (float) viewportHeight / (float) scrollableHeight;
        float thumbMax = (float) seekHeight / (float) trackLength;
        int result = Float.compare(thumbMin, thumbMax);

        return result > 0 ? THUMB_MODE_DEFAULT : THUMB_MODE_SEEK;
    }

    /**
     * Horizontal counterpart of getVerticalThumbMode, comparing widths instead of heights.
     */
    private int getHorizontalThumbMode() {
        if (!this.thumbsEnabled) {
            return THUMB_MODE_DEFAULT;
        }

        if (this.getScrollableWidth() == 0 || this.getHorizontalTrackLength() == 0) {
            return THUMB_MODE_DEFAULT;
        }

        Drawable seekThumb = this.horizontalThumbs[THUMB_MODE_SEEK];

        if (seekThumb == null) {
            return THUMB_MODE_DEFAULT;
        } else if (this.horizontalThumbTouched) {
            return THUMB_MODE_SEEK;
        }

        int viewportWidth = this.viewportBounds.width();
        int scrollableWidth = this.getScrollableWidth();
        int seekWidth = seekThumb.getIntrinsicWidth();
        int trackLength = this.getHorizontalTrackLength();

        float thumbMin = (float) viewportWidth / (float) scrollableWidth;
        float thumbMax = (float) seekWidth / (float) trackLength;
        int result = Float.compare(thumbMin, thumbMax);

        return result > 0 ? THUMB_MODE_DEFAULT : THUMB_MODE_SEEK;
    }

    /* ---------------- Drawing ---------------- */

    public void drawScrollbars(Canvas canvas) {
        // Thumb bounds are relative to the viewport's top-left, so the canvas is moved to the
        // viewport origin and clipped to each thumb before drawing.
        if (!this.scrollbarsVisible) {
            return;
        }

        int alpha = this.computeScrollbarAlpha();

        if (!this.horizontalThumbBounds.isEmpty()) {
            Drawable thumb = this.getHorizontalThumb();
            canvas.save();
            canvas.translate(this.viewportBounds.left, this.viewportBounds.top);
            canvas.clipRect(this.horizontalThumbBounds);
            thumb.setBounds(this.horizontalThumbBounds);
            thumb.setAlpha(alpha);
            thumb.draw(canvas);
            canvas.restore();
        }

        if (!this.verticalThumbBounds.isEmpty()) {
            Drawable thumb = this.getVerticalThumb();
            canvas.save();
            canvas.translate(this.viewportBounds.left, this.viewportBounds.top);
            canvas.clipRect(this.verticalThumbBounds);
            thumb.setBounds(this.verticalThumbBounds);
            thumb.setAlpha(alpha);
            thumb.draw(canvas);
            canvas.restore();
        }

        // keep redrawing while the scroll bars are still fading out
        if (alpha > 0) {
            this.view.invalidate();
        }
    }

    /* ---------------- Input ---------------- */

    private float horizontalPixelsToFraction(int dx) {
        // Zero travel yields 0 instead of dividing by zero.
        return this.getHorizontalThumbTravel() == 0 ? 0f :
                ((float) dx) / ((float) this.getHorizontalThumbTravel());
    }

    private float verticalPixelsToFraction(int dy) {
        return this.getVerticalThumbTravel() == 0 ? 0f :
                ((float) dy) / ((float) this.getVerticalThumbTravel());
    }

    /* ---------------- SEEK ---------------- */

    private float getHorizontalScrollFraction() {
        // Gives the viewport's left edge as a fraction of the scroll range, or 0 when the range is
        // empty. Overscroll can push the value below 0 or above 1.
        return (this.getMaxScrollX() - this.getMinScrollX()) == 0 ? 0f :
                (this.viewportRect.left - this.getMinScrollX()) /
                        (this.getMaxScrollX() - this.getMinScrollX());
    }

    private float getVerticalScrollFraction() {
        return (this.getMaxScrollY() - this.getMinScrollY()) == 0 ? 0f :
                (this.viewportRect.top - this.getMinScrollY()) /
                        (this.getMaxScrollY() - this.getMinScrollY());
    }

    /**
     * Sizes the horizontal thumb by the visible share of the content and places it by the share
     * hidden on the left, both scaled to the track length.
     */
    private void updateHorizontalThumbBounds() {
        Drawable horzThumb = this.getHorizontalThumb();
        int hiddenWidth = this.getHiddenLeftWidth();
        int visibleWidth = this.getVisibleWidth();
        int contentWidth = this.getContentWidth();

        // No thumb is shown when the content fits or is empty.
        if (horzThumb == null || contentWidth == 0 || contentWidth <= visibleWidth) {
            this.horizontalThumbBounds.setEmpty();
        } else {
            float thumbLeft = (float) hiddenWidth / (float) contentWidth;
            int hiddenMinSize = this.getHorizontalThumbWidth();
            float thumbMaxSize = (float) this.getHorizontalTrackLength();
            int visibleSize = Math.round((float) visibleWidth / (float) contentWidth * thumbMaxSize);

            visibleSize = Math.max(hiddenMinSize, visibleSize);

            int horzHeight = horzThumb.getIntrinsicHeight() > 0 ?
                    horzThumb.getIntrinsicHeight() : DisplayUtils.dip2px(this.view.getContext(), 5f);

            int thumbStart = this.horizontalThumbPadding.left + Math.round(thumbMaxSize * thumbLeft);

            this.horizontalThumbBounds.set(thumbStart,
                    (int) this.viewportRect.height() - this.horizontalThumbPadding.bottom - horzHeight,
                    thumbStart + visibleSize,
                    (int) this.viewportRect.height() - this.horizontalThumbPadding.bottom);

            // A thumb enlarged to its minimum size near the end can run past the track; it is
            // shifted back so it ends at the track's end.
            if (this.horizontalThumbBounds.right > (int) this.viewportRect.width() - this.horizontalThumbPadding.right) {
                int delta = (int) this.viewportRect.width() - this.horizontalThumbPadding.right -
                        this.horizontalThumbBounds.right;
                this.horizontalThumbBounds.offset(delta, 0);
            }
        }
    }

    /**
     * Example: content 4000, visible 1000, 2000 hidden above, a 992 px track and 2 px top padding.
     * Then thumbTop is 0.5, the size is round(0.25 * 992) = 248 unless the minimum is larger, and
     * the start is 2 + 496 = 498. The thumb spans 498..746 at the right edge.
     */
    private void updateVerticalThumbBounds() {
        Drawable vertThumb = this.getVerticalThumb();
        int hiddenHeight = this.getHiddenTopHeight();
        int visibleHeight = this.getVisibleHeight();
        int contentHeight = this.getContentHeight();

        if (vertThumb == null || contentHeight == 0 || contentHeight <= visibleHeight) {
            this.verticalThumbBounds.setEmpty();
        } else {
            float thumbTop = (float) hiddenHeight / (float) contentHeight;
            int hiddenMinSize = this.getVerticalThumbHeight();
            float thumbMaxSize = (float) this.getVerticalTrackLength();
            int visibleSize = Math.round((float) visibleHeight / (float) contentHeight * thumbMaxSize);

            visibleSize = Math.max(hiddenMinSize, visibleSize);

            int vertWidth = vertThumb.getIntrinsicWidth() > 0 ?
                    vertThumb.getIntrinsicWidth() : DisplayUtils.dip2px(this.view.getContext(), 5f);

            int thumbStart = this.verticalThumbPadding.top + Math.round(thumbMaxSize * thumbTop);

            this.verticalThumbBounds.set((int) this.viewportRect.width() - vertWidth - this.verticalThumbPadding.right,
                    thumbStart,
                    (int) this.viewportRect.width() - this.verticalThumbPadding.right,
                    thumbStart + visibleSize);

            if (this.verticalThumbBounds.bottom > (int) this.viewportRect.height() - this.verticalThumbPadding.bottom) {
                int delta = (int) this.viewportRect.height() - this.verticalThumbPadding.bottom -
                        this.verticalThumbBounds.bottom;
                this.verticalThumbBounds.offset(0, delta);
            }
        }
    }

    private Drawable getHorizontalThumb() {
        // The drawable follows the current thumb mode, so the seek thumb shows while held or when
        // the content is long enough.
        return this.horizontalThumbs[this.getHorizontalThumbMode()];
    }

    private Drawable getVerticalThumb() {
        return this.verticalThumbs[this.getVerticalThumbMode()];
    }

    /* =================== INTERNAL HELPERS ================= */

    protected final void scrollToClamped(float px, float py) {
        // Clamps to the limits widened by overscroll, so a drag can pull past the content edge by
        // up to the overscroll amount.
        int minScrollX = this.getMinScrollXOverScroll();
        int maxScrollX = this.getMaxScrollXOverScroll();
        int minScrollY = this.getMinScrollYOverScroll();
        int maxScrollY = this.getMaxScrollYOverScroll();

        px = Math.max(minScrollX, Math.min(px, maxScrollX));
        py = Math.max(minScrollY, Math.min(py, maxScrollY));

        this.setScrollPositionUnclamped(px, py);
    }

    /**
     * Every scroll path ends here. The steps run in a fixed order: round, let the subclass adjust,
     * round again, apply stretch clamping, record the bounds, then notify.
     */
    protected final void setScrollPositionUnclamped(float px, float py) {
        /* set viewport position */
        this.viewportRect.set(px, py, this.view.getWidth() + px, this.view.getHeight() + py);
        this.viewportRect.round(this.viewportBounds);

        // The hook sees bounds that match the new position, and the second rounding picks up any
        // edit it made to viewportRect.
        this.onScrollBoundsChanged(this.scrollState, this.viewportRect);
        this.viewportRect.round(this.viewportBounds);

        /* adjust bounds to limit overscrolling */
        if (this.horizontalMode == ScrollMode.STRETCH) {
            // Stretch: when the viewport crosses below the minimum from inside the range, its left
            // edge is held at the minimum. This leaves a narrower bounds rectangle that draw
            // scales up. Example: with min 0, a viewport at -30 and a width of 1080, the bounds
            // become 0..1050, and draw scales by 1080/1050.
            if (this.viewportBounds.left < this.getMinScrollX() && this.previousViewportBounds.left >= this.getMinScrollX()) {
                this.viewportBounds.left = this.getMinScrollX();
            } if (this.viewportBounds.left > this.getMaxScrollX() && this.previousViewportBounds.right <= this.getMaxScrollX() + (int) this.viewportRect.width()) {
                this.viewportBounds.right = this.getMaxScrollX() + (int) this.viewportRect.width();
            }
        }

        // Vertical stretching works the same way on the top and bottom edges.
        if (this.verticalMode == ScrollMode.STRETCH) {
            if (this.viewportBounds.top < this.getMinScrollY() && this.previousViewportBounds.top >= this.getMinScrollY()) {
                this.viewportBounds.top = this.getMinScrollY();
            } if (this.viewportBounds.top > this.getMaxScrollY() && this.previousViewportBounds.bottom <= this.getMaxScrollY() + (int) this.viewportRect.height()) {
                this.viewportBounds.bottom = this.getMaxScrollY() + (int) this.viewportRect.height();
            }
        }

        /* dispatch events */
        boolean viewportChanged = !this.viewportBounds.equals(this.previousViewportBounds);
        // Recorded before notifying, so a hook that scrolls again compares against this update.
        this.previousViewportBounds.set(this.viewportBounds);

        this.onViewportPositionChanged(this.viewportBounds.left, this.viewportBounds.top);

        if (viewportChanged) {
            this.view.invalidate();
        }

        // Thumb bounds depend on the new bounds, so they are recomputed before views and listeners
        // are told.
        this.updateVerticalThumbBounds();
        this.updateHorizontalThumbBounds();

        for (WeakReference<View> ref : this.invalidatedViews) {
            View view = ref.get();

            if (view != null) {
                view.invalidate();
            }
        }

        this.onScrollChanged(viewportChanged);
        this.dispatchScrollChanged(viewportChanged);
    }

    /**
     * Relative scroll clamped to the overscroll-widened limits; scrollByUnclamped applies the same
     * move without clamping.
     */
    protected final void scrollBy(float dx, float dy) {
        this.scrollToClamped(this.viewportRect.left + dx, this.viewportRect.top + dy);
    }

    protected final void scrollByUnclamped(float dx, float dy) {
        this.setScrollPositionUnclamped(this.viewportRect.left + dx, this.viewportRect.top + dy);
    }

    /**
     * Cancels any animation first, so its next frame cannot overwrite the new position.
     */
    protected final void stopAndScrollBy(float dx, float dy) {
        this.stopAnimation();
        this.scrollBy(dx, dy);
    }

    protected final void stopAndScrollTo(float px, float py) {
        this.stopAnimation();
        this.scrollToClamped(px, py);
    }

    /**
     * forceFinished stops the scroller, and clearing the token makes a posted AnimationRunnable
     * run onCancel instead of moving.
     */
    private void stopAnimation() {
        this.scroller.forceFinished(true);
        this.animation = null;
    }

    /**
     * Starts from the rounded current position and lets the scroller overshoot by the current
     * overscroll amounts; the runnable springs back when the fling ends.
     */
    protected final void startFlingAnimation(float velocityX, float velocityY, int minX, int maxX, int minY, int maxY, Runnable onComplete, Runnable onCancel) {
        this.scroller.fling(
                Math.round(this.viewportRect.left),
                Math.round(this.viewportRect.top),
                Math.round(velocityX),
                Math.round(velocityY),
                minX,
                maxX,
                minY,
                maxY,
                this.getHorizontalOverScroll(),
                this.getVerticalOverScrollAmount()
        );
        this.animation = new AnimationRunnable(false, onComplete, onCancel);
        this.view.post(this.animation);
    }

    /**
     * Passes duration and distance straight to the scroller's startScrollWithVelocity, starting
     * from the rounded current position.
     */
    protected final void startScrollAnimation(float velocityX, float velocityY, int duration, int distance, Runnable onComplete, Runnable onCancel) {
        this.scroller.startScrollWithVelocity(
                Math.round(this.viewportRect.left),
                Math.round(this.viewportRect.top),
                duration,
                distance,
                Math.round(velocityX),
                Math.round(velocityY)
        );
        this.animation = new AnimationRunnable(false, onComplete, onCancel);
        this.view.post(this.animation);
    }

    protected void startFlingWithinBounds(float velocityX, float velocityY, Runnable onComplete, Runnable onCancel) {
        this.startFlingAnimation(
                velocityX,
                velocityY,
                this.getMinScrollX(),
                this.getMaxScrollX(),
                this.getMinScrollY(),
                this.getMaxScrollY(),
                onComplete,
                onCancel
        );
    }

    /**
     * dx and dy are distances from the current position. Unless outsideBounds is set, they are
     * clamped so the target stays inside the overscroll range; for example, left 0 with a widened
     * maximum of 500 turns dx 800 into 500. outsideBounds also turns off the final spring back.
     */
    protected void animateScrollTo(float dx, float dy, int duration, boolean outsideBounds, Runnable onComplete, Runnable onCancel) {
        if (!outsideBounds) {
            dx = Math.max(this.getMinScrollXOverScroll() - this.viewportBounds.left, Math.min(dx, this.getMaxScrollXOverScroll() - this.viewportBounds.left));
            dy = Math.max(this.getMinScrollYOverScroll() - this.viewportBounds.top, Math.min(dy, this.getMaxScrollYOverScroll() - this.viewportBounds.top));
        }

        this.scroller.startScroll(
                Math.round(this.viewportRect.left),
                Math.round(this.viewportRect.top),
                Math.round(dx),
                Math.round(dy),
                duration
        );
        this.animation = new AnimationRunnable(outsideBounds, onComplete, onCancel);
        this.view.post(this.animation);
    }

    /**
     * Returns the scale for a movement dx along x. It is 1 inside the range or when moving back
     * inward, and falls linearly to 0 across the overscroll band. Example: min 0, overscroll 100,
     * viewport at -40 and dx negative give |(-40 + 100) / (0 + 100)| = 0.6. It is 0 at or beyond
     * the band, and whenever the band edge equals the content's left edge.
     */
    protected float horizontalOverScrollDamping(float dx) {
        float minScrollOverScroll = this.getMinScrollXOverScroll();
        float maxScrollOverScroll = this.getMaxScrollXOverScroll();
        float minScroll = this.getMinScrollX();
        float maxScroll = this.getMaxScrollX();
        float viewportIndent = this.viewportRect.left;
        float damping = 1f;

        if (Float.compare(viewportIndent, minScroll) <= 0 && Float.compare(dx, 0f) < 0) {
            if (Float.compare(minScrollOverScroll, this.contentBounds.left) == 0) {
                damping = 0f;
            } else if (Float.compare(viewportIndent, minScrollOverScroll) <= 0) {
                damping = 0f;
            } else {
                damping = Math.abs((viewportIndent - minScrollOverScroll) / (minScroll - minScrollOverScroll));
            }
        } else if (Float.compare(viewportIndent, maxScroll) >= 0 && Float.compare(dx, 0f) > 0) {
            if (Float.compare(maxScrollOverScroll, this.contentBounds.right) == 0) {
                damping = 0f;
            } else if (Float.compare(viewportIndent, maxScrollOverScroll) >= 0) {
                damping = 0f;
            } else {
                damping = Math.abs((viewportIndent - maxScrollOverScroll) / (maxScroll - maxScrollOverScroll));
            }
        }

        assert Float.compare(damping, 0) >= 0;

        return damping;
    }

    /**
     * Vertical counterpart of horizontalOverScrollDamping, using the viewport top and the
     * content's top and bottom.
     */
    protected float verticalOverScrollDamping(float dy) {
        float minScrollOverScroll = this.getMinScrollYOverScroll();
        float maxScrollOverScroll = this.getMaxScrollYOverScroll();
        float minScroll = this.getMinScrollY();
        float maxScroll = this.getMaxScrollY();
        float viewportIndent = this.viewportRect.top;
        float damping = 1f;

        if (Float.compare(viewportIndent, minScroll) <= 0 && Float.compare(dy, 0f) < 0) {
            if (Float.compare(minScrollOverScroll, this.contentBounds.top) == 0) {
                damping = 0f;
            } else if (Float.compare(viewportIndent, minScrollOverScroll) <= 0) {
                damping = 0f;
            } else {
                damping = Math.abs((viewportIndent - minScrollOverScroll) / (minScroll - minScrollOverScroll));
            }
        } else if (Float.compare(viewportIndent, maxScroll) >= 0 && Float.compare(dy, 0f) > 0) {
            if (Float.compare(maxScrollOverScroll, this.contentBounds.bottom) == 0) {
                damping = 0f;
            } else if (Float.compare(viewportIndent, maxScrollOverScroll) >= 0) {
                damping = 0f;
            } else {
                damping = Math.abs((viewportIndent - maxScrollOverScroll) / (maxScroll - maxScrollOverScroll));
            }
        }

        assert Float.compare(damping, 0) >= 0;

        return damping;
    }

    /**
     * The finger delta is negated because the content follows the finger while the viewport moves
     * the other way. A 10 px pull down moves the viewport up by 10 times the damping.
     */
    protected void scrollByDampedDelta(float dx, float dy) {
        dx = -dx * this.horizontalOverScrollDamping(-dx);
        dy = -dy * this.verticalOverScrollDamping(-dy);

        this.stopAndScrollTo(this.viewportRect.left + dx, this.viewportRect.top + dy);
    }

    /**
     * Velocities get the same negation and damping, then a fling bounded by the content range
     * starts, with the overscroll amounts as its overshoot.
     */
    protected void flingDamped(float px, float py, float vx, float vy, Runnable onComplete, Runnable onCancel) {
        vx = -vx * this.horizontalOverScrollDamping(-vx);
        vy = -vy * this.verticalOverScrollDamping(-vy);

        this.startFlingWithinBounds(vx, vy, onComplete, onCancel);
    }

    /* =================== SCROLL logic ================= */

    /* ---------------- Offsets ---------------- */

    protected int getMinScrollX() {
        // The minimum never exceeds 0, so the origin stays reachable even when the content starts
        // to its right.
        return Math.min(0, this.contentBounds.left);
    }

    protected int getMaxScrollX() {
        // Example: content 0..3000 and a 1080 px viewport give 1920. Content narrower than the
        // viewport gives the minimum, so the axis does not scroll.
        return Math.max(this.getMinScrollX(), this.contentBounds.right - (int) this.viewportRect.width());
    }

    protected int getMinScrollY() {
        return Math.min(0, this.contentBounds.top);
    }

    protected int getMaxScrollY() {
        return Math.max(this.getMinScrollY(), this.contentBounds.bottom - (int) this.viewportRect.height());
    }

    protected int getMinScrollXOverScroll() {
        // The overscroll variants widen the strict limits by the overscroll amount allowed in the
        // current mode.
        return this.getMinScrollX() - this.getHorizontalOverScroll();
    }

    protected int getMaxScrollXOverScroll() {
        return this.getMaxScrollX() + this.getHorizontalOverScroll();
    }

    protected int getMinScrollYOverScroll() {
        return this.getMinScrollY() - this.getVerticalOverScrollAmount();
    }

    protected int getMaxScrollYOverScroll() {
        return this.getMaxScrollY() + this.getVerticalOverScrollAmount();
    }

    protected final int getHorizontalScrollRange() {
        // Difference between the unrounded viewport width and the bounds width; stretch clamping
        // makes it positive.
        return (int) this.viewportRect.width() - this.viewportBounds.width();
    }

    protected final int getVerticalScrollRange() {
        return (int) this.viewportRect.height() - this.viewportBounds.height();
    }

    protected int getHorizontalOverScroll() {
        // ALWAYS returns the configured amount even when the content fits; AUTO and STRETCH return
        // it only when the content is wider than the viewport; any other mode allows none.
        switch (this.horizontalMode) {
            case ALWAYS:
                return this.overScrollX;
            case AUTO:
            case STRETCH:
                return this.contentBounds.width() > (int) this.viewportRect.width() ? this.overScrollX : 0;
            default:
                return 0;
        }
    }

    protected int getVerticalOverScrollAmount() {
        switch (this.verticalMode) {
            case ALWAYS:
                return this.overScrollY;
            case AUTO:
            case STRETCH:
                return this.contentBounds.height() > (int) this.viewportRect.height() ? this.overScrollY : 0;
            default:
                return 0;
        }
    }

    /* ---------------- EDGES ---------------- */

    public boolean isAtBottomEdge() {
        // Edge tests read the host view's scroll offset, not the viewport bounds.
        return this.view.getScrollY() >= this.getMaxScrollY();
    }

    public boolean isAtLeftEdge() {
        return this.view.getScrollX() <= this.getMinScrollX();
    }

    public boolean isAtRightEdge() {
        return this.view.getScrollX() >= this.getMaxScrollX();
    }

    public boolean isAtTopEdge() {
        return this.view.getScrollY() <= this.getMinScrollY();
    }

    /**
     * Maps fractions 0..1 linearly onto the strict min..max range; seeking uses it.
     */
    protected void scrollToFraction(float xFraction, float yFraction) {
        this.stopAndScrollTo(
                this.getMinScrollX() + (this.getMaxScrollX() - this.getMinScrollX()) * xFraction,
                this.getMinScrollY() + (this.getMaxScrollY() - this.getMinScrollY()) * yFraction
        );
    }

    /* =================== LAYOUT ================= */

    public int getVisibleWidth() {
        // Width of the overlap between viewport and content, or 0 when they do not overlap.
        int left = Math.max(this.contentBounds.left, this.viewportBounds.left);
        return Math.max(0, Math.min(this.viewportBounds.right, this.contentBounds.right) - left);
    }

    public int getHiddenLeftWidth() {
        // Content width left of the viewport, clamped to 0..content width.
        return Math.max(0, Math.min(this.viewportBounds.left - this.contentBounds.left, this.contentBounds.width()));
    }

    public int getContentWidth() {
        return this.contentBounds.width();
    }

    public int getVisibleHeight() {
        int top = Math.max(this.contentBounds.top, this.viewportBounds.top);
        return Math.max(0, Math.min(this.viewportBounds.bottom, this.contentBounds.bottom) - top);
    }

    public int getHiddenTopHeight() {
        return Math.max(0, Math.min(this.viewportBounds.top - this.contentBounds.top, this.contentBounds.height()));
    }

    public int getContentHeight() {
        return this.contentBounds.height();
    }

    public int getScrollableWidth() {
        return this.contentBounds.width();
    }

    public int getScrollableHeight() {
        return this.contentBounds.height();
    }

    /* =================== PUBLIC API ================= */

    /**
     * Allow or disallow drawing of scroll bars over the view.
     *
     * @param enabled {@code true} if scroll bars should be shown, {@code false} if not.
     */
    public void setScrollbarsVisible(boolean enabled) {
        this.scrollbarsVisible = enabled;
        // Redraws so the bars appear or vanish right away.
        this.view.invalidate();
    }

    public boolean isScrollbarsVisible() {
        return this.scrollbarsVisible;
    }

    public PageCallback getGestureDispatcher() {
        return this.gestureDispatcher;
    }

    public void setHorizontalMode(ScrollMode mode) {
        this.horizontalMode = mode;
    }

    public void setVerticalMode(ScrollMode mode) {
        this.verticalMode = mode;
    }

    public void setScrollInterpolator(Interpolator interpolator) {
        this.scroller.setInterpolator(interpolator);
    }

    public void setScrollListener(ListView2.BoundsListener listener) {
        this.scrollListener = listener;
    }

    public void setScrollPositionListener(ListView2.ScrollPositionListener listener) {
        this.scrollPositionListener = listener;
    }

    public void setOverScrollX(int overScroll) {
        this.overScrollX = overScroll;
    }

    public void setOverScrollY(int overScroll) {
        this.overScrollY = overScroll;
    }

    public int getOverScrollX() {
        return this.overScrollX;
    }

    public void setHorizontalOverScrollEnabled(boolean enabled) {
        this.horizontalOverScrollEnabled = enabled;
    }

    /* =================== INTERNAL API ================= */

    /**
     * Collect listeners from parent layouts.
     */
    public void collectParentListeners() {
        // Walks every ancestor up to the root and adds each one that is a ScrollChangeListener.
        // Each call appends again without checking for entries already present, and resetScroll
        // empties the list.
        for (ViewParent parent = this.view.getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof ListView2.ScrollChangeListener) {
                this.scrollListeners.add((ListView2.ScrollChangeListener) parent);
            }
        }
    }

    /**
     * Stop any current scrolling animation immediately, change the current state to
     * {@link ScrollState#IDLE} and then scroll to the given position.
     * <p>
     *     If the position is outside the scrollable boundaries, it is clamped between
     *     the required bounds.
     * </p>
     *
     * @param px The new x coordinate to scroll to.
     * @param py The new y coordinate to scroll to.
     */
    public void stopAndScrollToPixels(int px, int py) {
        this.stopAnimation();
        // Entering IDLE first notifies listeners of the state change before the jump.
        this.setScrollState(ScrollState.IDLE);
        this.stopAndScrollTo(px, py);
    }

    /* ---------------- Bounds ---------------- */

    /**
     * Stop any current scrolling animation immediately and scroll a relative amount.
     * <p>
     *     If the new position would be partially outside the drawable bounds,
     *     it is clamped accordingly.
     * </p>
     *
     * @param dx The amount to scroll horizontally.
     * @param dy The amount to scroll vertically.
     */
    public void stopAndScrollByPixels(int dx, int dy) {
        this.stopAnimation();
        this.setScrollState(ScrollState.IDLE);
        this.stopAndScrollBy(dx, dy);
    }

    /**
     * Stop any current scrolling animation immediately, change the current state to
     * {@link ScrollState#IDLE} and then scroll to the given position without limits.
     *
     * @param px The new x coordinate to scroll to.
     * @param py The new y coordinate to scroll to.
     */
    public void stopAndScrollToRaw(int px, int py) {
        this.stopAnimation();
        this.setScrollState(ScrollState.IDLE);
        // Goes straight to the central update, so neither overscroll limits nor clamping apply.
        this.setScrollPositionUnclamped(px, py);
    }

    /**
     * Smoothly scroll to the given position.
     *
     * @param x          Desired left coordinate of the content in pixels
     * @param y          Desired top of the content coordinate in pixels
     * @param duration   Duration of the scroll animation.
     * @param onComplete Callback invoked once scrolling is complete.
     * @param onCancel   Callback invoked if scrolling is cancelled.
     */
    @Override
    public void smoothScrollTo(int x, int y, int duration, Runnable onComplete, Runnable onCancel) {
        // The absolute target is turned into a distance from the current viewport. The state stays
        // SMOOTH while the scroll runs, so touches are ignored. On completion the state returns to
        // IDLE and the caller's callback is posted, so it runs on a later pass of the queue.
        this.stopAnimation();
        this.scroller.forceFinished(true);
        this.setScrollState(ScrollState.SMOOTH);
        this.animateScrollTo(
                x - this.viewportRect.left,
                y - this.viewportRect.top,
                duration,
                false,
                new Runnable() {
                    @Override
                    public void run() {
                        ScrollController.this.setScrollState(ScrollState.IDLE);

                        if (onComplete != null) {
                            ScrollController.this.view.post(onComplete);
                        }
                    }
                },

                new Runnable() {
                    @Override
                    public void run() {
                        if (onCancel != null) {
                            ScrollController.this.view.post(onCancel);
                        }
                    }
                });
    }

    /**
     * Same flow as smoothScrollTo, but dx and dy are taken as distances directly.
     */
    public void smoothScrollToWithDuration(int dx, int dy, int duration, Runnable onComplete, Runnable onCancel) {
        this.stopAnimation();
        this.scroller.forceFinished(true);
        this.setScrollState(ScrollState.SMOOTH);
        this.animateScrollTo(
                dx,
                dy,
                duration,
                false,
                new Runnable() {
                    @Override
                    public void run() {
                        ScrollController.this.setScrollState(ScrollState.IDLE);

                        if (onComplete != null) {
                            ScrollController.this.view.post(onComplete);
                        }
                    }
                },

                new Runnable() {
                    @Override
                    public void run() {
                        if (onCancel != null) {
                            ScrollController.this.view.post(onCancel);
                        }
                    }
                });
    }

    public void setVerticalThumbPadding(int left, int top, int right, int bottom) {
        this.verticalThumbPadding.set(left, top, right, bottom);
    }

    public void setVerticalDefaultThumb(Drawable thumb) {
        this.verticalThumbs[0] = thumb;
    }

    public void setHorizontalSeekThumb(Drawable thumb) {
        this.horizontalThumbs[1] = thumb;
    }

    public void setVerticalSeekThumb(Drawable thumb) {
        this.verticalThumbs[1] = thumb;
    }

    public void setHorizontalDefaultThumb(Drawable thumb) {
        this.horizontalThumbs[0] = thumb;
    }

    /**
     * The size setters keep the current left and top and go through setContentBounds.
     */
    public void setContentHeight(int h) {
        this.setContentBounds(this.contentBounds.left, this.contentBounds.top, this.contentBounds.right, this.contentBounds.top + h);
    }

    public void setContentWidth(int w) {
        this.setContentBounds(this.contentBounds.left, this.contentBounds.top, this.contentBounds.left + w, this.contentBounds.bottom);
    }

    public void setContentSize(int w, int h) {
        this.setContentBounds(this.contentBounds.left, this.contentBounds.top, this.contentBounds.left + w, this.contentBounds.top + h);
    }

    public void setContentBounds(int left, int top, int right, int bottom) {
        // Only a real change stores the previous bounds and notifies the bounds listener.
        if (this.contentBounds.left != left
                || this.contentBounds.top != top
                || this.contentBounds.right != right
                || this.contentBounds.bottom != bottom) {
            this.previousContentBounds.set(this.contentBounds);
            this.contentBounds.set(left, top, right, bottom);

            if (this.scrollListener != null) {
                this.scrollListener.onContentBoundsChanged(this, this.previousContentBounds, this.contentBounds);
            }

            // During a fling, the scroller restarts from the current bounds with velocities
            // reduced to their signs (-1, 0 or 1), so it gets the new limits.
            if (this.scrollState == ScrollState.FLING) {
                this.scroller.fling(this.viewportBounds.left, this.viewportBounds.top,
                        Math.round(Math.signum(this.scroller.getCurrVelocityX())), Math.round(Math.signum(this.scroller.getCurrVelocityY())),
                        this.getMinScrollX(), this.getMaxScrollX(), this.getMinScrollY(), this.getMaxScrollY(),
                        this.getHorizontalOverScroll(), this.getVerticalOverScrollAmount());
            }
        }
    }

    public void setContentRect(Rect rect) {
        this.setContentBounds(rect.left, rect.top, rect.right, rect.bottom);
    }

    public Rect getContentBounds() {
        // Returns the internal rectangle itself, not a copy; editing it skips setContentBounds and
        // its notifications.
        return this.contentBounds;
    }

    @Override
    public Rect getViewportBounds() {
        return this.viewportBounds;
    }

    public Rect getViewportSnapshot() {
        // Copy for callers that need a value that later scrolls will not change.
        return new Rect(this.viewportBounds);
    }

    /**
     * Dispatch a touch event to the view for gesture detection.
     *
     * @param event The event to be passed to the view.
     */
    public boolean dispatchGestureEvent(MotionEvent event) {
        // A disabled view neither intercepts nor scrolls; the result is the gesture dispatcher's
        // intercept decision.
        if (!this.view.isEnabled()) {
            return false;
        }

        this.onGestureEvent(event);

        return this.gestureDispatcher.onInterceptTouchEvent(this.view, event);
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!this.view.isEnabled()) {
            return false;
        }

        this.onGestureEvent(event);
        // Every event feeds the gesture dispatcher. The tap and long-press dispatcher gets events
        // only while idle and is reset otherwise, so a scrolling gesture is not reported as a tap.
        // The method returns true whenever the view is enabled.
        this.gestureDispatcher.onTouch(this.view, event);

        if (this.scrollState == ScrollState.IDLE) {
            this.touchDispatcher.onTouch(this.view, event);
        } else {
            this.touchDispatcher.reset(this.view);
        }

        return true;
    }

    public void draw(Canvas canvas) {
        int rangeX = this.getHorizontalScrollRange();
        int rangeY = this.getVerticalScrollRange();

        // Without stretching, both ranges are 0 and the content draws unscaled.
        if (rangeX <= 0 && rangeY <= 0) {
            this.drawContent(canvas);
        } else {
            // the viewport was squeezed by stretching, so scale the content up to fill the view
            float scaleX = this.viewportRect.width() / this.viewportBounds.width();
            float scaleY = this.viewportRect.height() / this.viewportBounds.height();
            canvas.save();

            // On hardware canvases the scale is applied around the viewport's top-left; on other
            // canvases it is applied around the canvas origin.
            if (canvas.isHardwareAccelerated()) {
                canvas.translate(this.viewportBounds.left, this.viewportBounds.top);
                canvas.scale(scaleX, scaleY);
                canvas.translate(-this.viewportBounds.left, -this.viewportBounds.top);
            } else {
                canvas.scale(scaleX, scaleY);
            }

            this.drawContent(canvas);
            canvas.restore();
        }
    }

    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // A changed layout applies the position again without clamping, so the viewport takes the
        // view's new size.
        if (changed) {
            this.scrollByUnclamped(0f, 0f);
        }

        // Then one clamped scrollBy(0, 0) is queued to run after layout and pull the viewport back
        // into range; the field keeps a second one from being queued while it waits.
        if (this.pendingReset == null) {
            this.pendingReset = new Runnable() {
                @Override
                public void run() {
                    ScrollController.this.pendingReset = null;
                    ScrollController.this.scrollBy(0f, 0f);
                }
            };
            DisplayUtils.runAfterLayout(this.view, this.pendingReset);
        }
    }

    /**
     * Get the time interval in milliseconds since the current state (scrolling) ended.
     *
     * @return The time interval in ms, 0 if scrolling is still being performed.
     */
    @Override
    public int getIdleTime() {
        // Measured from the last entry into IDLE; any other state gives 0.
        return this.scrollState == ScrollState.IDLE ? (int) (SystemClock.elapsedRealtime() - this.idleStartTime) : 0;
    }

    @Override
    public int getMaxOverScrollHeight() {
        // Reports the configured vertical overscroll regardless of mode.
        return this.overScrollY;
    }

    /**
     * Get the current scroll state. When touching or flinging, the state matches
     * {@link ScrollState#DRAG} or {@link ScrollState#FLING} respectively.
     *
     * @return The current scroll state.
     */
    @Override
    public ScrollState getScrollState() {
        return this.scrollState;
    }

    public boolean isPagingEnabled() {
        return false;
    }

    public boolean isTouchEnabled() {
        return true;
    }

    /**
     * Get whether the view content may be scrolled horizontally.
     *
     * @return {@code true} if the x coordinate may be offset from the
     *          default viewport position. {@code false} if it may not be moved.
     */
    public boolean isHorizontalScrollable() {
        // Content wider than the viewport scrolls; otherwise only ALWAYS mode with a positive
        // overscroll lets the viewport move.
        if (this.contentBounds.width() > (int) this.viewportRect.width()) {
            return true;
        } else {
            switch (this.horizontalMode) {
                case ALWAYS:
                    return this.overScrollX > 0;
                default:
                    return false;
            }
        }
    }

    /**
     * Get whether the view content may be scrolled vertically.
     *
     * @return {@code true} if the y coordinate may be offset from the
     *          default viewport position. {@code false} if it may not be moved.
     */
    public boolean isVerticalScrollable() {
        if (this.contentBounds.height() > (int) this.viewportRect.height()) {
            return true;
        } else {
            switch (this.verticalMode) {
                case ALWAYS:
                    return this.overScrollY > 0;
                default:
                    return false;
            }
        }
    }

    public boolean isOverScrollEnabled() {
        return false;
    }

    public boolean isScrollbarVisible() {
        // The bars count as visible until the fade reaches zero alpha.
        return this.computeScrollbarAlpha() > 0;
    }

    public boolean hasHorizontalOverScroll() {
        return this.getHorizontalOverScroll() > 0;
    }

    public boolean hasVerticalOverScroll() {
        return this.getVerticalOverScrollAmount() > 0;
    }

    public void setGesturesEnabled(boolean enabled) {
        // Enabling resets the gesture dispatcher; disabling changes nothing here.
        if (enabled) {
            this.gestureDispatcher.reset(this.view);
        }
    }

    /**
     * Offset a point in-place by adding the viewport scroll offset.
     * <i>This is the inverse method of {@link #toContentCoordinates(Point)}.</i>
     *
     * @param point The point to modify.
     * @return The modified point.
     */
    public Point toViewportCoordinates(Point point) {
        point.x += this.viewportBounds.left;
        point.y += this.viewportBounds.top;
        return point;
    }

    /**
     * Offset a point in-place by subtracting the viewport scroll offset.
     * <i>This is the inverse method of {@link #toViewportCoordinates(Point)}.</i>
     *
     * @param point The point to modify.
     * @return The modified point.
     */
    public Point toContentCoordinates(Point point) {
        point.x -= this.viewportBounds.left;
        point.y -= this.viewportBounds.top;
        return point;
    }

    /**
     * Offset a rectangle in-place by adding the viewport scroll position.
     *
     * @param r The rectangle to update.
     * @return The modified rectangle.
     */
    public Rect offsetToViewport(Rect r) {
        r.offset(this.viewportBounds.left, this.viewportBounds.top);
        return r;
    }

    public Rect getVisibleRegion() {
        Rect rect = new Rect();
        // On-screen part of the view as computed by DisplayUtils, cut to the viewport bounds when
        // they overlap; Rect.intersect leaves it unchanged when they do not.
        DisplayUtils.computeVisibleRect(rect, this.view.getRootView(), this.view);

        rect.intersect(this.getViewportBounds());

        return rect;
    }

    @Override
    public void registerInvalidatedView(View view, boolean on) {
        // Searches for the view while dropping cleared references. A match is removed when turning
        // off and kept when turning on, so this method never lists a view twice. An unknown view
        // is appended only when turning on.
        ListIterator<WeakReference<View>> items = this.invalidatedViews.listIterator();

        while (items.hasNext()) {
            WeakReference<View> ref = items.next();
            View chk = ref.get();

            if (chk == null) {
                items.remove();
            } else if (chk == view) {
                if (!on) {
                    items.remove();
                }

                return;
            }
        }

        if (on) {
            this.invalidatedViews.add(new WeakReference<>(view));
        }
    }

    public boolean isThumbsEnabled() {
        return this.thumbsEnabled;
    }

    /**
     * Allow or disallow seeking with the scroll thumbs.
     *
     * @param enabled {@code true} if the thumbs may be used for seeking, {@code false} if not.
     */
    public void setThumbsEnabled(boolean enabled) {
        this.thumbsEnabled = enabled;
    }

    public Drawable getHorizontalSeekThumb() {
        return this.horizontalThumbs[THUMB_MODE_SEEK];
    }

    public Drawable getVerticalSeekThumb() {
        return this.verticalThumbs[THUMB_MODE_SEEK];
    }

    public Drawable getHorizontalDefaultThumb() {
        return this.horizontalThumbs[THUMB_MODE_DEFAULT];
    }

    public Drawable getVerticalDefaultThumb() {
        return this.verticalThumbs[THUMB_MODE_DEFAULT];
    }

    public int getHorizontalThumbPaddingLeft() {
        return this.horizontalThumbPadding.left;
    }

    public int getHorizontalThumbPaddingTop() {
        return this.horizontalThumbPadding.top;
    }

    public int getHorizontalThumbPaddingRight() {
        return this.horizontalThumbPadding.right;
    }

    public int getHorizontalThumbPaddingBottom() {
        return this.horizontalThumbPadding.bottom;
    }

    public int getVerticalThumbPaddingLeft() {
        return this.verticalThumbPadding.left;
    }

    public int getVerticalThumbPaddingTop() {
        return this.verticalThumbPadding.top;
    }

    public int getVerticalThumbPaddingRight() {
        return this.verticalThumbPadding.right;
    }

    public int getVerticalThumbPaddingBottom() {
        return this.verticalThumbPadding.bottom;
    }

    public boolean isChildVisible(int index) {
        // Out-of-range indexes and GONE children count as not visible. Otherwise the child's
        // layout box is tested against the viewport bounds, treating child positions as content
        // coordinates.
        if (index < 0 || index >= this.view.getChildCount()) {
            return false;
        }

        View child = this.view.getChildAt(index);

        if (child.getVisibility() == View.GONE) {
            return false;
        }

        return this.viewportBounds.intersects(child.getLeft(),
                child.getTop(), child.getRight(),
                child.getBottom());
    }

    /**
     * Get the time interval in milliseconds since the current scroll state started.
     *
     * @return The time interval in ms, 0 if currently idle.
     */
    public int getScrollDuration() {
        // Measured from the last change into a non-idle state; IDLE gives 0.
        return this.scrollState != ScrollState.IDLE ? (int) (SystemClock.elapsedRealtime() - this.scrollStartTime) : 0;
    }

    /**
     * Aborts the current scroll animation and resets the scroll state.
     */
    public void resetScroll() {
        // Also drops the parent listeners, so parents hear of scrolls only after
        // collectParentListeners runs again.
        this.stopAnimation();
        this.setScrollState(ScrollState.IDLE);
        this.scrollListeners.clear();
    }

    public int getCurrentScrollX() {
        // Returns where the scroller's last animation ends, which can differ from the viewport's
        // present position.
        return this.scroller.getFinalX();
    }

    public int getCurrentScrollY() {
        return this.scroller.getFinalY();
    }

    public boolean isRubberBandEnabled() {
        return false;
    }

    public boolean isSnapEnabled() {
        return false;
    }

    public ScrollMode getHorizontalMode() {
        return this.horizontalMode;
    }

    public ScrollMode getVerticalMode() {
        return this.verticalMode;
    }

    public void stopFling() {
        // Aborts the scroller only; the animation token and the scroll state are left as they are.
        this.scroller.abortAnimation();
    }

    public void scrollRectIntoView(Rect rect, Rect container, int duration, Runnable onComplete, Runnable onCancel) {
        // Computes the shift that brings rect into the container and animates by it as a distance.
        Point point = this.computeScrollOffsetToReveal(rect, container);
        this.smoothScrollToWithDuration(point.x, point.y, duration, onComplete, onCancel);
    }

    public void snapViewportIntoBounds() {
        // Clamps the current position into the strict range, without overscroll, and jumps there
        // only if the position changes.
        int minScrollX = this.getMinScrollX();
        int maxScrollX = this.getMaxScrollX();
        int minScrollY = this.getMinScrollY();
        int maxScrollY = this.getMaxScrollY();

        int cx = Math.max(minScrollX, Math.min(this.viewportBounds.left, maxScrollX));
        int cy = Math.max(minScrollY, Math.min(this.viewportBounds.top, maxScrollY));

        if (this.viewportBounds.left != cx || this.viewportBounds.top != cy) {
            this.stopAndScrollToPixels(cx, cy);
        }
    }

    public void animateSnapIntoBounds() {
        // Animated variant: a zero-velocity fling within bounds in SMOOTH state. When the scroller
        // finishes, the runnable's spring back carries the viewport into range, and then the state
        // returns to IDLE.
        int minScrollX = this.getMinScrollX();
        int maxScrollX = this.getMaxScrollX();
        int minScrollY = this.getMinScrollY();
        int maxScrollY = this.getMaxScrollY();

        int cx = Math.max(minScrollX, Math.min(this.viewportBounds.left, maxScrollX));
        int cy = Math.max(minScrollY, Math.min(this.viewportBounds.top, maxScrollY));

        if (this.viewportBounds.left != cx || this.viewportBounds.top != cy) {
            this.stopAnimation();
            this.setScrollState(ScrollState.SMOOTH);
            this.startFlingWithinBounds(0f, 0f, new Runnable() {
                @Override
                public void run() {
                    ScrollController.this.setScrollState(ScrollState.IDLE);
                }
            }, null);
        }
    }

    /**
     * Scroll the given rectangle of a child view into the visible region of this view.
     *
     * @param child           The child view the rectangle belongs to.
     * @param rect            The rectangle in the child's coordinates.
     * @param onlyIfNecessary {@code true} to scroll immediately, {@code false} to animate.
     * @return {@code false} if the visible region had to fall back to the viewport bounds.
     */
    public boolean scrollChildRectVisible(View child, Rect rect, boolean onlyIfNecessary) {
        Rect visibleRegion = this.getVisibleRegion();
        boolean visible;

        // When the on-screen region is empty, the viewport bounds stand in and the method reports
        // false; if both are empty, nothing scrolls and true is returned.
        if (visibleRegion.isEmpty()) {
            visibleRegion.set(this.getViewportBounds());
            visible = true;
        } else {
            visible = false;
        }

        if (visibleRegion.isEmpty()) {
            return true;
        }

        // coordinate to be scrolled into view
        Rect target = new Rect(rect);
        // The target is mapped from the child's coordinates into this view's and cut to the
        // content; only a target that overlaps the content produces a shift.
        DisplayUtils.transformRect(target, child, this.view);

        int dx = 0;
        int dy = 0;

        // scroll rect into visible region of view
        if (target.intersect(this.contentBounds)) {
            // The region is passed as the rectangle to move. Example: a region of 0..1000 and a
            // target of 1200..1400 vertically give a shift of 400.
            dx = horizontalDistanceToFit(visibleRegion, target);
            dy = verticalDistanceToFit(visibleRegion, target);
        }

        // Scroll the rectangle into the visible region within the view
        if (dx != 0 || dy != 0) {
            if (onlyIfNecessary) {
                // The immediate path also ends any animation and sets IDLE, through
                // stopAndScrollByPixels.
                this.stopAndScrollByPixels(dx, dy);
            } else {
                this.smoothScrollToWithDuration(dx, dy, DisplayUtils.scrollDuration(0), null, null);
            }
        }

        return !visible;
    }

    public boolean scrollViewIntoView(View view, boolean onlyIfNecessary) {
        // Uses the whole child, from its origin to its width and height.
        return this.scrollChildRectVisible(view, new Rect(0, 0, view.getWidth(), view.getHeight()), onlyIfNecessary);
    }
}
