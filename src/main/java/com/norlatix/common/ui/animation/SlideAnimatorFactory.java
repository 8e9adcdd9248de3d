/*
 * Builds fragment transition animators that move horizontally by the width of the activity's
 * content view. Forward navigation brings the new fragment in from the right and pushes the old
 * one off to the left. Back navigation reverses both directions. Only the inflated animator's
 * float values are replaced, and an id of 0 gives no animator.
 */
package com.norlatix.common.ui.animation;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.widget.FrameLayout;

import com.norlatix.common.R;
import com.norlatix.common.base.StepFragment;

public class SlideAnimatorFactory implements StepFragment.IAnimatorFactory {
    @Override
    public Animator create(Activity activity, int transit, boolean enter, int animId) {
        if (animId == 0) {
            return null;
        }

        ObjectAnimator animator = (ObjectAnimator) AnimatorInflater.loadAnimator(activity, animId);

        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        // With a width of 1080, enter runs 1080 to 0, exit 0 to -1080, pop-enter -1080 to 0, and
        // pop-exit 0 to 1080.
        int width = content.getWidth();

        if (animId == getEnterResId()) {
            animator.setFloatValues(width, 0.0f);
        } else if (animId == getExitResId()) {
            animator.setFloatValues(0.0f, -width);
        } else if (animId == getPopEnterResId()) {
            animator.setFloatValues(-width, 0.0f);
        } else if (animId == getPopExitResId()) {
            animator.setFloatValues(0.0f, width);
        }

        return animator;
    }

    @Override
    public int getEnterResId() {
        return R.animator.mibi_fragment_slide_left_enter;
    }

    @Override
    public int getExitResId() {
        return R.animator.mibi_fragment_slide_left_exit;
    }

    @Override
    public int getPopEnterResId() {
        return R.animator.mibi_fragment_slide_right_enter;
    }

    @Override
    public int getPopExitResId() {
        return R.animator.mibi_fragment_slide_right_exit;
    }
}
