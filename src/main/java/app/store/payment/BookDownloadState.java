package app.store.payment;

import android.text.TextUtils;

import app.book.model.BookContext;
import app.book.model.BookItem;
import app.book.model.PageRange;
import app.download.task2.DownloadTask2;
import app.main.reader.ui.store.CloudDownloadManager;
import app.reader.domain.personal.downloads.DownloadTaskManager;

/**
 * Where a bought book stands on this device: being ordered (TRADING), not here (ORDER), downloading,
 * here with a newer revision waiting (UPDATE), or here to read (DOWNLOAD); and how far its download is.
 */
public final class BookDownloadState {
    public enum Status {
        UPDATE, DOWNLOAD, DOWNLOADING, ORDER, TRADING
    }

    private BookDownloadState() {
    }

    public static Status stateOf(String bookUuid) {
        // Checked first: a book the cloud manager is downloading reports TRADING, whatever the
        // shelf holds.
        if (CloudDownloadManager.getInstance().isDownloading(bookUuid)) {
            return Status.TRADING;
        }
        BookItem book = PageRange.getInstance().findBook(bookUuid);
        // A book not on the shelf, or only in the cloud, has to be got: ORDER.
        if (book == null || book.getBookContext() == BookContext.CLOUD_ONLY) {
            return Status.ORDER;
        }
        if (book.getBookContext() == BookContext.DOWNLOADING || book.getBookContext() == BookContext.UPDATING) {
            return Status.DOWNLOADING;
        }
        // A pending revision means a newer one is waiting: UPDATE.
        return TextUtils.isEmpty(book.getPendingRevision()) ? Status.DOWNLOAD : Status.UPDATE;
    }

    private static DownloadTask2 taskOf(String bookUuid) {
        DownloadTaskManager manager = DownloadTaskManager.getInstance();
        // No task manager counts as no task.
        return manager == null ? null : manager.findTaskByKey(bookUuid);
    }

    /** Per cent of the book's download done (the download centre's task), 0 where there is none. */
    public static float progressOf(String bookUuid) {
        DownloadTask2 task = taskOf(bookUuid);
        return task == null ? 0f : task.getProgress();
    }

    public static boolean isPaused(String bookUuid) {
        DownloadTask2 task = taskOf(bookUuid);
        // A download counts as paused here when its task is queued.
        return task != null && task.isQueued();
    }
}
