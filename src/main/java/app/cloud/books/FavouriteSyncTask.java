/*
 * Fetches one page of the account's favourite books in runTask, converting each record and
 * gathering the book uuids. In onComplete it then stores the total count returned alongside the
 * page in the manager and in settings, and notifies listeners. Results are applied only while the
 * task's snapshot still matches the manager's.
 */
package app.cloud.books;

import java.util.HashSet;

import app.login.core.AccountSnapshot;
import app.login.core.AccountTask;
import app.login.core.AppHolder;
import com.zalratec.app.books.api.PageContent;
import app.api.book.BookInfo;
import app.reader.core.store.api.BookInfo2;
import app.http.RequestOptions;
import app.http.ValueHolder;

class FavouriteSyncTask extends AccountTask {
    final FavouriteAccountListener listener;
    /**
     * Null until runTask sets it; onComplete and needsRetry read it.
     */
    private ValueHolder result = null;
    private BookInfo[] books = new BookInfo[0];
    private HashSet<String> bookUuids = new HashSet();
    final AccountSnapshot snapshot;

    FavouriteSyncTask(FavouriteAccountListener listener, String queue, RequestOptions requestOptions, AccountSnapshot snapshot) {
        super(queue, requestOptions);
        this.listener = listener;
        this.snapshot = snapshot;
    }

    @Override
    public void runTask() throws Exception {
        this.result = new PageContent(this, this.snapshot).fetchBookInfoPage(this.listener.page, this.listener.pageSize);
        // Status 0 is the only case in which records are converted.
        if (this.result.statusCode == 0) {
            BookInfo2[] records = (BookInfo2[]) this.result.value;
            BookInfo[] books = new BookInfo[records.length];
            for (int i = 0; i < books.length; i++) {
                books[i] = new BookInfo(records[i]);
            }
            this.books = new BookInfo[books.length];
            for (int i2 = 0; i2 < books.length; i2++) {
                this.books[i2] = books[i2];
            }
            for (BookInfo book : this.books) {
                this.bookUuids.add(book.getBookUuid());
            }
        }
    }

    @Override
    public void onComplete() {
        // If the account changed since this task was created, its result is discarded.
        if (this.snapshot.matches(this.listener.manager.snapshot)) {
            if (this.result.statusCode == 0) {
                // The count comes from result.extra, not from the number of books fetched; a
                // non-numeric value makes parseInt throw NumberFormatException.
                this.listener.manager.favouriteCount = Integer.parseInt(this.result.extra);
                AppHolder.Settings.get().setFavouriteCount(this.listener.manager.favouriteCount);
                this.listener.manager.notifyFavouriteChanged();
            }
        }
    }

    @Override
    public void onError(String error) {
        if (this.snapshot.matches(this.listener.manager.snapshot)) {
        }
    }

    @Override
    public boolean needsRetry() {
        // Even on status 1001, 1002 or 1003 a retry needs force, which refresh never sets.
        return (this.result.statusCode == 1001 || this.result.statusCode == 1002 || this.result.statusCode == 1003) && this.listener.force;
    }
}
