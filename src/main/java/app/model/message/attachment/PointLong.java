/*
 * Holds four engagement counters that start at zero. One constructor fills them from JSON, where a
 * missing key reads as 0, and toJson writes them back into a new object.
 */
package app.model.message.attachment;

import org.json.JSONException;
import org.json.JSONObject;

import static app.reader.core.util.Strings.text;

public class PointLong {
    public int likes = 0;
    public int comments = 0;
    public int shares = 0;
    public int views = 0;

    public PointLong() {}

    public PointLong(JSONObject json) {
        likes = json.optInt(text(""));
        comments = json.optInt(text(""));
        shares = json.optInt(text(""));
        views = json.optInt(text(""));
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // A JSONException from put is ignored, so the method still returns an object even if not
        // every counter was written.
        try {
            json.put(text(""), likes);
            json.put(text(""), comments);
            json.put(text(""), shares);
            json.put(text(""), views);
        } catch(JSONException e) {
        }
        return json;
    }
}
