/*
 * Pan callback used while a drag is active. Each horizontal delta is added to the handler's drag
 * offset, clamped at zero so the page cannot move left of its resting position. The current page
 * is then placed at that offset.
 */
package app.ui.swipeback;

import android.graphics.PointF;
import android.view.View;

import app.core.ui.scroll.GestureHandler;
import app.core.ui.scroll.PanListener;

// Moves the current page along with the drag, never past its left edge.
class SwipeDragListener implements PanListener {
    final SwipeTouchHandler handler;
    SwipeDragListener(SwipeTouchHandler swipeTouchHandler) {
    	handler = swipeTouchHandler;
    }

    @Override
    public void onPan(GestureHandler gesturehandler, View view, PointF position, PointF delta) {
        // Example: an offset of 10 with a delta of -25 becomes 0, not -15.
        handler.dragOffset.x = Math.max(0.0F, handler.dragOffset.x + delta.x);
        SlideController.SlidePage slidepage = handler.controller.currentPage();
        if(slidepage != null)
        {
            // Equal start and end with zero duration place the page at once, and fill-after holds
            // it there until the next pan.
            handler.animateSlide(slidepage, Math.round(handler.dragOffset.x), Math.round(handler.dragOffset.x), 0L, null);
        }
    }

    @Override
    public void onTouchCancel(View view, PointF pointf) {
    }

    @Override
    public void onTouchDown(View view, PointF pointf) {
    }

    @Override
    public void onTouchUp(View view, PointF pointf) {
    }
}
