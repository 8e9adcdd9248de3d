package app.cache.store;

import org.json.JSONException;
import org.json.JSONObject;

/** The byte range that a download has fetched, kept as its JSON. */
public class PageContent {
    private final JSONObject json;

    public PageContent(JSONObject json) {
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
