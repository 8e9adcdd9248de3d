package app.reading.translation;

import app.reader.core.reading.download.DownloadTask;

public class NoOpDownloadListener implements DownloadListener {
    @Override
    public void onDone() {
    }

    @Override
    public void loadDict(String url, DictCallback callback) {
        callback.onLoaded(new Translation());
    }

    @Override
    public void onTaskRunning(DownloadTask task) {
        // Do nothing.
    }

    @Override
    public void onTaskStatusChanged(DownloadTask task) {
        // Do nothing.
    }
}
