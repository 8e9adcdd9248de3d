package app.api.book;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A coupon that the store offers: its id, when it was issued and the time it can be used in.
 */
public class CouponInfo {
    public String id = "";
    public long timestamp = 0;
    public long startTime = 0;
    public long endTime = 0;

    /** The coupon in the JSON object, or null when it has no id. */
    public static CouponInfo parse(JSONObject json) {
        // No object, or an object without an id, gives null.
        if (json == null || json.optString("id").isEmpty()) {
            return null;
        }
        CouponInfo coupon = new CouponInfo();
        coupon.id = json.optString("id");
        // Times come in seconds and are kept in milliseconds: 1700000000 becomes 1700000000000; a
        // missing time gives 0.
        coupon.timestamp = json.optLong("time", 0) * 1000;
        coupon.startTime = json.optLong("start", 0) * 1000;
        coupon.endTime = json.optLong("end", 0) * 1000;
        return coupon;
    }

    public static List<CouponInfo> parseList(JSONArray array) {
        List<CouponInfo> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            // parse returns null for an entry without an id, so the list may hold nulls.
            list.add(parse(array.optJSONObject(i)));
        }
        return list;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /** The version of the store's coupons: when this one was issued. */
    public long getVersion() {
        return timestamp;
    }

    /** Whether it can be used now. */
    public boolean isValid() {
        long now = System.currentTimeMillis();
        // The start is inclusive and the end exclusive; a missing end (0) means it is never valid.
        return !id.isEmpty() && startTime <= now && now < endTime;
    }
}
