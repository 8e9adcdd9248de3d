/*
 * Listener told when a DownloadTask2's status changes and when it runs.
 */
package app.download.task2;

public interface TaskListener2 {
    void onTaskStatusChanged(DownloadTask2 task);

    void onTaskRunning(DownloadTask2 task);
}
