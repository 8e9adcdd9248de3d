/*
 * Task listener for dictionary downloads that adds loading a dictionary by URL, with the result
 * delivered to a callback, plus a completion hook.
 */
package app.reading.translation;

import app.download.task2.DownloadTask2;
import app.download.task2.TaskListener2;

public interface DownloadListener extends TaskListener2 {

    void loadDict(String url, DictCallback callback);

    void onDone();

    @Override
    void onTaskRunning(DownloadTask2 task);

    @Override
    void onTaskStatusChanged(DownloadTask2 task);
}
