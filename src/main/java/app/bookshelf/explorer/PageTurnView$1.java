package app.bookshelf.explorer;

class PageTurnView$1 implements Runnable {
	final Runnable val$onEnd;
	final PageTurnView turnView;
	final boolean val$notifyEnd;

	PageTurnView$1(PageTurnView turnview, Runnable onend, boolean notifyend) {
		this.turnView = turnview;
		this.val$onEnd = onend;
		this.val$notifyEnd = notifyend;
	}

	@Override
	public void run() {
		if (this.val$onEnd != null) {
			this.val$onEnd.run();
		}
		if (turnView.listener != null) {
			turnView.listener.onEnd();
		}
		if (this.val$notifyEnd && turnView.animator != null) {
			turnView.animator.onFinish();
		}
	}
}
