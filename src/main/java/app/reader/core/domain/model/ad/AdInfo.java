/*
 * Plain ad settings for one user: VIP flag, status, display text, slot, size, duration, scale and
 * link. The three constructors fill it with defaults, from a server JSON object, or from a
 * UserInfo. toJson writes most fields back out, and copyFrom overwrites every field from another
 * instance.
 */
package app.reader.core.domain.model.ad;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.reader.core.util.Strings;
import app.reader.core.model.login.UserInfo;

public class AdInfo {
    public String userId;
    public boolean isVip;
    /**
     * status has no JSON source; it stays 0 unless copyFrom or outside code sets it, and toJson
     * does not write it.
     */
    public int status;
    public String text;
    public int slot;
    public int width;
    public int height;
    public int duration;
    public float scale;
    public String link;

    public AdInfo(String userId) {
        this.userId = userId;
        this.isVip = false;
        this.status = 0;
        this.text = "";
        this.slot = 0;
        this.width = 0;
        this.height = 0;
        this.duration = 0;
        this.scale = 0.0f;
        this.link = "";
    }

    public AdInfo(String userId, JSONObject json) {
        this.userId = userId;
        // The VIP flag is true only when the integer field equals 1; a missing field or any other
        // value, such as 2, gives false.
        this.isVip = json.optInt(Strings.decode(""), 0) == 1;
        this.text = json.optString(Strings.decode(""));
        // When the first text key is absent or empty, a second key is tried; if both are missing,
        // text is the empty string optString returns.
        if (TextUtils.isEmpty(this.text)) {
            this.text = json.optString(Strings.decode(""));
        }
        this.slot = json.optInt(Strings.decode(""), 0);
        this.width = json.optInt(Strings.decode(""), 0);
        this.height = json.optInt(Strings.decode(""), 0);
        this.duration = json.optInt(Strings.decode(""), 0);
        // Missing numeric fields default to 0; scale is read as a double and narrowed to float.
        this.scale = (float) json.optDouble(Strings.decode(""), 0);
        this.link = json.optString(Strings.decode(""));
    }

    /**
     * Only the id and VIP flag come from the user; every other field gets the same defaults as the
     * id-only constructor.
     */
    public AdInfo(UserInfo user) {
        this.userId = user.mUserId;
        this.isVip = user.mIsVip;
        this.status = 0;
        this.text = "";
        this.slot = 0;
        this.width = 0;
        this.height = 0;
        this.duration = 0;
        this.scale = 0.0f;
        this.link = "";
    }

    /**
     * Writes eight fields and leaves out userId and status. The VIP flag is written as 1 or 0, not
     * as a boolean. If a put throws, the fields added before it are still returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(Strings.decode(""), this.isVip ? 1 : 0);
            json.put(Strings.decode(""), this.slot);
            json.put(Strings.decode(""), this.width);
            json.put(Strings.decode(""), this.height);
            json.put(Strings.decode(""), this.duration);
            json.put(Strings.decode(""), this.scale);
            json.put(Strings.decode(""), this.text);
            json.put(Strings.decode(""), this.link);
        } catch (JSONException e) {
            // Ignored.
        }
        return json;
    }

    /**
     * Copies all ten fields by assignment, so the String references are shared with value.
     */
    public void copyFrom(AdInfo value) {
        userId = value.userId;
        isVip = value.isVip;
        status = value.status;
        text = value.text;
        slot = value.slot;
        width = value.width;
        height = value.height;
        duration = value.duration;
        scale = value.scale;
        link = value.link;
    }
}
