/*
 * A DownloadListener that ignores every task event and completion.
 */
package app.reading.translation;

import app.download.task2.DownloadTask2;

public class NoOpDownloadListener implements DownloadListener {
    @Override
    public void onDone() {
    }

    @Override
    public void loadDict(String url, DictCallback callback) {
        // Answers at once with a fresh default Translation so callers waiting on the callback
        // still proceed.
        callback.onLoaded(new Translation());
    }

    @Override
    public void onTaskRunning(DownloadTask2 task) {
        // Do nothing.
    }

    @Override
    public void onTaskStatusChanged(DownloadTask2 task) {
        // Do nothing.
    }
}
