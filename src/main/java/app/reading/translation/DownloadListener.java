package app.reading.translation;

import app.reader.core.reading.download.DownloadTask;
import app.download.task2.TaskListener2;

public interface DownloadListener extends TaskListener2 {

    void loadDict(String url, DictCallback callback);

    void onDone();

    @Override
    void onTaskRunning(DownloadTask task);

    @Override
    void onTaskStatusChanged(DownloadTask task);
}
