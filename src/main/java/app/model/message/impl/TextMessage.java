/*
 * Wraps a single text value parsed from JSON. Its interface getters return only defaults.
 */
package app.model.message.impl;

import org.json.JSONException;
import org.json.JSONObject;

import app.reader.core.model.login.UserInfo;

import static app.reader.core.util.Strings.text;

public class TextMessage extends FeatureHost.Message2 {
	public String text;

	public static TextMessage fromJson(JSONObject json) throws JSONException {
		TextMessage item = new TextMessage();
		// optString makes the key optional, so a missing value leaves an empty string instead of
		// throwing.
		item.text = json.optString(text(""));
		return item;
	}

	/**
	 * Hands back a new, empty UserInfo on every call.
	 */
	@Override
	public UserInfo getUserInfo() {
		return new UserInfo();
	}
	/**
	 * The parsed value can be read only through the public text field, not through this method.
	 */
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
	}
}
