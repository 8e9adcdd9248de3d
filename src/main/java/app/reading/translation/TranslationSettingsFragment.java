package app.reading.translation;

import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.download.task2.DownloadTask2;
import app.reader.domain.personal.downloads.DownloadTaskManager;
import app.reader.res.AppResources.IdRes;
import app.reader.res.AppResources.LayoutIds;
import app.reader.res.AppResources.StringRes;
import app.reader.ui.widget.TitleBar;
import app.ui.swipeback.PanelView;
import framework.page.PageHost;

/**
 * The offline dictionaries of the reader's translation: each with its state (to download, being
 * downloaded, paused or downloaded), to download, pause, resume or delete. Their downloads are
 * {@link DictFileItem} tasks of the download centre; a downloaded one is a file in
 * {@link TranslationStorage#baseDir}.
 */
public class TranslationSettingsFragment extends PanelView {

    /** Where a dictionary stands. */
    public enum DownloadState {
        /**
         * NONE means there is no file and no pending task.
         */
        NONE, RUNNING, PAUSED, DOWNLOADED
    }

    /** A dictionary to be had offline: its name, its size as shown, its url and its file's name. */
    public static class DictItem {
        final String name;
        /**
         * Display text, already formatted; it is shown and put into the download prompt as is.
         */
        final String size;
        final String url;
        final String fileName;

        public DictItem(String name, String size, String url, String fileName) {
            this.name = name;
            this.size = size;
            this.url = url;
            this.fileName = fileName;
        }

        public String getName() {
            return name;
        }

        public String getSize() {
            return size;
        }

        public String getUrl() {
            return url;
        }

        public String getFileName() {
            return fileName;
        }
    }

    /**
     * A copy of the list given to the constructor; the adapter reads it by position.
     */
    final List<DictItem> dictItems = new ArrayList<DictItem>();
    private final DictListAdapter adapter;

    public TranslationSettingsFragment(PageHost host, List<DictItem> dicts) {
        super(host);
        setContentView(LayoutIds.reading__translation_settings_view);
        ((TitleBar) findViewById(IdRes.reading__translation_settings_view__header)).setLeftTitle(StringRes.reading__translation_settings__header);
        // Filled before the adapter attaches, so the first layout sees every dictionary.
        dictItems.addAll(dicts);
        adapter = new DictListAdapter(this);
        adapter.attach((ViewGroup) findViewById(IdRes.reading__translation_settings_view__list));
    }

    /** A dictionary's file is there, or the download centre's task for it runs or waits. */
    public DownloadState getDownloadState(String path) {
        // A file at the path wins over any task, so any file there shows as downloaded.
        if (new File(path).isFile()) {
            return DownloadState.DOWNLOADED;
        }
        DownloadTaskManager centre = DownloadTaskManager.getInstance();
        // No download centre counts as no task.
        DownloadTask2 task = centre == null ? null : centre.findTaskById(path);
        // A succeeded task whose file is gone counts as never downloaded, so the row offers the
        // download again.
        if (task == null || task.isSucceeded()) {
            return DownloadState.NONE;
        }
        return task.isDeferred() ? DownloadState.RUNNING : DownloadState.PAUSED;
    }
}
