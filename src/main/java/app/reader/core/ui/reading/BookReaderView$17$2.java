package app.reader.core.ui.reading;

import app.book.model.PageRange;
import java.io.File;

class BookReaderView$17$2 implements Runnable {
    final BookReaderView$17 outer;

    BookReaderView$17$2(BookReaderView$17 r1) {
        this.outer = r1;
    }

    /**
     * Runs on a worker thread because syncing the book file may block; continues the chain
     * afterwards.
     */
    @Override
    public void run() {
        PageRange.getInstance().addFiles(new File[]{this.outer.outer.book.getBookFile()});
        this.outer.next.run();
    }
}
