/*
 * Pan callback used before a drag starts. Every delta is added to totalDeltaX, and the first
 * rightward movement switches the handler into dragging and intercepting mode. handleTouch then
 * runs the same event again as a drag.
 */
package app.ui.swipeback;

import android.graphics.PointF;
import android.view.View;

import app.core.ui.scroll.GestureHandler;
import app.core.ui.scroll.PanListener;

// Starts dragging as soon as the pan moves to the right.
class SwipeStartListener implements PanListener {
	final SwipeTouchHandler handler;
    SwipeStartListener(SwipeTouchHandler swipeTouchHandler) {
    	handler = swipeTouchHandler;
    }

    @Override
    public void onPan(GestureHandler gesturehandler, View view, PointF position, PointF delta) {
        handler.totalDeltaX = handler.totalDeltaX + delta.x;
        // Leftward or zero movement only adds to the total; it never starts a drag.
        if(delta.x > 0.0F) {
            handler.dragging = true;
            handler.setIntercepting(true);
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
