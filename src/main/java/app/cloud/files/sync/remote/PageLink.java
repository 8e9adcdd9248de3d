package app.cloud.files.sync.remote;

import org.json.JSONObject;

/**
 * The cloud space's own information (its quota and use), kept as the JSON it came in.
 */
public class PageLink {
    public final JSONObject json;

    /**
     * The space's JSON is kept whole; its fields are read elsewhere.
     */
    public PageLink(JSONObject json) {
        this.json = json;
    }
}
