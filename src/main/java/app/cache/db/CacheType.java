package app.cache.db;

import app.privacy.common.Logger.Database;

/** The database that a cache's keys are kept in; the caches of one type share it. */
public enum CacheType {
    ITEMS("items.db"),
    NOTE("notes.db");

    private final String fileName;
    private DbCache cache;

    CacheType(String fileName) {
        this.fileName = fileName;
    }

    /**
     * One DbCache per file for the whole process, made on first open and returned after that.
     */
    synchronized DbCache open() {
        if (cache == null) {
            cache = new DbCache(new Database(fileName));
        }
        return cache;
    }
}
