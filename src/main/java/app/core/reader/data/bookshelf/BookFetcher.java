package app.core.reader.data.bookshelf;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

import app.book.model.BookItem;
import app.book.model.ItemResult;
import app.book.model.PageRange;
import app.login.core.AccountManager;
import app.reader.common.util.UiThread;
import app.reader.res.AppResources.StringRes;

/**
 * Brings a cloud file of the user's own books to the shelf: the shelf's book whose file it is (by
 * name and size, as the shelf's sync matches them). Where the shelf has none, a signed-in user's shelf
 * is synced with the cloud and looked in again once the sync ends; a guest is asked to sign in.
 */
public class BookFetcher {

    public interface ResultListener {
        void onSuccess(BookItem book);

        void onError(String message);
    }

    private final Context context;
    private final PageRange shelf;

    public BookFetcher(Context context, PageRange shelf) {
        this.context = context;
        this.shelf = shelf;
    }

    /** The shelf's book whose file is the cloud's file, or null. */
    public BookItem findBook(ItemResult file) {
        for (BookItem book : shelf.getBooks()) {
            File local = book.getBookFile();
            // A match needs the same file name and the exact byte size; a renamed or edited copy
            // is not found.
            if (local != null && local.getName().equals(file.getName()) && local.length() == file.getSize()) {
                return book;
            }
        }
        return null;
    }

    /** Hands the file's book on (on the main thread), or why it could not be had. */
    public void fetch(final ItemResult file, final ResultListener listener) {
        BookItem book = findBook(file);
        // A book already on the shelf is handed on at once, on the caller's thread.
        if (book != null) {
            listener.onSuccess(book);
            return;
        }
        if (!AccountManager.get().isLoggedIn()) {
            listener.onError(context.getString(StringRes.surfing__cloud_view__sign_in));
            return;
        }
        // Events from before the sync is started are ignored. The array lets the inner listener
        // read a flag that is set after it is made.
        final boolean[] started = {false};
        shelf.addListener(new Runnable() {
            @Override
            public void run() {
                // The listener waits for a later event that finds the shelf no longer syncing.
                if (!started[0] || shelf.isSyncing()) {
                    return;
                }
                // The listener removes itself, so the listener hears just one answer for the whole
                // sync.
                shelf.removeListener(this);
                // The book and the sync error are read on the thread that reported the end, then
                // handed to the main thread.
                final BookItem found = findBook(file);
                final String error = shelf.getSyncError();
                UiThread.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (found != null) {
                            listener.onSuccess(found);
                        } else {
                            // With no book and no error from the sync, the general not-fetched
                            // text is shown.
                            listener.onError(TextUtils.isEmpty(error)
                                    ? context.getString(StringRes.surfing__cloud_view__not_fetched) : error);
                        }
                    }
                });
            }
        });
        // Set after the listener is added and before the sync starts, so only this sync's end can
        // answer.
        started[0] = true;
        shelf.syncWithCloud(false, false, 0);
    }
}
