/*
 * Ends a page turn: runs the optional callback, then notifies the view's listener. Only when
 * asked, and when an animator is set, does it tell the animator it finished.
 */
package app.bookshelf.explorer;

class FinishTurnRunnable implements Runnable {
	final Runnable onEnd;
	final PageTurnView turnView;
	final boolean notifyEnd;

	FinishTurnRunnable(PageTurnView turnview, Runnable onend, boolean notifyend) {
		this.turnView = turnview;
		this.onEnd = onend;
		this.notifyEnd = notifyend;
	}

	@Override
	public void run() {
		if (this.onEnd != null) {
			this.onEnd.run();
		}
		if (turnView.listener != null) {
			turnView.listener.onEnd();
		}
		if (this.notifyEnd && turnView.animator != null) {
			turnView.animator.onFinish();
		}
	}
}
