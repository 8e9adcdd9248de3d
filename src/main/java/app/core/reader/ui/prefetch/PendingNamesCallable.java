/*
 * Collects the labels of the pages the prefetcher should load. Starting at the current page's
 * first index, it checks the next pages and keeps each label whose getPageThumbnail result is
 * false.
 */
package app.core.reader.ui.prefetch;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import app.pdf.layout.page.PageSpan;

class PendingNamesCallable implements Callable {
    final PrefetchLoop loop;
    PendingNamesCallable(PrefetchLoop loop) {
        this.loop = loop;
    }

    public List<String> collectNames() throws Exception {
        LinkedList<String> names = new LinkedList<String>();
        if (loop.task.owner.cancelled) return names;
        PageSpan span = loop.task.quota.getCurrentPage();
        if (span == null) return names;
        long[] indices = loop.task.quota.getPageIndices(span);
        // With no indices, start is -1, so end is also -1 and the list stays empty.
        long start = indices.length < 1 ? -1 : indices[0];
        // look ahead from the first page, bounded by the page count
        long end = start >= 0 ? Math.min(start + loop.task.owner.getPreloadCount() + 1, loop.task.quota.getPageCount()) : -1;
        // For example, start 10, preload count 3 and page count 12 give end 12, so only pages 10
        // and 11 are checked.
        for (long i = start; i < end; ++i) {
            if (!loop.task.quota.getPageThumbnail(i).getOrDefault(false)) {
                names.add(loop.task.quota.getPageLabel(i));
            }
        }
        return names;
    }

    @Override
    public Object call() throws Exception {
        return collectNames();
    }
}
