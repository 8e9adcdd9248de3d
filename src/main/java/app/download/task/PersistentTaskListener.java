/*
 * Events a DownloadFile reports to its owner. DownloadManager implements them to relay updates to
 * callbacks and to start workers when a task finishes.
 */
package app.download.task;

interface PersistentTaskListener {
	void onProgress(DownloadFile task, long position, long length);
	void onStatusChanged(DownloadFile task, DownloadItem.TaskStatus status);
	void onResultChanged(DownloadFile task, DownloadItem.TaskResult result);
	void onFinished(DownloadFile task, boolean isCancelled);	
}
