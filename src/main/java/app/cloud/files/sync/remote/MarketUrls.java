package app.cloud.files.sync.remote;

import org.json.JSONObject;

/**
 * The addresses that a file is to be fetched from, sent to the cloud server as a JSON value.
 */
public class MarketUrls {
    private final JSONObject value;

    /**
     * The JSON is kept as given and sent on as given.
     */
    public MarketUrls(JSONObject value) {
        this.value = value;
    }

    public JSONObject getValue() {
        return value;
    }
}
