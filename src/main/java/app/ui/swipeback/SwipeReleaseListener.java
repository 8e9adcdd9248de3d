/*
 * Fling callback used during a drag. It settles the page from the current drag offset in the
 * fling's direction, ends the drag and marks the gesture consumed, so handleTouch returns right
 * after the fling check.
 */
package app.ui.swipeback;

import android.graphics.PointF;
import android.view.View;

import app.core.ui.scroll.GestureHandler;
import app.core.ui.scroll.LongPressListener;

// Settles the page once the release gesture is recognised.
class SwipeReleaseListener implements LongPressListener {
	final SwipeTouchHandler handler;
    SwipeReleaseListener(SwipeTouchHandler swipeTouchHandler) {
    	handler= swipeTouchHandler;
    }

    @Override
    public void onFling(GestureHandler gesturehandler, View view, PointF position, PointF velocity) {
        // A positive x velocity dismisses the page; zero or negative sends it back to 0.
        handler.settleSwipe(handler.dragOffset, velocity);
        handler.dragging = false;
        handler.setConsumed(true);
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
