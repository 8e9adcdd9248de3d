package app.bookshelf.explorer;

// Keeps redrawing until the animation ends, then runs the pending action once.
class CurlRedrawRunnable implements Runnable {
	final PageTurnView.PageCurlView curlView;

	CurlRedrawRunnable(PageTurnView.PageCurlView curlview) {
		this.curlView = curlview;
	}

	@Override
	public void run() {
		if (!curlView.scroller.hasEnded()) {
			curlView.getChildAt(0).invalidate();
			curlView.invalidate();
			curlView.post(this);
		}
		// Checked again after the repost, so the action runs on the call that sees the curl end;
		// clearing it keeps it to one run.
		if ((curlView.scroller.hasEnded()) && (curlView.pendingAction != null)) {
			curlView.pendingAction.run();
			curlView.pendingAction = null;
			curlView.clip.setEmpty();
		}
	}
}
