package app.bookshelf.explorer;

import app.book.model.DbRecord;
import app.core.ui.scroll.DisplayUtils;

class AnimationHelper$8 implements Runnable {
	final DbRecord val$to;
	final PageTurnView.AnimationHelper helper;
	final DbRecord val$from;
	final int val$index;

	AnimationHelper$8(PageTurnView.AnimationHelper animationhelper, DbRecord record,
                      DbRecord record1, int i) {
		this.helper = animationhelper;
		this.val$from = record;
		this.val$to = record1;
		this.val$index = i;
	}

	@Override
	public void run() {
		helper.runStep(DisplayUtils.getStepDuration(2), new AnimationHelper$8$1(this));
	}
}
