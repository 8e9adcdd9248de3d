/*
 * Entry point of a prefetch pass. It holds the owner, document and book that the loop and its
 * callables share, and on run it hands a new PrefetchLoop to ThreadPool.execute.
 */
package app.core.reader.ui.prefetch;

import app.book.model.AbstractBookState;
import app.reader.core.ui.reading.PdfDocument;
import app.reader.core.thread.ThreadPool;

class PrefetchTask implements Runnable {
    final ChapterPrefetcher owner;
    final PdfDocument quota;
    final AbstractBookState book;

    PrefetchTask(ChapterPrefetcher owner, PdfDocument quota, AbstractBookState book) {

        this.owner = owner;
        this.quota = quota;
        this.book = book;
    }

    @Override
    public void run() {
        ThreadPool.execute(new PrefetchLoop(this));
    }

}
