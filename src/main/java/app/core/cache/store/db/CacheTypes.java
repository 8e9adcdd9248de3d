package app.core.cache.store.db;

import android.content.ContentValues;

/**
 * The rows and changes of the SQLite item cache: an item, a change to apply to a key's items,
 * and a window of rows to read.
 */
public final class CacheTypes {
    private CacheTypes() {
    }

    public enum OperationType {
        /**
         * Each type reads its own fields of CacheOperation; the others are left unset.
         */
        UpdateVersion, UpdateInfo, ClearItems, DeleteItem, SaveItem
    }

    /** One cached row: its key, its JSON data, extra info and the values of extra columns. */
    public static class CacheItem {
        public String key;
        public String data;
        public String info;
        /**
         * Stays -1 until a row id is set.
         */
        public long rowId = -1;
        /**
         * Values for columns beyond key, data and info; may be null.
         */
        public ContentValues extraValues;
    }

    /** A change to a key's items; which fields count depends on the type. */
    public static class CacheOperation {
        public OperationType type;
        public CacheItem item;
        public String info;
        public int version;

        public CacheOperation(OperationType type) {
            // Only the type is set here; the fields that type uses are filled in afterwards.
            this.type = type;
        }
    }

    /** Rows from {@code offset} on, at most {@code count} of them (all when not positive). */
    public static class Limit {
        public final int offset;
        public final int count;

        public Limit(int offset, int count) {
            this.offset = offset;
            this.count = count;
        }
    }
}
