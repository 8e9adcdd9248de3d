package app.core.ui.scroll;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

/**
 * The points of a touch event's pointers in the coordinates of the view that it was handed to.
 */
public class PointerMapper {
    private final View view;
    private final MotionEvent event;

    public PointerMapper(View view, MotionEvent event) {
        this.view = view;
        this.event = event;
    }

    /** Sets the point to where the pointer of that index is, within the view; gives it back. */
    public PointF mapPoint(int index, PointF point) {
        // Event coordinates are relative to the view's visible top-left, so adding the scroll
        // offset gives content coordinates: a touch at y=10 with scrollY=300 maps to 310.
        point.set(event.getX(index) + view.getScrollX(), event.getY(index) + view.getScrollY());
        return point;
    }
}
