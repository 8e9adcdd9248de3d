package app.cloud.books;

import java.util.HashSet;

import app.login.core.AccountSnapshot;
import app.login.core.AccountTask;
import app.login.core.AppHolder;
import com.zalratec.app.books.api.PageContent;
import app.api.book.BookInfo;
import app.reader.core.cloud.api.BookRecord;
import app.http.RequestOptions;
import app.http.ValueHolder;

class FavouriteSyncTask extends AccountTask {
    final FavouriteAccountListener listener;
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
    public void onExecute() throws Exception {
        this.result = new PageContent(this, this.snapshot).fetchBookInfoPage(this.listener.page, this.listener.pageSize);
        if (this.result.status == 0) {
            BookRecord[] records = (BookRecord[]) this.result.value;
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
    public void onSucceeded() {
        if (this.snapshot.matches(this.listener.manager.snapshot)) {
            if (this.result.status == 0) {
                this.listener.manager.favouriteCount = Integer.parseInt(this.result.extra);
                AppHolder.Settings.get().setFavouriteCount(this.listener.manager.favouriteCount);
                this.listener.manager.notifyFavouriteChanged();
            }
        }
    }

    @Override
    public void onFailed(String error) {
        if (this.snapshot.matches(this.listener.manager.snapshot)) {
        }
    }

    @Override
    public boolean shouldRetry() {
        return (this.result.status == 1001 || this.result.status == 1002 || this.result.status == 1003) && this.listener.force;
    }
}
