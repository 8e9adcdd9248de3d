/*
 * Builds a contact message from JSON by filling an ApiRequestData whose payload serves as the
 * message's user. getText and getTimestamp read from that same object, and fillJson writes
 * nothing.
 */
package app.model.message.impl;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.book.ApiRequestData;
import app.reader.core.model.login.UserInfo;

import static app.reader.core.util.Strings.text;

public class ContactMessage extends FeatureHost.Message2 {
	public ApiRequestData contact;

	/**
	 * Strict getString and getLong calls throw JSONException when any key is missing, so a partial
	 * record produces no message.
	 */
	public static ContactMessage fromJson(JSONObject json) throws JSONException {
		ContactMessage m = new ContactMessage();

		ApiRequestData contact = new ApiRequestData();
		// The user id is set to a constant, not read from the JSON.
		contact.payload.mUserId = text("");
		contact.payload.mNickName = json.getString(text(""));
		contact.payload.mIconUrl = json.getString(text(""));
		contact.url = json.getString(text(""));
		contact.description = json.getString(text(""));
		contact.name = json.getString(text(""));
		contact.timestamp = json.getLong(text(""));

		m.contact = contact;
		return m;
	}

	@Override
	public UserInfo getUserInfo() {
		return contact.payload;
	}
	@Override
	public String getText() {
		return contact.name;
	}
	@Override
	public long getTimestamp() {
		return contact.timestamp;
	}
	@Override
	public void fillJson(JSONObject json) {
	}
}
