package app.bookshelf.explorer;

import android.view.animation.Animation;

/** Hears the end of one of a turn's view animations: the turn's step is done then. */
abstract class AnimationEndListener implements Animation.AnimationListener {
    private final PageTurnView.AnimationHelper helper;

    AnimationEndListener(PageTurnView.AnimationHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Every animation's end counts as the step done; start and repeat are ignored.
        helper.onStepDone(false);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
