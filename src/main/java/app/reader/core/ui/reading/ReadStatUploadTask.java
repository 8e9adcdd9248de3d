/*
 * Uploads a reading statistic for a book loaded after the add-to-shelf prompt. It runs as a
 * session task opened by ShelfBookLoadListener and uses a snapshot of the current account.
 */
package app.reader.core.ui.reading;

import app.api.book.StatUploader;
import app.book.model.BookItem;
import app.http.RequestOptions;
import app.http.SessionTask;
import app.login.core.AccountKind;
import app.login.core.AccountManager;
import app.login.core.AccountSnapshot;

class ReadStatUploadTask extends SessionTask {
    final ShelfBookLoadListener outer;
    final BookItem book;

    ReadStatUploadTask(ShelfBookLoadListener r1, RequestOptions requestOptions, BookItem bookItem) {
        super(requestOptions);
        this.outer = r1;
        this.book = bookItem;
    }

    @Override
    protected void onSessionTry() throws Exception {
        AccountSnapshot accountSnapshot = new AccountSnapshot(AccountManager.getInstance().getAccount(AccountKind.class));
        StatUploader statUploader = new StatUploader(this, accountSnapshot);
        // The kind code is 4 for a purchased book, 2 for a free sample and 1 otherwise. Purchase
        // is checked first, so a book that is both sends 4.
        int i = 1;
        if (this.outer.bookState.isPurchased()) {
            i = 4;
        } else if (this.outer.bookState.isFreeSample()) {
            i = 2;
        }
        statUploader.upload(this.book.getBookId(), i);
    }

    @Override
    protected void onSessionSucceeded() {
    }

    @Override
    protected void onSessionFailed() {
    }
}
