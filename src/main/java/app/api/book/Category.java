package app.api.book;

import org.json.JSONObject;

/**
 * A category of the store's books, as the server gives it.
 */
public class Category {
    public final JSONObject mJson;

    public Category(JSONObject json) {
        mJson = json;
    }
}
