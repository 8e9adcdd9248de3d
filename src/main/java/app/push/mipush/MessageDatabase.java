package app.push.mipush;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.cache.db.BaseCache;
import app.cache.db.CacheModels;
import app.cache.db.CacheType;
import app.core.cache.store.db.CacheTypes.Limit;
import app.reader.core.util.cache.Query;

/**
 * The push messages kept on the device, in the app's item cache: the messages by their cloud ids,
 * and an info of the ids whose arrival is still to be reported and of the broadcasts not yet read.
 */
class MessageDatabase {
    private static final int VERSION = 1;

    /** The ids that the store keeps track of. */
    static class Info {
        /**
         * The arrays start empty rather than null, so readers can loop over them without a check.
         */
        String[] mUnReportMessageIds = new String[0];
        String[] mUnreadBroadcastMessageIds = new String[0];
    }

    private final BaseCache cache = new BaseCache("push_messages", CacheType.ITEMS, new CacheModels.Serializer() {
        @Override
        public String getUniqueId(Object item) {
            // The cloud id is each message's unique id in the cache.
            return ((PushMessage) item).getCloudId();
        }

        @Override
        public Object serializeItemToJson(Object item, Object json) {
            try {
                return ((PushMessage) item).toJson();
            } catch (JSONException e) {
                // When the message cannot be turned into JSON, the json passed in is returned
                // unchanged.
                return json;
            }
        }

        @Override
        public Object deserializeItemFromJson(String key, Object json) {
            return PushMessage.fromJson((JSONObject) json);
        }

        @Override
        public JSONObject serializeInfoToJson(Object info) {
            JSONObject json = new JSONObject();
            try {
                // The keys "unreported" and "unread" must match those read in
                // deserializeInfoFromJson.
                json.put("unreported", new JSONArray(Arrays.asList(((Info) info).mUnReportMessageIds)));
                json.put("unread", new JSONArray(Arrays.asList(((Info) info).mUnreadBroadcastMessageIds)));
            } catch (JSONException e) {
                // the lists are plain strings
            }
            return json;
        }

        @Override
        public Object deserializeInfoFromJson(JSONObject json) {
            Info info = new Info();
            // A missing key reads as an empty array.
            info.mUnReportMessageIds = strings(json.optJSONArray("unreported"));
            info.mUnreadBroadcastMessageIds = strings(json.optJSONArray("unread"));
            return info;
        }
    }, null, VERSION);

    private static String[] strings(JSONArray array) {
        // A null array gives a length of 0.
        String[] strings = new String[array == null ? 0 : array.length()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = array.optString(i);
        }
        return strings;
    }

    /** Makes sure the cache is there: its first query opens it. */
    void open() {
        // The info returned is not needed here. Only the query's opening of the cache matters.
        cache.queryInfo();
    }

    Info getInfo() {
        return (Info) cache.queryInfo();
    }

    void updateInfo(Info info) {
        cache.updateInfo(info);
    }

    PushMessage queryItem(String cloudId) {
        return (PushMessage) cache.queryItem(cloudId);
    }

    void insertItem(PushMessage message) {
        cache.insertItem(message);
    }

    void updateItem(PushMessage message) {
        cache.updateItem(message);
    }

    /** The messages that the filter takes, judged one by one (the filter gives no selection). */
    List<PushMessage> queryItems(Query.QueryFilter<PushMessage> filter, Query.SortComparator order, Limit limit) {
        List<PushMessage> messages = new ArrayList<>();
        // The limit caps the messages read before the filter runs. With a limit of 20 and 5
        // rejected, 15 come back.
        for (Object item : cache.queryItems(null, order, limit)) {
            PushMessage message = (PushMessage) item;
            if (filter == null || filter.matches(message)) {
                messages.add(message);
            }
        }
        return messages;
    }

    /** Keeps exactly the given messages. */
    void replaceWithItems(PushMessage[] messages) {
        // Everything is deleted and then reinserted. An empty array leaves the cache empty.
        cache.deleteItems(cache.queryItems(null, null, null));
        cache.insertItems(Arrays.asList(messages));
    }
}
