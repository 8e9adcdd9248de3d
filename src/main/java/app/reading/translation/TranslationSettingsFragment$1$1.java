package app.reading.translation;

import android.view.View;

import app.reader.core.reading.download.DownloadManager;
import app.reader.core.reading.download.DownloadTask;

class TranslationSettingsFragment$1$1 implements View.OnClickListener {
    final TranslationSettingsFragment$1 adapter;
    final DownloadTask task;

    TranslationSettingsFragment$1$1(TranslationSettingsFragment$1 adapter, DownloadTask task) {
        this.adapter = adapter;
        this.task = task;
    }

    @Override
    public void onClick(View v) {
        DownloadManager.getInstance().pauseTask(task);
    }
}
