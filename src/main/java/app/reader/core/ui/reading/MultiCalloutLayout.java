/*
 * Holds one SimpleNoteView per callout of a FileEntry, bottom-aligned and invisible at first, and
 * shows at most one of them at a time with a slide animation.
 */
package app.reader.core.ui.reading;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import app.core.ui.scroll.DisplayUtils;
import app.pdf.layout.page.FileEntry;
import app.reader.ui.widget.TimeFormatter;
import app.reader.core.ui.widget.anim.ViewAnimator;

/** 处理一组注释内容面板（每个批注对应一个文字批注） */
public class MultiCalloutLayout extends FrameLayout {

	public MultiCalloutLayout(Context context) {
		super(context);
	}

	/**
	 * 显示某个面板
	 * @param index
	 *            为-1时以动画隐藏所有面板；否则先隐藏所有面板，再显示该位置的面板（位置有效时）
	 */
	public void showCallout(int index) {
		// For -1, each visible child is animated by its height and set INVISIBLE only in the
		// Runnable passed to ViewAnimator.animate, not right away.
		if (index == -1) {// 隐藏所有面板
			for (int i = 0; i < getChildCount(); i++) {
				if (getChildAt(i).getVisibility() == View.VISIBLE) {
					final View child = getChildAt(i);
					ViewAnimator.animate(child, 0, 0, 0, child.getHeight(), DisplayUtils.getAnimationDuration(1), false, new Runnable() {
						public void run() {
							child.setVisibility(INVISIBLE);
						}
					});
				}
			}
		} else {
			for (int i = 0; i < getChildCount(); i++) {
				if (getChildAt(i).getVisibility() == View.VISIBLE) {
					getChildAt(i).setVisibility(View.INVISIBLE);
				}
			}

			// Any other index first hides all children at once, so an out-of-range index such as 5
			// with three children leaves everything hidden.
			if (index >= 0 && index < getChildCount()) {
				final View childAt = getChildAt(index);
				childAt.setVisibility(View.VISIBLE);
				ViewAnimator.animate(childAt, 0, 0, childAt.getHeight(), 0, DisplayUtils.getAnimationDuration(1), false, null);
			}
		}
	}

	/** 如果包含多个批注，则创建多个子批注 */
	public void setMultiCallout(FileEntry annotation) {
		// Children are added without removing existing ones, so showCallout(i) shows callout i
		// only if the layout was empty before this call.
		for (int i = 0; i < annotation.getCalloutCount(); i++) {
			SimpleNoteView simpleNoteView = new SimpleNoteView(getContext(), annotation.getCallout(i).getSecondaryRenderer());
			int padding = DisplayUtils.toPixels(getContext(), 10);
			simpleNoteView.setPadding(padding, padding, padding, padding);
			simpleNoteView.setTextSize(DisplayUtils.toPixels(getContext(), 18));
			// 默认不显示任何面板
			simpleNoteView.setVisibility(View.INVISIBLE);

			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
			addView(simpleNoteView, params);
		}
	}
}
