package app.bookshelf.explorer;

import android.content.Context;

import app.book.model.BookContext;
import app.book.model.BookItem;
import app.cache.store.DownloadTask;
import app.privacy.reader.common.async.work.Item;
import app.reader.res.AppResources.StringRes;
import app.store.payment.BookDownloadState;

/**
 * What a book's action button offers: the states of {@link BookActionView}.
 */
public class BookActionType {

    public enum ActionState {
        DOWNLOAD, DOWNLOADING, DOWNLOAD_PAUSED, DOWNLOAD_FAILED, READ, LISTEN, CAN_UPLOAD, UPLOAD_FAILED,
        UPLOADING, UPLOAD_PAUSED, EDIT, CAN_UPDATE, CONNECTING, GIFI
    }

    /**
     * What a cloud file's book offers: none on the shelf (or only the cloud's) is downloaded, one being
     * downloaded shows how far (paused, failed: why), one here is read.
     */
    public static ActionInfo infoFor(Context context, BookItem book) {
        ActionInfo info = new ActionInfo();
        // A null book counts as cloud-only, so it offers a download.
        if (book == null || book.getBookContext() == BookContext.CLOUD_ONLY) {
            info.state = ActionState.DOWNLOAD;
        } else if (book.isDownloadFailed()) {
            info.state = ActionState.DOWNLOAD_FAILED;
            info.message = context.getString(StringRes.bookshelf__cloud_books_view__download_failed);
        } else if (book.isDownloadPaused()) {
            info.state = ActionState.DOWNLOAD_PAUSED;
            // The percent becomes a fraction: 40 gives 0.4.
            info.progress = BookDownloadState.progressOf(book.getBookUuid()) / 100f;
            info.message = context.getString(StringRes.bookshelf__book_action_view__download_paused);
        } else if (book.hasDownloadTask() || book.getBookContext() == BookContext.DOWNLOADING
                || book.getBookContext() == BookContext.UPDATING) {
            info.state = ActionState.DOWNLOADING;
            info.progress = BookDownloadState.progressOf(book.getBookUuid()) / 100f;
        } else if (!book.isReady()) {
            info.state = ActionState.DOWNLOAD;
        }
        return info;
    }

    /** What an upload offers: a failed one is tried again, a stopped one taken up, a queued or running one stopped. */
    public static ActionInfo infoFor(Context context, DownloadTask task) {
        ActionInfo info = new ActionInfo();
        // A total of 0 or less gives 0 rather than a division by it; 512 of 2048 bytes gives 0.25.
        info.progress = task.getTotalBytes() <= 0 ? 0f : (float) task.getDownloadedBytes() / task.getTotalBytes();
        // Any error info counts as failed, whatever the task's state.
        if (task.getErrorInfo() != null || task.getState() == Item.FAILED) {
            info.state = ActionState.UPLOAD_FAILED;
            info.message = context.getString(StringRes.bookshelf__cloud_books_view__upload_failed);
        } else if (task.isLoading() || task.isPending()) {
            info.state = ActionState.UPLOADING;
        } else {
            info.state = ActionState.UPLOAD_PAUSED;
            info.message = context.getString(StringRes.bookshelf__book_action_view__upload_paused);
        }
        return info;
    }
}
