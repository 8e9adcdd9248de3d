package app.ui.settings;

import app.book.model.BookContext;
import app.book.model.BookItem;
import app.book.model.ItemResult;
import app.cache.store.DownloadTask;

/**
 * A row of the cloud tab: a file of the user's own books that the cloud keeps (with the shelf's book
 * for it, where the shelf has one), or a book of the device on its way up (an upload).
 */
public class CloudItem {

    /** Where a row's book is: on its way up, in the cloud only, on the shelf (its file here, coming, or not yet). */
    public enum CloudKind {
        LOCAL_UPLOADING, CLOUD_ONLY, CLOUD_BOOKSHELF, CLOUD_DOWNLOADING, CLOUD_DOWNLOADED, CONNECTING_SERVER
    }

    private final ItemResult file;
    private final DownloadTask task;
    private BookItem book;
    private boolean connecting = false;

    /** A cloud file, with the shelf's book for it (null where there is none). */
    public CloudItem(ItemResult file, BookItem book) {
        this.file = file;
        this.book = book;
        // task stays null here; isBook and kind tell the two kinds of row apart by it.
        this.task = null;
    }

    /** An upload. */
    public CloudItem(DownloadTask task) {
        this.file = null;
        this.book = null;
        this.task = task;
    }

    /**
     * The order of the checks decides the kind: an upload first, then a pending request, then no
     * shelf book, then a download under way, then a local file.
     */
    public CloudKind kind() {
        if (task != null) {
            return CloudKind.LOCAL_UPLOADING;
        }
        if (connecting) {
            return CloudKind.CONNECTING_SERVER;
        }
        if (book == null) {
            return CloudKind.CLOUD_ONLY;
        }
        if (book.getBookContext() == BookContext.DOWNLOADING || book.getBookContext() == BookContext.UPDATING
                || book.hasDownloadTask()) {
            return CloudKind.CLOUD_DOWNLOADING;
        }
        return book.hasLocalFile() ? CloudKind.CLOUD_DOWNLOADED : CloudKind.CLOUD_BOOKSHELF;
    }

    /** A cloud file's row (not an upload's). */
    public boolean isBook() {
        return task == null;
    }

    public ItemResult file() {
        return file;
    }

    public BookItem book() {
        return book;
    }

    public void setBook(BookItem book) {
        // book is not final, so kind follows a book set after the row was made.
        this.book = book;
    }

    public DownloadTask task() {
        return task;
    }

    /** The file's name in the cloud, or the path of the file going up. */
    public String path() {
        // An upload's path is its task's URL.
        return task != null ? task.getUrl() : file.getName();
    }

    public long size() {
        return task != null ? task.getTotalBytes() : file.getSize();
    }

    public long time() {
        return task != null ? task.getUpdateTime() : file.getTimestamp();
    }

    /** How much of an upload went, 0 to 1. */
    public float progress() {
        // 0 when there is no task or the total is not above 0, which avoids dividing by zero; 300
        // of 1200 bytes gives 0.25.
        return task == null || task.getTotalBytes() <= 0 ? 0f : (float) task.getDownloadedBytes() / task.getTotalBytes();
    }

    /** Whether the row's book is being asked of the cloud now. */
    public void setConnecting(boolean connecting) {
        // Only a cloud file's row shows it; an upload's kind stays LOCAL_UPLOADING.
        this.connecting = connecting;
    }
}
