package app.reading.translation;

import android.view.View;

import app.reader.domain.personal.downloads.DownloadTaskManager;
import app.download.task2.DownloadTask2;

class TranslationSettingsFragment$1$1 implements View.OnClickListener {
    final TranslationSettingsFragment$1 adapter;
    final DownloadTask2 task;

    TranslationSettingsFragment$1$1(TranslationSettingsFragment$1 adapter, DownloadTask2 task) {
        this.adapter = adapter;
        this.task = task;
    }

    @Override
    public void onClick(View v) {
        DownloadTaskManager.getInstance().pauseTask(task);
    }
}
