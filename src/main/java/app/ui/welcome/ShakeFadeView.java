/*
 * Extends the fading overlay so that once the fade-in ends, the first child shakes vertically and
 * repeats every shakeDelay ms while the view stays visible. hide removes any queued shake before
 * fading out.
 */
package app.ui.welcome;

import android.content.Context;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

import app.core.ui.scroll.DisplayUtils;

/**
 * Fading overlay that keeps shaking its first child while it is visible.
 */
public class ShakeFadeView extends FadeHideFrameLayout {

    /**
     * Passed to CycleInterpolator: one cycle gives a single out-and-back wobble between -1 and +1
     * px on each shake.
     */
    private final int repeatCount = 1;
    /**
     * Milliseconds between the start of one shake and the next, used with postDelayed.
     */
    private final int shakeDelay = 1000;


    /**
     * Checking visibility stops the loop once performHide has made the view INVISIBLE.
     */
    private final Runnable shakeRunnable = new Runnable() {
        @Override
        public void run() {
            if (ShakeFadeView.this.getVisibility() == View.VISIBLE)
                shake();
        }
    };;


    public ShakeFadeView(Context context, Runnable afterHide) {
        super(context, afterHide);
    }

    private void shake() {
        translate(getChildAt(0), 0, 0, -1, 1);
    }

    /**
     * fillAfter is false, so the child returns to rest after each shake. Each call re-posts
     * shakeRunnable, forming the loop shake → translate → postDelayed → shakeRunnable → shake.
     */
    private void translate(View view, int fromXDelta, int toXDelta, int fromYDelta, int toYDelta) {
        TranslateAnimation translateAnimation = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
        translateAnimation.setFillAfter(false);
        translateAnimation.setDuration(DisplayUtils.getAnimDuration(0));
        translateAnimation.setInterpolator(new CycleInterpolator(repeatCount));
        view.startAnimation(translateAnimation);

        postDelayed(shakeRunnable, shakeDelay);
    }

    /**
     * Passes shake as the after-fade-in callback. The two-argument overload is not overridden, so
     * calling it directly fades in without shaking.
     */
    @Override
    public void scheduleHide(long delay) {
        super.scheduleHide(delay, new Runnable() {
            @Override
            public void run() {
                shake();
            }
        });
    }

    @Override
    public void hide(boolean immediately) {
        // Removing the queued runnable first ensures no new shake starts during the fade-out.
        removeCallbacks(shakeRunnable);
        super.hide(immediately);
    }
}
