package app.core.ui.scroll;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Detects a drag: once a finger has moved past the touch slop from where it went down, each move
 * goes to the listener with the distance from the down point. An event that a handler before it
 * used up, before the drag began, ends it.
 */
public class DragDetector extends GestureHandler {
    private PointF down = null;
    private boolean dragging = false;

    @Override
    protected void onStart(View view, boolean restart) {
        down = null;
        dragging = false;
    }

    @Override
    protected void handleTouch(View view, MotionEvent event, boolean consumed, GestureListener listener) {
        // Once a drag has begun, events that earlier handlers used up still reach it, so a running
        // drag is not cut off.
        if (!(listener instanceof DragListener) || (consumed && !dragging)) {
            setDetecting(false);
            return;
        }
        final PointF point = new PointF(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down = point;
                listener.onTouchDown(view, point);
                break;
            case MotionEvent.ACTION_MOVE:
                // With no down seen, the first move becomes the start point.
                if (down == null) {
                    down = point;
                }
                final float distance = PointF.length(point.x - down.x, point.y - down.y);
                // The distance is always measured from the down point: a down at (0,0) and a move
                // to (3,4) give 5. Once the drag begins it stays on, even if the finger comes back
                // inside the slop.
                if (dragging || distance > getSettleDistance(view)) {
                    dragging = true;
                    ((DragListener) listener).onDrag(this, view, point, distance);
                }
                break;
            case MotionEvent.ACTION_UP:
                listener.onTouchUp(view, point);
                setDetecting(false);
                break;
            default:
                listener.onTouchCancel(view, point);
                setDetecting(false);
                break;
        }
    }
}
