/*
 * Ends a settle animation started by the swipe handler. It always clears the handler's animating
 * flag. Only when built for a dismiss does it also set the controller's skip flag and then detach
 * the top page.
 */
package app.ui.swipeback;

import android.view.animation.Animation;

// Clears the animating flag and dismisses the page when the slide went all the way.
class SettleEndListener implements Animation.AnimationListener {
	
 final   boolean dismiss;
 final SwipeTouchHandler handler;
    SettleEndListener(SwipeTouchHandler swipeTouchHandler, boolean dismissPage) {
    	this.handler = swipeTouchHandler;
    	this.dismiss  = dismissPage;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    	// Cleared even when the page stays, since handleTouch refuses every new gesture while this
    	// flag is true.
    	this.handler.animating = false;
        if(this.dismiss ) {
            SlideController.setSkipNextAnimation(this.handler .controller, true);
            SlideController.detachTopPage(this.handler.controller);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
