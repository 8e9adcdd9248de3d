package app.reader.core.store.api;

import org.json.JSONObject;

/**
 * A discount that the store offers on a book, as the server gives it.
 */
public class DiscountInfo {
    /**
     * The server's object as given, shared rather than copied: changes to it show here.
     */
    public final JSONObject mJson;

    public DiscountInfo(JSONObject json) {
        mJson = json;
    }
}
