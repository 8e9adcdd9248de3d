/*
 * Works like CacheCheckCallable but for one chapter, using chapterCache and loadNames. It returns
 * false if the owner is cancelled or the chapter is already cached. Otherwise it starts a
 * one-chapter load and returns true, which stops PrefetchLoop.
 */
package app.core.reader.ui.prefetch;

import java.util.Arrays;
import java.util.concurrent.Callable;

class ChapterCheckCallable implements Callable {
    final PrefetchLoop loop;
    final String name;

    ChapterCheckCallable(PrefetchLoop loop, String name) {
        this.loop = loop;
        this.name = name;
    }

    public Boolean check() throws Exception {
        if (loop.task.owner.cancelled) return false;
        if (loop.task.owner.chapterCache.containsKey(name)) return false;
        loop.task.owner.loadNames(Arrays.asList(name), new ChapterCheckCallback(this));
        return true;
    }

    @Override
    public Object call() throws Exception {
        return check();
    }


}
