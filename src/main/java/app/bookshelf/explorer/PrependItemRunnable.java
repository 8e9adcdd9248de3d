/*
 * End-of-step action for MoveToCategoryRunnable: prepends its record into its category through the
 * helper's adapter.
 */
package app.bookshelf.explorer;

class PrependItemRunnable implements Runnable {
	final MoveToCategoryRunnable task;

	PrependItemRunnable(MoveToCategoryRunnable animationhelper9) {
		this.task = animationhelper9;
	}

	@Override
	public void run() {
		task.helper.adapter.prependItem(task.category, task.record);
	}
}
