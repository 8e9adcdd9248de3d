package app.bookshelf.explorer;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.book.model.PageRange;
import app.reader.common.util.UiThread;
import app.reader.core.thread.ThreadPool;

/**
 * Looks for book files under the storage folders, off the main thread: each folder that holds
 * books becomes a {@link BookGroup} of them, told as it is found; the list of all comes at the
 * end, on the main thread.
 */
public class BookScanner {
    public enum ScanResult {
        OK, CANCELED, FAILED
    }

    public interface ScanCallback {
        void onScanned(List<BookGroup> groups, ScanResult result);

        void onGroupFound(BookGroup group);
    }

    /** Folders deeper than this under a root are not looked into. */
    private static final int MAX_DEPTH = 8;
    private ScanCallback callback;
    private File[] roots = new File[0];
    /**
     * Set from any thread; the scan checks it once per folder, so a cancel takes effect between
     * folders, not partway through one.
     */
    private volatile boolean canceled = false;

    /**
     * Only stores the callback and roots; nothing is scanned until execute().
     */
    public void scan(Context context, ScanCallback callback, File... roots) {
        this.callback = callback;
        this.roots = roots;
    }

    public void cancel() {
        canceled = true;
    }

    public void execute() {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final List<BookGroup> groups = new ArrayList<>();
                for (File root : roots) {
                    visit(root, 0, groups);
                }
                // A cancel outranks the other results, and groups keeps what was found before it;
                // an empty set of roots is a failure.
                final ScanResult result = canceled ? ScanResult.CANCELED
                        : roots.length == 0 ? ScanResult.FAILED : ScanResult.OK;
                UiThread.post(new Runnable() {
                    @Override
                    public void run() {
                        // onScanned arrives on the main thread, but onGroupFound is called on the
                        // pool thread as each group is found.
                        callback.onScanned(groups, result);
                    }
                });
            }
        });
    }

    private void visit(File dir, int depth, List<BookGroup> groups) {
        // Listing comes first: it gives null for a path that is not a folder or cannot be read.
        File[] files = dir.listFiles();
        if (canceled || files == null || depth > MAX_DEPTH) {
            return;
        }
        BookGroup group = new BookGroup(dir.getAbsolutePath(), dir.getName(), 0);
        for (File file : files) {
            // A file counts as a book only when formatOf recognizes the format from its name.
            if (file.isFile() && !file.isHidden() && PageRange.formatOf(file.getName()) != null) {
                group.add(new BookEntry(file.getAbsolutePath(), file.getName(), file.length()));
            }
        }
        // A folder without books is not reported, but its subfolders are still visited.
        if (group.getSize() > 0) {
            groups.add(group);
            callback.onGroupFound(group);
        }
        for (File file : files) {
            if (file.isDirectory() && !file.isHidden()) {
                visit(file, depth + 1, groups);
            }
        }
    }
}
