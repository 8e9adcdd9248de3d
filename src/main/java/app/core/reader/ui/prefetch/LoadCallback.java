/*
 * Sorts a batch of loaded page results into the owner's shared state, then passes the batch on.
 * Every returned name is removed from pendingNames. Names with status 0 go to failedNames, and so
 * do status 1 names whose chapter index is not a valid page. Any other status except -1 is cached
 * unless the name is already there. Afterwards an ApplyResultRunnable is posted to uiThread
 * carrying the same map.
 */
package app.core.reader.ui.prefetch;

import java.util.List;
import java.util.Map;

import app.book.model.AbstractBookState;
import app.book.model.PageResult;
import app.reader.core.ui.reading.PdfDocument;
import app.reader.core.log.Logger;
import app.pdf.core.callback.ResultCallback;

class LoadCallback implements ResultCallback {
    final ChapterPrefetcher owner;
    final ResultCallback callback;
    final List names;
    final AbstractBookState book;
    final PdfDocument quota;

    LoadCallback(ChapterPrefetcher owner, List names, AbstractBookState book, PdfDocument quota, ResultCallback callback) {
        this.owner = owner;
        this.names = names;
        this.book = book;
        this.quota = quota;
        this.callback = callback;
    }

    public void onResult(Map<String, PageResult> results) {
        Logger.getInstance().check(results.size() == names.size());
        for (Map.Entry<String, PageResult> pair : results.entrySet()) {
            String name = pair.getKey();
            int status = pair.getValue().statusCode;
            owner.pendingNames.remove(name);
            if (status == 0) {
                owner.failedNames.add(name);
                continue;
            }
            // A status 1 name is never cached: it is either marked failed or left alone.
            if (status == 1) {
                long index = book.indexOfChapter(name);
                if (!quota.isPageValid(index)) {
                    owner.failedNames.add(name);
                }
                continue;
            }
            // The first stored result for a name wins, so a later duplicate does not replace it.
            if (status == -1 || owner.cache.containsKey(name)) {
                continue;
            }
            owner.cache.put(name, pair.getValue());
            owner.setUpdating(false);
        }
        owner.uiThread.post(new ApplyResultRunnable(this, results));
    }

    @Override
    public void run(final Object object) {
        this.onResult((Map<String, PageResult>) object);
    }
}
