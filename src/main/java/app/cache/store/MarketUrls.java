package app.cache.store;

import org.json.JSONException;
import org.json.JSONObject;

/** The extra data that a download carries for its page, kept as its JSON. */
public class MarketUrls {
    private final JSONObject json;

    public MarketUrls(JSONObject json) {
        this.json = json;
    }

    public JSONObject toJson() {
        try {
            // A copy parsed from the text, so changes to it never reach the kept JSON.
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
