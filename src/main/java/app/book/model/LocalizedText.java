/*
 * Holds a key and a text value read from a JSON object, and toString writes them back as JSON.
 * getText does not return the stored text itself: it uses it as a key into AppConfig and returns
 * that lookup, defaulting to null.
 */
package app.book.model;

import org.json.JSONObject;

import app.api.book.AppConfig;
import app.reader.core.util.Strings;

public class LocalizedText {
    private final String key;
    private final String text;

    private LocalizedText(JSONObject jsonObject) throws Throwable {
        this.key = jsonObject.getString(Strings.get(""));
        this.text = jsonObject.getString(Strings.get(""));
    }

    /**
     * Any exception, such as a missing key, yields null instead of propagating.
     */
    public static LocalizedText fromJson(JSONObject json) {
        try {
            return new LocalizedText(json);
        } catch (Throwable th) {
            return null;
        }
    }

    public String getKey() {
        return this.key;
    }

    public String getText() {
        return AppConfig.getInstance().getString(this.text, null);
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put(Strings.get(""), this.key);
            json.put(Strings.get(""), this.text);
        } catch (Throwable e) {
        }
        return json.toString();
    }
}
