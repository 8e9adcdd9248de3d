package app.cache.db;

import android.content.ContentValues;

import org.json.JSONObject;

/** How a cache turns its info and items into JSON and back. */
public final class CacheModels {
    private CacheModels() {
    }

    public abstract static class Serializer {
        public abstract String getUniqueId(Object item);

        public abstract Object serializeItemToJson(Object item, Object json);

        public abstract Object deserializeItemFromJson(String key, Object json);

        public abstract JSONObject serializeInfoToJson(Object info);

        public abstract Object deserializeInfoFromJson(JSONObject json);

        /** The extra columns of the item table; none by default. */
        public ColumnUpdate[] getPropertyDefinitions() {
            return new ColumnUpdate[0];
        }

        /** An item's values for the extra columns. */
        public ContentValues getPropertyValues(Object item) {
            return new ContentValues();
        }
    }
}
