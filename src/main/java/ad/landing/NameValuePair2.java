/*
 * Holds an immutable name/value pair read from a JSON object. parse yields an instance only when
 * both strings are present and non-empty.
 */
package ad.landing;

import android.text.TextUtils;

import org.json.JSONObject;

import app.reader.core.util.Strings;

/**
 * 鍵值對模型
 */
public class NameValuePair2 {

    public final String name;
    public final String value;

    private NameValuePair2(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * 從 JSONObject 解析 NameValuePair2 物件
     */
    public static NameValuePair2 parse(JSONObject json) {
        if (json == null) {
            return null;
        }

        // optString returns an empty string for a missing key, so absence and empty values are
        // treated alike by the check below.
        String name = json.optString(Strings.decrypt(""));
        String value = json.optString(Strings.decrypt(""));

        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
            return new NameValuePair2(name, value);
        } else {
            // A pair with either part missing or empty is rejected as null rather than kept
            // partially.
            return null;
        }
    }
}
