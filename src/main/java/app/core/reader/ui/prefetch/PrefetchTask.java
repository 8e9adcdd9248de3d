package app.core.reader.ui.prefetch;

import app.book.model.AbstractBookState;
import app.core.common.concurrent.ThreadPool;

/**
 * Runs one prefetch pass for a book; the work is handed to the thread pool so the calling thread
 * is not blocked.
 */
class PrefetchTask implements Runnable {
    final ChapterPrefetcher owner;
    final PageQuota quota;
    final AbstractBookState book;

    PrefetchTask(ChapterPrefetcher owner, PageQuota quota, AbstractBookState book) {

        this.owner = owner;
        this.quota = quota;
        this.book = book;
    }

    @Override
    public void run() {
        ThreadPool.execute(new PrefetchLoop(this));
    }

}
