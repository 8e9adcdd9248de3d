/*
 * Persists per-user page entries (SyncItem) plus an Info record that maps integer tags to an
 * offset and a time, using the same BaseCache and Serializer pattern as the book cache. Info reads
 * and writes its two maps as JSON arrays of small objects, each holding a tag and its value. Item
 * ids come from LoadTask.keyFor using the item's itemKey and title. getInfo fills a blank uuid
 * with the account's user id and saves it, and queryInfo is routed through getInfo.
 */
package app.book.model;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.reader.core.util.Strings;
import app.cache.db.BaseCache;
import app.cache.db.CacheModels;
import app.cache.db.CacheType;
import app.login.core.AccountManager;
import app.login.core.AccountSnapshot;

@SuppressLint("UseSparseArrays")
public class PageProgressCache extends BaseCache {

    /**
     * Tags missing from either map read as 0, so absent and zero values look the same to callers.
     */
    public static class Info {

        public String uuid;
        private HashMap<Integer, Long> offsets;
        private HashMap<Integer, Long> times;

        public Info() {
            this.uuid = "";
            this.offsets = new HashMap<>();
            this.times = new HashMap<>();
        }

        /**
         * A null object gives the same empty state as the no-argument constructor.
         */
        public Info(JSONObject obj) {
            if (obj == null) {
                this.uuid = "";
                this.offsets = new HashMap<>();
                this.times = new HashMap<>();
            } else {
                this.uuid = obj.optString(Strings.lookup(""));
                // A missing array leaves the map empty; an element that is not an object or lacks
                // either field is skipped on its own, so one bad entry does not drop the rest.
                JSONArray offsetJson = obj.optJSONArray(Strings.lookup(""));
                offsets = new HashMap<>();
                if (offsetJson != null) {
                    for (int i = 0; i < offsetJson.length(); i++) {
                        try {
                            JSONObject item = offsetJson.getJSONObject(i);
                            // A repeated tag keeps the value of its last element.
                            offsets.put(item.getInt(Strings.lookup("")),
                                    item.getLong(Strings.lookup("")));
                        } catch (JSONException e) {
                            /* NO_OP.*/
                        }
                    }
                }

                JSONArray timeJson = obj.optJSONArray(Strings.lookup(""));
                times = new HashMap<>();
                if (timeJson != null) {
                    for (int i = 0; i < timeJson.length(); i++) {
                        try {
                            JSONObject item = timeJson.getJSONObject(i);
                            times.put(item.getInt(Strings.lookup("")),
                                    item.getLong(Strings.lookup("")));
                        } catch (JSONException e) {
                            /* NO_OP.*/
                        }
                    }
                }
            }
        }

        public long getOffset(int tag) {
            if (offsets.containsKey(tag)) {
                return offsets.get(tag);
            }
            return 0;
        }

        public void setOffset(int tag, long offset) {
            offsets.put(tag, offset);
        }

        /**
         * The uuid is not considered, so an Info with only a uuid set counts as empty.
         */
        public boolean isEmpty() {
            return offsets.isEmpty() && times.isEmpty();
        }

        public long getTime(int tag) {
            if (times.containsKey(tag)) {
                return times.get(tag);
            }
            return 0;
        }

        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put(Strings.lookup(""), uuid);
                JSONArray offsetJson = new JSONArray();
                // Array order follows HashMap iteration, not tag order; the reading constructor
                // rebuilds a map, so order does not matter to it.
                Set<Integer> offsetID = offsets.keySet();
                for (Integer id : offsetID) {
                    JSONObject item = new JSONObject();
                    item.put(Strings.lookup(""), id);
                    item.put(Strings.lookup(""), offsets.get(id));
                    offsetJson.put(item);
                }
                obj.put(Strings.lookup(""), offsetJson);

                JSONArray cacheJson = new JSONArray();
                Set<Integer> cacheID = times.keySet();
                for (Integer id : cacheID) {
                    JSONObject item = new JSONObject();
                    item.put(Strings.lookup(""), id);
                    item.put(Strings.lookup(""), times.get(id));
                    cacheJson.put(item);
                }
                obj.put(Strings.lookup(""), cacheJson);
            } catch (JSONException e) { /* NO_OP.*/ }
            return obj;
        }

        /**
         * setTime and setOffset only change this in-memory object; nothing here writes it to the
         * cache.
         */
        public void setTime(int index, long time) {
            times.put(index, time);
        }

        /**
         * Two Info values are equal when the uuid and both maps hold the same entries; sizes are
         * compared first, so each key loop only needs to check one direction.
         */
        @Override
        public boolean equals(final Object obj) {
            if (obj == null) return false;
            if (!(obj instanceof Info)) return false;
            if (obj == this) return true;

            final Info other = (Info) obj;
            if (!TextUtils.equals(uuid, other.uuid)) return false;
            if (times.size() != other.times.size()) return false;

            // Each key must exist in the other map with an equal Long value; because the sizes
            // already match, the other map cannot hold extra keys.
            for (final int key : times.keySet()) {
                if (!other.times.containsKey(key)) return false;
                if (!times.get(key).equals(other.times.get(key))) return false;
            }

            if (offsets.size() != other.offsets.size()) return false;

            for (final int key : offsets.keySet()) {
                if (!other.offsets.containsKey(key)) return false;
                if (!offsets.get(key).equals(other.offsets.get(key))) return false;
            }

            return true;
        }
    }

    private final AccountSnapshot book;

    public PageProgressCache(AccountSnapshot book) {
        super(Strings.lookup("") + book.userId, CacheType.ITEMS,
                new CacheModels.Serializer() {
                    // itemKey must be 0 to 3, or LoadTask.keyFor throws IllegalArgumentException.
                    public String keyOf(SyncItem syncItem) {
                        return LoadTask.keyFor(syncItem.itemKey, syncItem.title);
                    }

                    public JSONObject itemToJson(SyncItem syncItem, JSONObject out) {
                        if (syncItem == null) return null;
                        return syncItem.toJson();
                    }

                    public JSONObject infoToJson(Info progress) {
                        return progress == null ? new JSONObject() : progress.toJson();
                    }

                    public SyncItem itemFromJson(final String key, final JSONObject value) {
                        // An absent or empty JSON object reads back as no item.
                        if (value == null || value.length() == 0) return null;
                        return new SyncItem(value);
                    }

                    public Info infoFromJson(final JSONObject obj) {
                        return new Info(obj);
                    }

                    @Override
                    public Object deserializeInfoFromJson(JSONObject obj) {
                        return infoFromJson(obj);
                    }

                    @Override
                    public Object deserializeItemFromJson(String key, Object value) {
                        return itemFromJson(key, (JSONObject) value);
                    }

                    @Override
                    public String getUniqueId(Object item) {
                        return keyOf((SyncItem) item);
                    }

                    @Override
                    public JSONObject serializeInfoToJson(Object info) {
                        return infoToJson((Info) info);
                    }

                    @Override
                    public Object serializeItemToJson(Object item, Object out) {
                        return itemToJson((SyncItem) item, (JSONObject) out);
                    }
                }, 0);

        this.book = book;
    }

    public void upgrade() {
        upgradeVersion(0);
    }

    public Info getInfo() {
        Info info = (Info) super.queryInfo();
        // The first read of a blank uuid stamps it with the user id and persists it; later reads
        // skip the write.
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
    public static PageProgressCache getInstance() {
        // Each call constructs a new cache for whatever account is current at that moment.
        return new PageProgressCache(new AccountSnapshot(AccountManager.getInstance().getAccount()));
    }

    /** All the pages' entries that the cache keeps. */
    public java.util.Collection<SyncItem> getAll() {
        return queryItems();
    }
}
