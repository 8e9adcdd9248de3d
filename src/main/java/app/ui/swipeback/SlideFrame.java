/*
 * Frame holding page content that routes touches into the controller's swipe handler. Interception
 * first feeds each event to interceptTouch and then returns the handler's intercepting state, so
 * the frame takes over the gesture once a swipe starts. After that, onTouchEvent passes events to
 * onTouch.
 */
package app.ui.swipeback;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

// Content frame that forwards its touch events to the swipe handler.
class SlideFrame extends FrameLayout {

    SlideFrame(SlideController slideController, Context context, SwipeTouchHandler swipeTouchHandler) {
        super(context);
        controller = slideController;
        handler= swipeTouchHandler;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionevent) {
        SlideController.getSwipeHandler(controller).interceptTouch(this, motionevent);
        return handler.isIntercepting();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionevent) {
        return SlideController.getSwipeHandler(controller).onTouch(this, motionevent);
    }
    
    final SwipeTouchHandler handler;
    final SlideController controller;
}
