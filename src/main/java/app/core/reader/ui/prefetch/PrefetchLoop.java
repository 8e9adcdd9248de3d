/*
 * Goes through the pending names in order and starts at most one load per pass. For a name that is
 * not free it checks the page cache. When AppConfig is enabled it also checks each chapter of that
 * name that is not yet downloaded. The first check that starts a load ends the pass; if none does,
 * the owner's busy flag is cleared.
 */
package app.core.reader.ui.prefetch;

import java.util.Collections;
import java.util.List;

import app.reader.common.util.UiThread;
import app.api.book.AppConfig;

class PrefetchLoop implements Runnable {
    final PrefetchTask task;

    PrefetchLoop(PrefetchTask task) {
        this.task = task;
    }

    @Override
    public void run(){
        final List<String> names = UiThread.callAndWait(new PendingNamesCallable(this));
        for (final String name : names) {
            if (!task.book.isChapterFree(name)) {
                // stop once a load has been started; its callback continues the work
                boolean cached = UiThread.callAndWait(new CacheCheckCallable(this, name));
                if (cached) return;
            }

            List<String> chapters = AppConfig.getInstance().isEnabled() ? task.book.getChapterList(name) : Collections.emptyList();
            for (final String chapter : chapters) {
                if (!task.book.isChapterDownloaded(chapter)) {
                    boolean cached = UiThread.callAndWait(new ChapterCheckCallable(this, chapter));
                    if (cached) return;
                }
            }
        }
        task.owner.busy = false;
    }

}
