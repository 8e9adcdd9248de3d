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
        // isNull is true for a missing key as well as for a JSON null, so both return "" here and
        // optString never sees a JSON null.
        if (json == null || json.isNull(key)) {
            return "";
        }
        return json.optString(key, "");
    }

    /** Same as {@link #readString}: "" for a missing or null value. */
    public static String optStringSafe(JSONObject json, String key) {
        return readString(json, key);
    }

    public static String optString(JSONObject json, String key) {
        return readString(json, key);
    }

    public static String optString(JSONObject json, String key, String fallback) {
        return optStringOrDefault(json, key, fallback);
    }

    public static String getString(JSONObject json, String key, String fallback) {
        return optStringOrDefault(json, key, fallback);
    }

    /** The array under the key; the fallback when the key is missing or holds no array. */
    public static org.json.JSONArray optArray(JSONObject json, String key, org.json.JSONArray fallback) {
        // optJSONArray gives null when the key is missing or its value is not an array; a null
        // json is treated the same way.
        org.json.JSONArray array = json == null ? null : json.optJSONArray(key);
        return array == null ? fallback : array;
    }

    /** The value under the key as text; the fallback when the key is missing or null. */
    public static String optStringOrDefault(JSONObject json, String key, String fallback) {
        if (json == null || json.isNull(key)) {
            return fallback;
        }
        return json.optString(key, fallback);
    }

    /** The file's text as a JSON object; the fallback where the file cannot be read or parsed. */
    public static JSONObject readJsonFile(java.io.File file, JSONObject fallback) {
        try {
            // The whole file is read into memory and decoded as UTF-8.
            byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
            return new JSONObject(new String(bytes, java.nio.charset.StandardCharsets.UTF_8));
        } catch (Exception e) {
            return fallback;
        }
    }
}
