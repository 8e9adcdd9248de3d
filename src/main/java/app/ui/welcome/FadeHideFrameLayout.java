/*
 * Frame layout that fades its first child in, keeps it for a delay, then fades it out and turns
 * invisible, running an optional callback. scheduleHide starts the fade-in, and when that ends it
 * arms a Timer whose task posts hide(false) back to the UI thread. hide cancels the timer and
 * either hides at once or fades out first. The hiding flag stops a second fade-out from starting
 * while one runs. A child must exist at index 0 before either call.
 */
package app.ui.welcome;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import java.util.Timer;
import java.util.TimerTask;

import app.core.ui.scroll.DisplayUtils;

public abstract class FadeHideFrameLayout extends FrameLayout {

    /**
     * Set when a fade-out starts, so repeated hide(false) calls during the fade do not start it
     * again.
     */
    private boolean hiding = false;

    /**
     * A new timer and task are created on each scheduleHide; hide cancels only the latest timer.
     */
    private Timer hideTimer;
    private TimerTask hideTask;

    private final Runnable hideCallback;

    public FadeHideFrameLayout(Context context, Runnable hideCallback) {
        super(context);
        this.hideCallback = hideCallback;
    }

    /**
     * Animations on both the layout and the child are cleared so the alpha held by fillAfter does
     * not linger. INVISIBLE keeps the layout's space, unlike GONE.
     */
    private void performHide() {
        clearAnimation();
        getChildAt(0).clearAnimation();
        setVisibility(View.INVISIBLE);
        if (hideCallback != null) {
            hideCallback.run();
            this.hiding = false;
        }
    }

    /**
     * Always animates child 0 from fromAlpha to toAlpha. fillAfter keeps the end alpha after the
     * animation finishes. onEnd is posted rather than run inline, so it runs after the animation
     * callback has returned.
     */
    private void fade(View view, int fromAlpha, int toAlpha, final Runnable onEnd) {
        AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
        animation.setFillAfter(true);
        animation.setDuration(DisplayUtils.getAnimDuration(2));
        getChildAt(0).startAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (onEnd != null) {
                    FadeHideFrameLayout.this.post(onEnd);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    public void scheduleHide(long delay) {
        scheduleHide(delay, null);
    }

    /**
     * Fades in, then schedules hide(false) after delay ms and finally runs callback. Example:
     * scheduleHide(3000, r) fades the child in, arms a 3000 ms timer, runs r, and about 3 s later
     * the fade-out begins.
     */
    public void scheduleHide(final long delay, final Runnable callback) {
        fade(this, 0, 1, new Runnable() {
            @Override
            public void run() {

                hideTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Timer runs off the UI thread; hop back before touching views
                        FadeHideFrameLayout.this.post(new Runnable() {
                            @Override
                            public void run() {
                                FadeHideFrameLayout.this.hide(false);
                            }
                        });
                    }
                };

                // Each java.util.Timer has its own background thread; hide ends it through cancel.
                hideTimer = new Timer();
                getChildAt(0).clearAnimation();
                hideTimer.schedule(hideTask, delay);

                if (callback != null) {
                    callback.run();
                }
            }
        });
    }

    /**
     * The timer is cancelled first so that a pending task cannot start a second hide after this
     * one.
     */
    public void hide(boolean immediately) {
        if (hideTimer != null) {
            hideTimer.cancel();
        }

        if (immediately) {
            performHide();
        } else {
            if (this.hiding)
                return;
            this.hiding = true;
            fade(getChildAt(0), 1, 0, new Runnable() {
                @Override
                public void run() {
                    performHide();
                }
            });
        }
    }
}
