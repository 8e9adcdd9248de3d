package app.reader.main.domain.store;

import app.api.book.ApiConstants;
import app.http.SessionTask;
import app.http.ValueHolder;
import app.reader.core.store.api.BookInfo;
import app.reader.core.store.api.PageHit;

/** Searches the store's books by a query, a part at a time, through the store client. */
public class BookSearchApi {
    private static final BookSearchApi instance = new BookSearchApi();

    public interface SearchCallback {
        /** The books found from the offset on; more may follow. */
        void onResult(BookInfo[] result, boolean hasMore);

        void onError(String errorMessage);
    }

    public static BookSearchApi getInstance() {
        return instance;
    }

    /** Asks the store for count books that match the query, from offset on; the callback runs on the main thread. */
    public void searchBooks(final String query, final int offset, final int count, final SearchCallback callback) {
        new SessionTask(ApiConstants.requestOptions) {
            // Starts as an empty holder so that onSessionFailed can read a reason even when
            // onSessionTry threw before assigning.
            private ValueHolder result = new ValueHolder<>();

            @Override
            protected void onSessionTry() throws Exception {
                result = new PageHit(this, null).searchBooks(query, offset, count);
            }

            @Override
            protected void onSessionSucceeded() {
                // A non-zero status means the server refused; the session itself did not fail.
                if (result.statusCode != 0) {
                    callback.onError(result.reason);
                    return;
                }
                BookInfo[] books = (BookInfo[]) result.value;
                // A full part means more may follow: with 20 asked, 20 found gives true and 12
                // gives false. An empty part always gives false.
                callback.onResult(books, books.length > 0 && books.length >= count);
            }

            @Override
            protected void onSessionFailed() {
                callback.onError(result.reason);
            }
        }.open();
    }
}
