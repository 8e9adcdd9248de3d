/*
 * Starts a dictionary file download once the user confirms a choice dialog. It builds task
 * parameters from the parent listener's item, with the save path made of the translation base
 * directory and the item's file name, attaches a DictFileItem that carries the chosen style, and
 * queues the task.
 */
package app.reading.translation;

import android.view.View;

import java.io.File;

import app.reader.domain.personal.downloads.DownloadTaskManager;
import app.download.task2.TaskParams;
import app.reader.ui.widget.ChoiceDialog.Style;
import app.reader.ui.widget.ChoiceDialog.ChoiceListener;

class DownloadChoiceListener implements ChoiceListener {
    final DownloadDictListener parent;
    final View view;

    DownloadChoiceListener(DownloadDictListener parent, View view) {
        this.parent = parent;
        this.view = view;
    }

    @Override
    public void onChoice(boolean mark, Style mode) {
        // An unmarked choice queues nothing and leaves the view clickable.
        if (mark) {
            TaskParams params = new TaskParams();
            params.savePath = TranslationStorage.baseDir + File.separator + parent.item.getFileName();
            params.name = parent.item.getName();
            params.url = parent.item.getUrl();
            DictFileItem taskItem = new DictFileItem();
            taskItem.fileName = parent.item.getName();
            taskItem.mode = mode;
            params.baseTask = taskItem;
            DownloadTaskManager.getInstance().addTask(params);
            // Prevents starting the same download twice.
            view.setClickable(false);
        }
    }
}
