package app.pdf.layout.page;

import java.util.concurrent.Semaphore;

import app.pdf.common.thread.ThreadHelper;
import app.reader.core.document.pdf.ThreadBoundTask;

class LoadTask extends DownloadServiceApi {
    final PdfContainer container;
    FlowBook flowBook = null;

    public LoadTask(PdfContainer container, LoadCallback callback, CacheKey options, Semaphore workSignal) {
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

    @Override
    public boolean isPreempted() {
        if (pages) return false;

        synchronized (container) {
            if (!alive) return false;

            Thread current = ThreadHelper.currentThread();
            for (ThreadBoundTask request : container.pendingTasks) {
                if (request == this) break;
                if (request.isWaitedOnBy(current)) return true;
            }
        }

        return false;
    }

    @Override
    public FlowBook getBook() {
        return flowBook;
    }
}
