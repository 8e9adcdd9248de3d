package app.main.core.common.db;

import app.cache.db.CacheType;

/** Where the cloud's book lists are kept: the app's items database. */
public final class DatabaseConfig {
    /**
     * Names the ITEMS cache type rather than a database of its own.
     */
    public static final CacheType schema = CacheType.ITEMS;

    private DatabaseConfig() {
    }
}
