/*
 * Builds fragment transition animators that move vertically by the height of the activity's
 * content view. Entering fragments rise from the bottom edge to 0, and leaving ones drop from 0 to
 * the bottom edge. The animator is inflated from the requested resource, and only its float values
 * are replaced. An id of 0 gives no animator.
 */
package com.norlatix.common.ui.animation;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.widget.FrameLayout;

import com.norlatix.common.R;
import com.norlatix.common.base.StepFragment;

public class PopupAnimatorFactory implements StepFragment.IAnimatorFactory {
    @Override
    public Animator create(Activity activity, int transit, boolean enter, int animId) {
        if (animId == 0) {
            return null;
        }

        ObjectAnimator animator = (ObjectAnimator) AnimatorInflater.loadAnimator(activity, animId);

        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        // Read when the animator is built, so a 1920-pixel content view gives an enter animation
        // from 1920 to 0.
        int height = content.getHeight();

        // Enter and pop-enter share one resource, so both take the first branch. An id matching no
        // getter keeps the values from the XML.
        if (animId == getEnterResId()) {
            animator.setFloatValues(height, 0.0f);
        } else if (animId == getExitResId()) {
            animator.setFloatValues(0.0f, height);
        } else if (animId == getPopEnterResId()) {
            animator.setFloatValues(height, 0.0f);
        } else if (animId == getPopExitResId()) {
            animator.setFloatValues(0.0f, height);
        }

        return animator;
    }

    @Override
    public int getEnterResId() {
        return R.animator.mibi_fragment_popup_up_enter;
    }

    @Override
    public int getExitResId() {
        return R.animator.mibi_fragment_popup_down_exit;
    }

    @Override
    public int getPopEnterResId() {
        return R.animator.mibi_fragment_popup_up_enter;
    }

    @Override
    public int getPopExitResId() {
        return R.animator.mibi_fragment_popup_down_exit;
    }
}
