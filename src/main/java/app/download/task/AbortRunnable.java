/*
 * Runnable that, when run on any thread, aborts the HTTP request held in the shared DownloadState.
 */
package app.download.task;

class AbortRunnable implements Runnable {
	final HttpDownloadTask owner;
	final DownloadState state;

	AbortRunnable(HttpDownloadTask task, DownloadState state) {
		this.owner = task;
		this.state = state;
	}

	@Override
	public void run() {
		this.state.request.abort();
	}
}
