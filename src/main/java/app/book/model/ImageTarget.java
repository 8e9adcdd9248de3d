/*
 * Holds a timestamp, count, etag and token that go to and from JSON with keys from Strings.decode;
 * getTags hands the etag and token on as a DownloadRecordTags key and value.
 */
package app.book.model;

import org.json.JSONException;
import org.json.JSONObject;

import app.reader.core.util.Strings;

public class ImageTarget {
    public long timestamp;

    public int count;

    public String etag;

    public String token;

    public ImageTarget() {
        this.timestamp = 0L;
        this.count = 0;
        this.etag = "";
        this.token = "";
    }

    public ImageTarget(String json) {
        this.timestamp = 0L;
        this.count = 0;
        this.etag = "";
        this.token = "";
        try {
            JSONObject jsonObject = new JSONObject(json);
            // The timestamp is read from the first key, falling back to the second key and then to
            // 0.
            this.timestamp = jsonObject.optLong(Strings.decode(""), jsonObject.optLong(Strings.decode(""), 0L));
            this.count = jsonObject.optInt(Strings.decode(""), 0);
            this.etag = jsonObject.optString(Strings.decode(""), "");
            this.token = jsonObject.optString(Strings.decode(""), "");
        } catch (JSONException e) {}
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(Strings.decode(""), this.timestamp);
            jsonObject.put(Strings.decode(""), this.count);
            jsonObject.put(Strings.decode(""), this.etag);
            jsonObject.put(Strings.decode(""), this.token);
        } catch (JSONException e) {}
        return jsonObject;
    }

    public DownloadRecordTags getTags() {
        return new DownloadRecordTags(this.etag, this.token);
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
