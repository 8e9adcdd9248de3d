/*
 * One queued layout job of a PDF document: it carries the layout options and the book the loader
 * thread assigns to it. In fixed layout it reports page sizes from the fixed-page engine handle;
 * otherwise it reports the sizes set in the options.
 */
package app.pdf.layout.page;

import java.util.concurrent.Semaphore;

import app.pdf.common.thread.ThreadHelper;
import app.pdf.reader.layout.page.flow.PageRange;

class LoadTask extends DownloadServiceApi {
    final PdfContainer.Document container;
    FlowBook flowBook = null;

    public LoadTask(PdfContainer.Document container, BookContext callback, CacheKey options, Semaphore workSignal) {
        super(callback, options, workSignal);
        this.container = container;
    }

    @Override
    public int getPageWidth(PageRange item) {
        if (options.isFixedLayout()) {
            long index = DownloadStore.toPageIndex(container.currentBook.getFixedBook(), item);
            return container.currentBook.getFixedBook().getPageWidth(index);
        }
        return options.pageWidth;
    }

    @Override
    public int getPageHeight(PageRange item) {
        if (options.isFixedLayout()) {
            long index = DownloadStore.toPageIndex(container.currentBook.getFixedBook(), item);
            return container.currentBook.getFixedBook().getPageHeight(index);
        }
        return options.pageHeight;
    }

    /**
     * Preemption is only reported while the job is not yet set up and still active. The queue is
     * scanned from its head up to this job under the document monitor that guards it, and the
     * result is true as soon as an earlier job holds a token for the calling thread.
     */
    @Override
    public boolean isPreempted() {
        if (pages) return false;

        synchronized (container) {
            if (!active) return false;

            Thread current = ThreadHelper.currentThread();
            for (ViewState request : container.pendingTasks) {
                if (request == this) break;
                if (request.containsToken(current)) return true;
            }
        }

        return false;
    }

    @Override
    public FlowBook getBook() {
        return flowBook;
    }
}
