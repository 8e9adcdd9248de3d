/*
 * Public download callback; DownloadManager calls it directly or on the Looper given at
 * registration.
 */
package app.download.task;

public interface TaskCallback {
	void onTaskUpdated(DownloadItem item);

	void onTaskStatus(DownloadItem item, DownloadItem.TaskStatus status);

	void onTaskResult(DownloadItem item, DownloadItem.TaskResult result);
}
