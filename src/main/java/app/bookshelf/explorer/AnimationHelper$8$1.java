package app.bookshelf.explorer;

class AnimationHelper$8$1 implements Runnable {
	final AnimationHelper$8 task;

	AnimationHelper$8$1(AnimationHelper$8 animationhelper8) {
		this.task = animationhelper8;
	}

	@Override
	public void run() {
		task.helper.adapter.replaceItem(task.from, task.to, task.index);
		task.helper.onStepDone(true);
	}
}
