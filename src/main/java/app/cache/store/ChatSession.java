package app.cache.store;

import app.privacy.reader.common.async.work.PageDrawableBase;

/** Makes the item cache of a folder's store under a name. */
public interface ChatSession {
    /**
     * Called with the store's folder and name, and gives back the cache for them.
     */
    PageDrawableBase create(String folder, String name);
}
