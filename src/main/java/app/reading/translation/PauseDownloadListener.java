/*
 * Click handler that pauses the exact download task captured when the row was bound, through the
 * shared download task manager.
 */
package app.reading.translation;

import android.view.View;

import app.reader.domain.personal.downloads.DownloadTaskManager;
import app.download.task2.DownloadTask2;

class PauseDownloadListener implements View.OnClickListener {
    final DictListAdapter adapter;
    final DownloadTask2 task;

    PauseDownloadListener(DictListAdapter adapter, DownloadTask2 task) {
        this.adapter = adapter;
        this.task = task;
    }

    @Override
    public void onClick(View v) {
        DownloadTaskManager.getInstance().pauseTask(task);
    }
}
