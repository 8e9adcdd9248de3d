/*
 * On animation end, runs the parent's end handling first, then clears the animation on every view
 * in the list. The list is held by reference, so views added before the end are cleared too.
 */
package app.bookshelf.explorer;

import android.view.View;
import android.view.animation.Animation;

import java.util.ArrayList;

class ClearAnimationsListener extends AnimationEndListener {
	final ArrayList views;
	final PageTurnView.AnimationHelper helper;

	ClearAnimationsListener(PageTurnView.AnimationHelper animationhelper, ArrayList list) {
		super(animationhelper);
		this.helper = animationhelper;
		this.views = list;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		super.onAnimationEnd(animation);
		for (int i = 0; i < this.views.size(); i++) {
			((View) this.views.get(i)).clearAnimation();
		}
	}
}
