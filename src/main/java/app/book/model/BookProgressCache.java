/*
 * Persists per-user book entries (TocEntry) and a small Info record through BaseCache, under a
 * name made from a looked-up prefix plus the account's user id. An anonymous Serializer converts
 * both to and from JSON and derives each item's unique id with LoadTask.keyFor from the entry's
 * pageIndex and title. getInfo fills a blank Info uuid with the user id and writes it back, and
 * queryInfo is routed through it, so callers of either see the filled value.
 */
package app.book.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.reader.core.util.Strings;
import app.cache.db.BaseCache;
import app.cache.db.CacheModels;
import app.cache.db.CacheType;
import app.login.core.AccountManager;
import app.login.core.AccountSnapshot;

public class BookProgressCache extends BaseCache {

    public static class Info {
        public String uuid;
        public long timestamp;

        /**
         * A null object yields an empty uuid and a zero timestamp; missing fields fall back to
         * optString's empty string and optLong's zero.
         */
        public Info(JSONObject variants) {
            if (variants == null) {
                uuid = "";
            } else {
                uuid = variants.optString(Strings.lookup(""));
                timestamp = variants.optLong(Strings.lookup(""));
            }
        }

        public JSONObject toJson() {
            JSONObject result = new JSONObject();
            // A JSONException is swallowed, so a failed put returns whatever fields were written
            // before it.
            try {
                result.put(Strings.lookup(""), uuid);
                result.put(Strings.lookup(""), timestamp);
            } catch (JSONException e) { /* NO_OP.*/ }
            return result;
        }
    }

    private final AccountSnapshot book;

    public BookProgressCache(AccountSnapshot book) {
        super(Strings.lookup("") + book.userId, CacheType.ITEMS, new CacheModels.Serializer() {
            // pageIndex must be 0 to 3, or LoadTask.keyFor throws IllegalArgumentException.
            public String keyOf(TocEntry book) {
                return LoadTask.keyFor(book.pageIndex, book.title);
            }

            public JSONObject infoToJson(Info value) {
                return value == null ? new JSONObject() : value.toJson();
            }

            public JSONObject itemToJson(TocEntry obj, JSONObject out) {
                if (obj == null) return null;
                return obj.toJson();
            }

            public Info infoFromJson(JSONObject variants) {
                return new Info(variants);
            }

            public TocEntry itemFromJson(String key, JSONObject variants) {
                // An absent or empty JSON object is read as no item rather than a blank entry.
                if (variants == null || variants.length() == 0) return null;
                return new TocEntry(variants);
            }

            @Override
            public Object deserializeInfoFromJson(JSONObject variants) {
                return infoFromJson(variants);
            }

            @Override
            public Object deserializeItemFromJson(String key, Object value) {
                return itemFromJson(key, (JSONObject) value);
            }

            @Override
            public String getUniqueId(Object item) {
                return keyOf((TocEntry) item);
            }

            @Override
            public JSONObject serializeInfoToJson(Object info) {
                return infoToJson((Info) info);
            }

            @Override
            public Object serializeItemToJson(Object item, Object out) {
                return itemToJson((TocEntry) item, (JSONObject) out);
            }
        }, 0);

        this.book = book;
    }

    public void upgrade() {
        upgradeVersion(0);
    }

    public Info getInfo() {
        Info info = (Info) super.queryInfo();
        // Only a read that finds a blank uuid writes back; later reads find the stored user id.
        if (TextUtils.isEmpty(info.uuid)) {
            info.uuid = book.userId;
            updateInfo(info);
        }
        return info;
    }

    @Override
    public Object queryInfo() {
        return getInfo();
    }

    /** The cache of the signed-in user (a guest's without one). */
    public static BookProgressCache getInstance() {
        // Each call makes a new cache object for whichever account is current at that moment.
        return new BookProgressCache(new AccountSnapshot(AccountManager.getInstance().getAccount()));
    }

    /** All the books' entries that the cache keeps. */
    public java.util.Collection<TocEntry> getAll() {
        return queryItems();
    }
}
