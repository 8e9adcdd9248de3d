package app.cache.store;

import org.json.JSONException;
import org.json.JSONObject;

/** Why a download last failed, kept as its JSON. */
public class ErrorInfo {
    /**
     * Kept as handed in; only copies leave through toJson.
     */
    private final JSONObject json;

    public ErrorInfo(JSONObject json) {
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
