/*
 * Carries only a user's id, nickname and icon. fromJson gathers these values and passes them to
 * the constructor, and fillJson writes the nickname and icon back out.
 */
package app.model.message.impl;

import org.json.JSONException;
import org.json.JSONObject;

import app.reader.core.model.login.UserInfo;

import static app.reader.core.util.Strings.text;

public class UserInfoMessage extends FeatureHost.Message2 {
	public final UserInfo userInfo = new UserInfo();

	/**
	 * Fills the message's own final UserInfo through UserInfo.copy instead of keeping a reference
	 * to the argument object.
	 */
	public UserInfoMessage(UserInfo userInfo) {
		UserInfo.copy(userInfo, this.userInfo);
	}

	public static UserInfoMessage fromJson(JSONObject json) throws JSONException {
		UserInfo user = new UserInfo();
		// The id is required and throws if absent, while the nickname and icon default to empty
		// strings.
		user.mUserId = json.getString(text(""));
		user.mNickName = json.optString(text(""));
		user.mIconUrl = json.optString(text(""));
		return new UserInfoMessage(user);
	}

	@Override
	public UserInfo getUserInfo() {
		return userInfo;
	}
	@Override
	public String getText() {
		return "";
	}
	@Override
	public long getTimestamp() {
		return 0;
	}
	@Override
	public void fillJson(JSONObject json) {
		// A JSONException is ignored, so any values written before the failure stay in the object.
		try {
			json.put(text(""), userInfo.mNickName);
			json.put(text(""), userInfo.mIconUrl);
		}
		catch (JSONException e)
		{
		}
	}
}
