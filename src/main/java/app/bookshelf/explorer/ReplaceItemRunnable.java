/*
 * End-of-step action for MergeItemsRunnable: replaces the from record with the to record at its
 * index, then reports the step done.
 */
package app.bookshelf.explorer;

class ReplaceItemRunnable implements Runnable {
	final MergeItemsRunnable task;

	ReplaceItemRunnable(MergeItemsRunnable animationhelper8) {
		this.task = animationhelper8;
	}

	@Override
	public void run() {
		task.helper.adapter.replaceItem(task.from, task.to, task.index);
		task.helper.onStepDone(true);
	}
}
