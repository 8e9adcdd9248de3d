/*
 * Parses one JSON object into two views: a TimedUser that backs getUserInfo and getTimestamp, and
 * a UserProfile that holds the nickname, signature and location.
 */
package app.model.message.impl;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.book.UserProfile;
import app.reader.core.model.login.UserInfo;
import app.model.message.TimedUser;

import static app.reader.core.util.Strings.text;

public class UserMessage extends FeatureHost.Message2 {
	public TimedUser user;
	public UserProfile profile;

	/**
	 * Every value uses a strict getter, so one missing key throws JSONException and no message is
	 * built.
	 */
	public static UserMessage fromJson(JSONObject json) throws JSONException {
		UserMessage r = new UserMessage();

		TimedUser user = new TimedUser();
		user.user.mUserId = json.getString(text(""));
		user.user.mNickName = json.getString(text(""));
		user.timestamp = json.getLong(text(""));
		r.user = user;

		UserProfile profile = new UserProfile();
		// The profile gets its own user id read from JSON; it does not share the TimedUser's user
		// object.
		profile.user.mUserId = json.getString(text(""));
		profile.nickName = json.getString(text(""));
		profile.signature = json.getString(text(""));
		profile.location = json.getString(text(""));
		r.profile = profile;
		return r;
	}

	@Override
	public UserInfo getUserInfo() {
		return user.user;
	}
	@Override
	public String getText() {
		return "";
	}
	@Override
	public long getTimestamp() {
		return user.timestamp;
	}
	@Override
	public void fillJson(JSONObject json) {
	}
}
