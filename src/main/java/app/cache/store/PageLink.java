package app.cache.store;

import org.json.JSONException;
import org.json.JSONObject;

/** The summary link that a folder's store keeps beside its files, kept as the JSON it came in. */
public class PageLink {
    private final JSONObject json;

    public PageLink() {
        // An empty link, which toJson gives back as {}.
        this(new JSONObject());
    }

    public PageLink(JSONObject json) {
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
