package app.cache.store;

import android.content.Context;

import java.util.Collections;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Keeps a folder's file entries in its file store as the tasks bring them in or drop them, on the
 * executor that it is given; once stopped it takes no more.
 */
public class DownloadEntry {
    private final TaskStore store;
    private final ThreadPoolExecutor executor;
    /**
     * volatile so a stop made on one thread is seen by add and remove on others.
     */
    private volatile boolean stopped;

    public DownloadEntry(Context context, String folder, String fileName, TaskStore store, ThreadPoolExecutor executor) {
        this.store = store;
        this.executor = executor;
    }

    public void add(Book file) {
        // Null files and calls after stop are ignored. Work already queued still runs.
        if (file == null || stopped) {
            return;
        }
        // The save runs later on the executor, not on the caller's thread.
        executor.execute(() -> store.saveFile(file));
    }

    public void remove(Book file) {
        if (file == null || stopped) {
            return;
        }
        // The store's saveFiles drops the entries that it is given.
        executor.execute(() -> store.saveFiles(Collections.singletonList(file)));
    }

    public void stop() {
        stopped = true;
    }
}
