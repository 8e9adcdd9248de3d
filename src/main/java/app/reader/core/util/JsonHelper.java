package app.reader.core.util;

import org.json.JSONObject;

/**
 * Reads values out of server JSON, where a missing key and a JSON null both mean "no value".
 */
public final class JsonHelper {
    private JsonHelper() {
    }

    /** The value under the key as text; "" when the key is missing or null. */
    public static String readString(JSONObject json, String key) {
        if (json == null || json.isNull(key)) {
            return "";
        }
        return json.optString(key, "");
    }

    /** Same as {@link #readString}: "" for a missing or null value. */
    public static String optStringSafe(JSONObject json, String key) {
        return readString(json, key);
    }

    /** The value under the key as text; the fallback when the key is missing or null. */
    public static String optStringOrDefault(JSONObject json, String key, String fallback) {
        if (json == null || json.isNull(key)) {
            return fallback;
        }
        return json.optString(key, fallback);
    }
}
