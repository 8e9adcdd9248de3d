package app.cloud.files.sync.remote;

import org.json.JSONObject;

/**
 * An item of a user's cloud space as the server gives it, kept as its JSON.
 */
public class PageAnnotation {
    public final JSONObject json;

    /**
     * The server's JSON is kept whole; its fields are read elsewhere.
     */
    public PageAnnotation(JSONObject json) {
        this.json = json;
    }
}
