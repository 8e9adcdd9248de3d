/*
 * Clears the view's book details and posts the follow-up action to the UI thread, matching the
 * error path of the book detail fetch.
 */
package app.reader.core.ui.reading;

import app.reader.common.util.UiThread;

class DetailFailureHandler implements Runnable {
    final BookReaderView outer;
    final Runnable next;

    DetailFailureHandler(BookReaderView bookReaderView, Runnable runnable) {
        this.outer = bookReaderView;
        this.next = runnable;
    }

    @Override
    public void run() {
        BookReaderView.clearBookDetail(this.outer, null);
        UiThread.post(this.next);
    }
}
