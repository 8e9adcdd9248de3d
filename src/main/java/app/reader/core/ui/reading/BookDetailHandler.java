/*
 * Receives the result of a book detail fetch: success stores the details, failure clears them, and
 * either way the follow-up action is posted to the UI thread.
 */
package app.reader.core.ui.reading;

import app.main.reader.domain.store.FictionService.BookDetailListener;
import app.reader.core.store.api.BookDetail;
import app.api.book.BookDetailResponse;
import app.reader.common.util.UiThread;

class BookDetailHandler implements BookDetailListener {
    final BookReaderView outer;
    final Runnable next;

    BookDetailHandler(BookReaderView bookReaderView, Runnable runnable) {
        this.outer = bookReaderView;
        this.next = runnable;
    }

    @Override
    public void onFetchBookDetailError(String str) {
        // The error path runs whether or not the view has been released.
        BookReaderView.clearBookDetail(this.outer, null);
        UiThread.post(this.next);
    }

    @Override
    public void onFetchBookDetailOk(BookDetailResponse response) {
        if (!this.outer.released) {
            BookReaderView.applyBookDetail(this.outer, (BookDetail) response);
            UiThread.post(this.next);
        }
    }
}
