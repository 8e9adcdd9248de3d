/*
 * Records how long the current chapter was read, then hands the follow-up action to the UI thread.
 */
package app.reader.core.ui.reading;

import app.reader.core.domain.stats.ReadTimeTracker;
import app.reader.common.util.UiThread;

class ReadTimeRecorder implements Runnable {
    final BookReaderView outer;
    final Runnable next;

    ReadTimeRecorder(BookReaderView bookReaderView, Runnable runnable) {
        this.outer = bookReaderView;
        this.next = runnable;
    }

    @Override
    public void run() {
        if (this.outer.book.isReading()) {
            // Elapsed milliseconds since startTime are clamped at zero and truncated to whole
            // seconds, so 90,500 ms records 90.
            ReadTimeTracker.getInstance().recordReading(this.outer.book, this.outer.chapterIndex, (int) (Math.max(0, System.currentTimeMillis() - this.outer.startTime) / 1000));
        }
        // The follow-up runs even when the book is not being read.
        UiThread.runOnUiThread(this.next);
    }
}
