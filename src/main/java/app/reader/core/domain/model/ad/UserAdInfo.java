/*
 * Pairs a UserInfo with its AdInfo and serializes both into one JSON object, with the ad info
 * nested as its own object.
 */
package app.reader.core.domain.model.ad;

import org.json.JSONException;
import org.json.JSONObject;

import app.reader.core.util.Strings;
import app.reader.core.model.login.UserInfo;

public class UserAdInfo {
    public UserInfo user;
    public AdInfo adInfo;

    /**
     * Both user and adInfo must be set before calling, since their fields are read directly; a
     * JSONException leaves the object partly filled.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(Strings.decode(""), user.mUserId);
            json.put(Strings.decode(""), user.mNickName);
            json.put(Strings.decode(""), user.mIconUrl);
            json.put(Strings.decode(""), user.mIsVip);
            json.put(Strings.decode(""), adInfo.toJson());
        } catch (JSONException e) {
            // Ignored.
        }
        return json;
    }
}
