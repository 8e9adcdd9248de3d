/*
 * Turns touch sequences into drag-select callbacks on a DragSelectListener. Each event first
 * passes through a long-press detector, whose fling callback ends an active drag. Unless an active
 * drag already handled the event, it then passes through a pan scroller: the first pan starts a
 * drag and later pans report positions. The dragging flag is shared by both anonymous listeners
 * and the handler, and onStart clears it so each gesture begins idle. handleTouchEnd decides from
 * the touch position and drag state whether to intercept or stop detecting, then delegates to
 * handleTouch.
 */
package app.core.reader.view.page.touch;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import app.core.ui.scroll.DisplayUtils;
import app.core.ui.scroll.GestureListener;
import app.core.ui.scroll.LongPressDetector;
import app.core.ui.scroll.LongPressListener;
import app.core.ui.scroll.GestureHandler;
import app.core.ui.scroll.PanListener;
import app.core.ui.scroll.PanScroller;
import app.reader.ui.widget.TimeFormatter;

public class DragSelectHandler extends GestureHandler {
    private final PanScroller scroller = new PanScroller();
    private final LongPressDetector longPressDetector = new LongPressDetector();
    private final DragSelectListener listener;
    /**
     * Set by the pan that calls onDragStart; cleared by a fling, an unconsumed ACTION_UP or
     * onStart.
     */
    private boolean dragging = false;

    public DragSelectHandler(final DragSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected void handleTouch(final View view, final MotionEvent event, final boolean first, final GestureListener gestureListener) {

        longPressDetector.detect(view, event, first, new LongPressListener() {
            @Override
            public void onFling(GestureHandler handle, View view, PointF ppoint, PointF mpoint) {
                // Only a fling during an active drag ends it, and mpoint is handed to onDragEnd as
                // received.
                if (dragging) {
                    listener.onDragEnd(mpoint);
                    dragging = false;
                    setConsumed(true);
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
        // While dragging, an event already marked consumed stops here, so the scroller below never
        // sees it.
        if (dragging) {
            if (isConsumed()) {
                return;
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                // Released while not animating: toggle the drag state directly
                listener.setDragging(!listener.isDragEnabled());
                dragging = false;
                return;
            }
        }

        scroller.detect(view, event, first, new PanListener() {
            @Override
            public void onPan(GestureHandler handle, View view, PointF ppoint, PointF mpoint) {
                if (!dragging && (listener.isDragEnabled() || (!listener.isDragEnabled()))) {
                    // The first pan sets intercepting and consumed and fires onDragStart once per
                    // drag; each later pan while dragging goes to onDrag with the scroller's
                    // offset.
                    dragging = true;
                    setIntercepting(true);
                    setConsumed(true);
                    listener.onDragStart();
                } else if (dragging) {
                    listener.onDrag(mpoint.x, mpoint.y);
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
    }

    @Override
    protected void onStart(View view, boolean redraw) {
        // Clearing the flag first keeps a drag left open by an earlier gesture from carrying over.
        dragging = false;
        // The scroller gets a full reset when a redraw is requested or when it is not currently
        // detecting.
        scroller.reset(view, redraw || !scroller.isDetecting());
        scroller.setInterpolator(TimeFormatter.createInterpolator(view.getContext()));
        // Zero drag threshold and a -30 to 30 angle window; axis 1 is passed as is.
        scroller.setDragThreshold(0f);
        scroller.setMinAngle(-30f);
        scroller.setMaxAngle(30f);
        scroller.setAxis(1);
        longPressDetector.reset(view, redraw);
    }

    @Override
    protected void handleTouchEnd(final View view, final MotionEvent event, boolean transformed, final GestureListener gestureListener) {
        // Touches near the left edge start moving right away
        if (event.getX() < DisplayUtils.dpToPx(view.getContext(), 23f)) {
            // The 23 dp edge is converted with the view's density, about 46 px at density 2, so a
            // touch at x = 40 px intercepts.
            setIntercepting(true);
        } else if (!listener.isDragEnabled() && !dragging) {
            // Away from the edge, with dragging disabled and no drag in progress, this handler
            // stops detecting.
            setDetecting(false);
        }
        // The transformed flag is passed in the position handleTouch names first.
        handleTouch(view, event, transformed, gestureListener);
    }
}
