/*
 * Carries a load result's code, level, message and timestamp, built from values, parsed from a
 * JSON string or shared as the EMPTY instance, and written back with toJson. The level drives both
 * checks: below 1 with no message counts as empty, and 100 or more counts as complete.
 */
package app.book.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.reader.core.util.Strings;

public class LoadCallback {
    public static final LoadCallback EMPTY;
    public final int level;
    public final long timestamp;
    public final int code;
    public final String message;

    static {
        EMPTY = new LoadCallback();
    }
    private LoadCallback() {
        code = 0;
        level = 0;
        message = "";
        timestamp = 0L;
    }
    public LoadCallback(int code, int level, String message, long timestamp) {
        super();
        this.code = code;
        this.level = level;
        this.message = message;
        this.timestamp = timestamp;
    }
    public LoadCallback(String jsonString) {
        int lvl = 0;
        int code = 0;
        String msg = "";
        long date = 0;
        if(!TextUtils.isEmpty(jsonString)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                // Code comes from the first key, then from a second key, and is 1 when neither is
                // present.
                code = jsonObject.optInt(Strings.decode(""), jsonObject.optInt(Strings.decode(""), 1));
                lvl = jsonObject.optInt(Strings.decode(""), 1);
                // Message and timestamp are optional; a failure here keeps the defaults
                try {
                    msg = jsonObject.getString(Strings.decode(""));
                    date = jsonObject.optLong(Strings.decode(""), jsonObject.optLong(Strings.decode(""), 0));
                } catch(Throwable e) {

                }
            } catch(Throwable e) {
                // A parse failure resets the level to 0; code, message and timestamp keep whatever
                // was read before the failure.
                lvl = 0;
            }
        }
        this.code = code;
        this.level = lvl;
        this.message = msg;
        this.timestamp = date;
    }
    public boolean isComplete() {
        // An empty result is never complete. For example, level 100 gives true, while level 0 with
        // an empty message is empty and gives false.
        return !this.isEmpty() ? this.level >= 100 : false;
    }
    public boolean isEmpty() {
        return this.level < 1 && TextUtils.isEmpty(this.message);
    }
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(Strings.decode(""), this.code);
        json.put(Strings.decode(""), this.level);
        json.put(Strings.decode(""), this.message);
        json.put(Strings.decode(""), this.timestamp);
        return json;
    }
}
