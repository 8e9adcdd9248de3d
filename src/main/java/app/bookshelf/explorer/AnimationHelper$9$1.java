package app.bookshelf.explorer;

class AnimationHelper$9$1 implements Runnable {
	final AnimationHelper$9 task;

	AnimationHelper$9$1(AnimationHelper$9 animationhelper9) {
		this.task = animationhelper9;
	}

	@Override
	public void run() {
		task.helper.adapter.prependItem(task.category, task.record);
	}
}
