package app.core.ui.scroll;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Follows a one-finger press: every point of it, from the down through the moves to the up, goes to
 * its listener with the kind of event (DRAG_DOWN, DRAG_MOVE, DRAG_UP). A second finger, a cancel or
 * an event that a handler before it used up ends it.
 */
public class DragDetector2 extends GestureHandler {
    public static final int DRAG_DOWN = 0;
    public static final int DRAG_MOVE = 1;
    public static final int DRAG_UP = 2;

    /** Hears a {@link DragDetector2}. */
    public interface DragListener extends GestureListener {
        void onDrag(GestureHandler handler, View view, PointF point, int dragType);
    }

    @Override
    protected void handleTouch(View view, MotionEvent event, boolean consumed, GestureListener listener) {
        // A second finger ends this gesture for good, because detecting stays false until the next
        // reset.
        if (!(listener instanceof DragListener) || consumed || event.getPointerCount() > 1) {
            setDetecting(false);
            return;
        }
        final PointF point = new PointF(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                listener.onTouchDown(view, point);
                ((DragListener) listener).onDrag(this, view, point, DRAG_DOWN);
                break;
            case MotionEvent.ACTION_MOVE:
                ((DragListener) listener).onDrag(this, view, point, DRAG_MOVE);
                break;
            // The listener hears DRAG_UP before onTouchUp.
            case MotionEvent.ACTION_UP:
                ((DragListener) listener).onDrag(this, view, point, DRAG_UP);
                listener.onTouchUp(view, point);
                setDetecting(false);
                break;
            // A cancel or any other action ends the gesture as a cancel.
            default:
                listener.onTouchCancel(view, point);
                setDetecting(false);
                break;
        }
    }
}
