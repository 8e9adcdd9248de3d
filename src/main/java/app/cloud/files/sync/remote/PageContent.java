package app.cloud.files.sync.remote;

import org.json.JSONObject;

/**
 * A file's content description (its size and digests), sent to the cloud server as a JSON value.
 */
public class PageContent {
    private final JSONObject value;

    /**
     * The JSON is kept as given and sent on as given.
     */
    public PageContent(JSONObject value) {
        this.value = value;
    }

    public JSONObject getValue() {
        return value;
    }
}
