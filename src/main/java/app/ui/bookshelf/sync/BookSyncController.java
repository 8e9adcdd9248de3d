/*
 * Looks up a book by its hash, fetches that book's content using the account store, and reports
 * the result through a callback. It is held as a process-wide single instance: init builds the
 * instance and stores it, and getInstance casts and returns it, so init has to run first.
 * requestBook runs both network steps in order inside one SessionTask, and the first step's result
 * feeds the second. The task then reports either the content holder's value as a count or a shared
 * network-error message.
 */
package app.ui.bookshelf.sync;

import android.content.Context;
import android.text.TextUtils;

import app.http.SessionTask;
import app.http.ValueHolder;
import app.login.core.AccountManager;
import app.api.book.ApiConstants;
import com.zalratec.app.books.api.PageContent;
import app.api.book.ContentFetcher;
import app.reader.common.util.PlaybackControl;
import app.reader.common.util.SingletonHolder;
import app.reader.res.AppResources;

public class BookSyncController implements PlaybackControl {
    private static final SingletonHolder sHolder = new SingletonHolder();
    private final Context mContext;
    private final AccountManager mStore;

    private BookSyncController(Context context, AccountManager store) {
        this.mContext = context;
        this.mStore = store;
    }

    public static BookSyncController getInstance() {
        return (BookSyncController) sHolder.get();
    }

    public static void init(Context context, AccountManager store) {
        sHolder.set(new BookSyncController(context, store));
    }

    public void requestBook(final String hash, final SyncResultCallback callback) {
        // These checks run only when assertions are enabled; they state the rule that hash is
        // non-empty and callback is non-null.
        assert !TextUtils.isEmpty(hash);
        assert callback != null;
        new SessionTask(ApiConstants.DEFAULT_SESSION) {
            private ValueHolder contentHolder = null;
            private ValueHolder bookHolder = null;

            @Override
            protected void onSessionTry() throws Exception {
                PageContent api = new PageContent(this, null);
                bookHolder = api.fetchBookByHash(hash);

                contentHolder = new ContentFetcher(this,
                        mStore.getStore()).fetch((String) bookHolder.value);
            }

            @Override
            protected void onSessionFailed() {
                // The callback gets only a localized general network-error string, never the cause
                // of the failure.
                callback.onFailure(mContext
                        .getString(AppResources.StringRes.general__shared__network_error));
            }

            @Override
            protected void onSessionSucceeded() {
                // Casts the content holder's value to int; that value must be an Integer or the
                // cast throws.
                callback.onSuccess((int) contentHolder.value);
            }
        }.open();
    }

    public interface SyncResultCallback {
        void onSuccess(int count);

        void onFailure(String errorMessage);
    }
}
