/*
 * Detects a multi-pointer horizontal swipe that toggles a PageSwipeListener's flipped state, and
 * forwards taps while flipped. The swiping flag links the three detectors. While it is set, the
 * long-press detector runs first and its fling commits the flip, and an unconsumed ACTION_UP
 * toggles the state directly. The pan scroller starts a swipe only in the direction that changes
 * the current state and then streams moves. onStart clears the flag and reconfigures every
 * detector before a new gesture.
 */
package app.core.reader.view.page.touch;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import app.core.ui.scroll.GestureListener;
import app.core.ui.scroll.LongPressDetector;
import app.core.ui.scroll.LongPressListener;
import app.core.ui.scroll.GestureHandler;
import app.core.ui.scroll.PanListener;
import app.core.ui.scroll.PanScroller;
import app.core.ui.scroll.TapDetector;
import app.core.ui.scroll.TapListener;
import app.reader.ui.widget.TimeFormatter;

public class PageSwipeHandler extends GestureHandler {
    private final PanScroller scroller = new PanScroller();
    private final LongPressDetector longPressDetector = new LongPressDetector();
    private final TapDetector tapDetector = new TapDetector();
    private final PageSwipeListener listener;
    /**
     * Set by the pan that calls onSwipeStart; cleared by a fling, an unconsumed ACTION_UP or
     * onStart.
     */
    private boolean swiping = false;

    public PageSwipeHandler(final PageSwipeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void handleTouch(final View view, final MotionEvent event, final boolean first, final GestureListener gestureListener) {
        if (swiping) {
            // The long-press detector sees events only during a swipe, so a fling at any other
            // time is ignored.
            longPressDetector.detect(view, event, first, new LongPressListener() {
                @Override
                public void onFling(GestureHandler handle, View view, PointF ppoint, PointF mpoint) {
                    // The new state follows the sign of the fling offset: x = 25 sets flipped
                    // true, x = -25 sets it false.
                    listener.setFlipped(Float.compare(mpoint.x, 0f) > 0);

                    swiping = false;
                    setConsumed(true);
                }

                @Override
                public void onTouchUp(View view, PointF ppoint) {

                }

                @Override
                public void onTouchDown(View view, PointF ppoint) {

                }

                @Override
                public void onTouchCancel(View view, PointF ppoint) {

                }
            });
            // An event consumed by the fling, or earlier in the swipe, ends handling here.
            if (isConsumed()) {
                return;
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                // Released while not animating: toggle the flipped state directly
                listener.setFlipped(!listener.isFlipped());
                swiping = false;
                return;
            }
        }

        scroller.detect(view, event, first, new PanListener() {
            @Override
            public void onPan(GestureHandler handle, View view, PointF ppoint, PointF mpoint) {
                // A swipe needs two or more pointers and an offset pointing away from the current
                // state: when not flipped, x = 40 starts one and x = -40 does not; when flipped
                // the reverse holds.
                if (event.getPointerCount() > 1 && !swiping &&
                        (((listener.isFlipped() && Float.compare(mpoint.x, 0f) < 0) ||
                                (!listener.isFlipped() && Float.compare(mpoint.x, 0f) > 0)))) {
                    swiping = true;
                    setIntercepting(true);
                    setConsumed(true);
                    listener.onSwipeStart();
                } else if (swiping) {
                    // Once swiping, every pan reports its offset, whatever the pointer count or
                    // direction.
                    listener.onSwipeMove(mpoint.x, mpoint.y);
                }
            }

            @Override
            public void onTouchUp(View view, PointF ppoint) {

            }

            @Override
            public void onTouchDown(View view, PointF ppoint) {

            }

            @Override
            public void onTouchCancel(View view, PointF ppoint) {

            }
        });

        // Taps are detected only in the flipped state, and the handle and point reach the listener
        // unchanged.
        if (listener.isFlipped()) {
            tapDetector.detect(view, event, first, new TapListener() {
                @Override
                public void onTap(GestureHandler handle, View view, PointF ppoint) {
                    listener.onTap(handle, view, ppoint);
                }

                @Override
                public void onTouchUp(View view, PointF ppoint) {

                }

                @Override
                public void onTouchDown(View view, PointF ppoint) {

                }

                @Override
                public void onTouchCancel(View view, PointF ppoint) {

                }
            });
        }
    }

    @Override
    protected void onStart(View view, boolean redraw) {
        swiping = false;
        scroller.reset(view, redraw || !scroller.isDetecting());
        scroller.setInterpolator(TimeFormatter.createInterpolator(view.getContext()));
        scroller.setDragThreshold(0f);
        scroller.setMinAngle(-30f);
        scroller.setMaxAngle(30f);
        scroller.setAxis(1);
        // The tap and long-press detectors are reset with the redraw flag alone, unlike the
        // scroller above.
        tapDetector.reset(view, redraw);
        longPressDetector.reset(view, redraw);
    }

    @Override
    protected void handleTouchEnd(final View view, final MotionEvent event, boolean transformed, final GestureListener gestureListener) {
        // Unlike DragSelectHandler, there is no edge or state gating here; every end event goes
        // straight to handleTouch.
        handleTouch(view, event, transformed, gestureListener);
    }
}
