/*
 * Runs a second-length animation step on the helper. When that step ends, ReplaceItemRunnable
 * swaps the from record for the to record at the index and reports the step done.
 */
package app.bookshelf.explorer;

import app.book.model.DbRecord;
import app.core.ui.scroll.DisplayUtils;

class MergeItemsRunnable implements Runnable {
	final DbRecord to;
	final PageTurnView.AnimationHelper helper;
	final DbRecord from;
	final int index;

	MergeItemsRunnable(PageTurnView.AnimationHelper animationhelper, DbRecord record,
                      DbRecord record1, int i) {
		this.helper = animationhelper;
		this.from = record;
		this.to = record1;
		this.index = i;
	}

	@Override
	public void run() {
		helper.runStep(DisplayUtils.getStepDuration(2), new ReplaceItemRunnable(this));
	}
}
