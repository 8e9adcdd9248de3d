package app.cache.db;

import android.content.ContentValues;

import org.json.JSONObject;

/** How a cache turns its info and items into JSON and back. */
public final class CacheModels {
    /**
     * Only a holder of the nested types, never made.
     */
    private CacheModels() {
    }

    public abstract static class Serializer {
        /**
         * The id must be unique among a cache's items. It is the row key for saves and deletes.
         */
        public abstract String getUniqueId(Object item);

        /**
         * json is the object to fill. BaseCache passes a fresh JSONObject and stores
         * String.valueOf of the result.
         */
        public abstract Object serializeItemToJson(Object item, Object json);

        /**
         * BaseCache passes the JSONObject parsed from the stored text. A null result counts as no
         * item.
         */
        public abstract Object deserializeItemFromJson(String key, Object json);

        public abstract JSONObject serializeInfoToJson(Object info);

        /**
         * Gets an empty object when no info is stored or it cannot be read.
         */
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

    /** A serializer that also keeps an item's core properties (a short form of it) apart. */
    public abstract static class ModelSerializer extends Serializer {
        /** The item's core properties as JSON text; the full item by default. */
        public Object serializeItemCorePropertiesToJson(Object item) {
            return String.valueOf(serializeItemToJson(item, new JSONObject()));
        }

        /** The item made from its core properties. */
        public Object deserializeCorePropertiesFromJson(String key, Object json) {
            return deserializeItemFromJson(key, json);
        }
    }

    /** Hears the version that a cache was stored at, when it is opened at a newer one. */
    public interface UpgradeCallback {
        void onUpgrade(int oldVersion);
    }
}
