package app.api.book;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A store event (a promotion) with the time it was published.
 */
public class EventInfo {
    public String id = "";
    public long timestamp = 0;

    /** The event in the JSON object, or null when it has no id. */
    public static EventInfo parse(JSONObject json) {
        if (json == null || json.optString("id").isEmpty()) {
            return null;
        }
        EventInfo event = new EventInfo();
        event.id = json.optString("id");
        // Seconds to milliseconds, as in CouponInfo; a missing time gives 0.
        event.timestamp = json.optLong("time", 0) * 1000;
        return event;
    }

    public static List<EventInfo> parseList(JSONArray array) {
        List<EventInfo> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            // An entry without an id adds null, so callers must check each item.
            list.add(parse(array.optJSONObject(i)));
        }
        return list;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
