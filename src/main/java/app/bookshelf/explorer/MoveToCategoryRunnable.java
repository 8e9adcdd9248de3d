/*
 * Starts the move-to-category animation. It marks the helper running, takes the adapter from the
 * turn view, turns off view reuse for the helper's index and zeroes both offsets. It then places
 * the curl at the center of the first item's rect and runs a first-length step whose end prepends
 * the record into the category.
 */
package app.bookshelf.explorer;

import android.graphics.PointF;
import android.graphics.Rect;

import app.book.model.DbRecord;
import app.book.model.ShelfCategory;
import app.core.ui.scroll.DisplayUtils;

class MoveToCategoryRunnable implements Runnable {
	final ShelfCategory category;
	final PageTurnView.AnimationHelper helper;
	final DbRecord record;

	MoveToCategoryRunnable(PageTurnView.AnimationHelper animationhelper, ShelfCategory category,
                      DbRecord record) {
		this.helper = animationhelper;
		this.category = category;
		this.record = record;
	}

	@Override
	public void run() {
		helper.running = true;
		helper.adapter = helper.turnView.adapter;
		helper.adapter.setDisableReuse(helper.index, true);
		helper.offsetY = (helper.offsetX = 0);
		// The curl is anchored at item 0's center whatever helper.index is.
		Rect rect = helper.adapter.getItemRect(0);
		PointF point = (PointF) DisplayUtils.pointPool.obtain();
		point.set(rect.centerX(), rect.centerY());
		helper.curl.setCurlPoint(point);
		DisplayUtils.pointPool.release(point);
		helper.runStep(DisplayUtils.getStepDuration(1), new PrependItemRunnable(this));
	}
}
