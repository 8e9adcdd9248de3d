package app.api.book;

import org.json.JSONObject;

import app.reader.core.util.Strings;

/**
 * A category of the store's books, as the server gives it.
 */
public class Category {
    /**
     * The server's object as given; fields are read from it only when asked for.
     */
    public final JSONObject mJson;

    public Category(JSONObject json) {
        mJson = json;
    }

    /** The days left before the coins of this entry expire. */
    public int getRemaining() {
        // optInt gives 0 when the field is missing or not a number.
        return mJson.optInt(Strings.decode(""));
    }
}
