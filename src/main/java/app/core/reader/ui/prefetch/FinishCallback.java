/*
 * Completion callback that closes an update on the owner. If the owner was cancelled in the
 * meantime it only clears updating; otherwise it calls finishUpdate. The result map is never read.
 */
package app.core.reader.ui.prefetch;

import java.util.Map;

import app.book.model.PageResult;
import app.pdf.core.callback.ResultCallback;

class FinishCallback implements ResultCallback {
    final ChapterPrefetcher owner;

    FinishCallback(ChapterPrefetcher owner) {
        this.owner = owner;
    }

    public void onResult(Map<String, PageResult> results) {
        if (owner.cancelled) {
            owner.updating = false;
            return;
        }
        owner.finishUpdate();
    }

    @Override
    public void run(final Object object) {
        this.onResult((Map<String, PageResult>) object);
    }
}
