package app.main.reader.domain.store;

import app.api.book.AudioDetail;
import app.api.book.BookDetailResponse;
import app.core.main.domain.store.BookEndpoints;
import app.http.ValueHolder;
import app.login.core.AccountKind;
import app.login.core.AccountManager;
import app.login.core.AccountTask;
import app.reader.core.store.api.FictionDetail;
import app.reader.core.store.api.PageHit;

/**
 * Fetches a serial's or audio book's detail from the store (through the store client, {@link PageHit})
 * for the user's account; the listener hears it on the main thread.
 */
public class FictionService {

    public interface BookDetailListener {
        void onFetchBookDetailError(String message);

        void onFetchBookDetailOk(BookDetailResponse response);
    }

    /**
     * The detail of the book: its summary only, or its chapters too ({@code summaryOnly}); with the
     * user's token for its chapters ({@code withToken}).
     */
    public void fetchFictionDetail(final String bookUuid, final boolean summaryOnly, final boolean withToken,
                                   final BookDetailListener listener) {
        // The account may be null; the task then gets "" as its key and PageHit gets null.
        final AccountKind account = AccountManager.getInstance().getAccount(AccountKind.class);
        new AccountTask(account == null ? "" : account.getKey(), BookEndpoints.BASE_PATH) {
            // Set by runTask and read in onComplete; it stays null if runTask never set it.
            private ValueHolder result = null;

            @Override
            public void runTask() throws Exception {
                result = new PageHit(this, account).fetchFiction(bookUuid, summaryOnly, withToken);
            }

            @Override
            public void onError(String message) {
                listener.onFetchBookDetailError(message);
            }

            @Override
            public void onComplete() {
                // A zero code with no value is still an error; the listener gets the reason.
                if (result.statusCode != 0 || result.value == null) {
                    listener.onFetchBookDetailError(result.reason);
                    return;
                }
                // The serial's detail is wrapped as an AudioDetail before it reaches the listener.
                listener.onFetchBookDetailOk(new AudioDetail((FictionDetail) result.value));
            }
        }.open();
    }

    /** The detail of a whole book (not a serial) from the store: a {@link app.reader.core.store.api.BookDetail}. */
    public void fetchBookDetail(final String bookUuid, final BookDetailListener listener) {
        final AccountKind account = AccountManager.getInstance().getAccount(AccountKind.class);
        new AccountTask(account == null ? "" : account.getKey(), BookEndpoints.BASE_PATH) {
            private ValueHolder result = null;

            @Override
            public void runTask() throws Exception {
                result = new PageHit(this, account).fetchBookDetail(bookUuid, false, null);
            }

            @Override
            public void onError(String message) {
                listener.onFetchBookDetailError(message);
            }

            @Override
            public void onComplete() {
                if (result.statusCode != 0 || result.value == null) {
                    listener.onFetchBookDetailError(result.reason);
                    return;
                }
                // The value is cast to BookDetailResponse as fetchBookDetail returns it.
                listener.onFetchBookDetailOk((BookDetailResponse) result.value);
            }
        }.open();
    }

    /** Hears how buying a serial's chapters went. */
    public interface PurchaseListener {
        /**
         * Both default to doing nothing, so a listener overrides only the outcome it needs.
         */
        default void onPurchaseOk(String[] chapterIds) {
        }

        default void onPurchaseError(String message) {
        }
    }
}
