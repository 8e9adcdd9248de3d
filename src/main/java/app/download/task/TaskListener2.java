/*
 * Events from a DownloadTask2: progress, state changes, and completion of each item with a success
 * flag.
 */
package app.download.task;

interface TaskListener2 {
	void onProgress(DownloadTask2 task, long position, long length);
	void onStateChanged(DownloadTask2 task2, DownloadTask2.TaskStateChange state);
	void onItemDone(DownloadTask2 task, PointLong item, boolean isSuccess);
}
