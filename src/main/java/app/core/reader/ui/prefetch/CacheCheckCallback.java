/*
 * Completion callback for the single-name load started by CacheCheckCallable. It ignores the
 * result map and calls notifyDone on the owner, which it reaches through the loop and its task.
 */
package app.core.reader.ui.prefetch;

import java.util.Map;

import app.book.model.PageResult;
import app.pdf.core.callback.ResultCallback;

class CacheCheckCallback implements ResultCallback {
    final CacheCheckCallable callable;

    CacheCheckCallback(CacheCheckCallable callable) {
        this.callable = callable;
    }

    public void onResult(Map<String, PageResult> results) {
        callable.loop.task.owner.notifyDone();
    }

    @Override
    public void run(final Object object) {
        this.onResult((Map<String, PageResult>) object);
    }

}
