/*
 * Parses an image message into an ImageInfo whose embedded user and timestamp back the getters.
 * getText is always empty.
 */
package app.model.message.impl;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.book.ImageInfo;
import app.reader.core.model.login.UserInfo;

import static app.reader.core.util.Strings.text;

public class ImageMessage extends FeatureHost.Message2 {
	public ImageInfo image;

	public static ImageMessage fromJson(JSONObject json) throws JSONException {
		ImageMessage m = new ImageMessage();

		ImageInfo image = new ImageInfo();
		// The user id, title, type, url and timestamp are required and throw if missing; the
		// nickname and icon use optString and fall back to empty strings.
		image.user.mUserId = json.getString(text(""));
		image.user.mNickName = json.optString(text(""));
		image.user.mIconUrl = json.optString(text(""));
		image.title = json.getString(text(""));
		image.type = json.getInt(text(""));
		image.url = json.getString(text(""));
		image.timestamp = json.getLong(text(""));
		m.image = image;
		return m;
	}

	@Override
	public UserInfo getUserInfo() {
		return image.user;
	}
	@Override
	public String getText() {
		return "";
	}
	@Override
	public long getTimestamp() {
		return image.timestamp;
	}
	@Override
	public void fillJson(JSONObject json) {
	}
}
