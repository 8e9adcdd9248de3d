package app.reader.core.cloud.store;

import org.json.JSONObject;

/** The store's recommendation of coupons to show a dot for: the version of its list. */
public class BaseDrawable {
    private final long version;

    public BaseDrawable(long version) {
        this.version = version;
    }

    public static BaseDrawable parse(JSONObject json, String versionKey) {
        // No JSON, or no value under the key, gives version 0.
        return new BaseDrawable(json == null ? 0 : json.optLong(versionKey, 0));
    }

    public long getVersion() {
        return version;
    }
}
