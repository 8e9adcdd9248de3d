/*
 * Checks one page name before loading it: it returns false if the owner is cancelled or its cache
 * already holds the name. Otherwise it starts loadNamesFor for that single name and returns true.
 */
package app.core.reader.ui.prefetch;

import java.util.Arrays;
import java.util.concurrent.Callable;

class CacheCheckCallable implements Callable {
    final PrefetchLoop loop;
    final String name;

    CacheCheckCallable(PrefetchLoop loop, String name) {
        this.loop = loop;
        this.name = name;
    }

    /**
     * A true result tells PrefetchLoop that a load is now running, so the loop ends its pass.
     */
    public Boolean check() throws Exception {
        if (loop.task.owner.cancelled) return false;
        if (loop.task.owner.cache.containsKey(name)) return false;
        loop.task.owner.loadNamesFor(Arrays.asList(name), new CacheCheckCallback(this));
        return true;
    }

    @Override
    public Object call() throws Exception {
        return check();
    }


}
