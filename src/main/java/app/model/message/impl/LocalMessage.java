package app.model.message.impl;

import org.json.JSONException;
import org.json.JSONObject;

import app.reader.core.model.login.UserInfo;
import app.reader.core.util.Strings;

/**
 * A message of the app's message centre, as the device keeps it.
 */
public class LocalMessage {
    /** The item base of the message centre (the same thing as {@link FeatureHost.Message2}). */
    public abstract static class Payload extends FeatureHost.Message2 {
    }

    public String messageId = "";
    public int type;
    public String title = "";
    public String content = "";
    /** Whether the user has read it. */
    public boolean read;
    /** When the message was sent, in seconds. */
    public long timestamp;
    /** What the message is about, made by the factory for its type. */
    public FeatureHost.Message2 payload;

    public UserInfo getUserInfo() {
        // Null when the message has no payload.
        return payload == null ? null : payload.getUserInfo();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public static LocalMessage fromJson(JSONObject json, FeatureHost.Factory factory) throws JSONException {
        LocalMessage m = new LocalMessage();
        // The id and type are required, and a missing one throws. The other fields fall back to
        // defaults.
        m.messageId = json.getString(Strings.lookup(""));
        m.type = json.getInt(Strings.lookup(""));
        m.title = json.optString(Strings.lookup(""));
        m.content = json.optString(Strings.lookup(""));
        // Any nonzero value counts as read.
        m.read = json.optInt(Strings.lookup("")) != 0;
        // A missing time reads as 0, which getUnreadCount never counts, because the mark starts at
        // 0.
        m.timestamp = json.optLong(Strings.lookup(""));
        JSONObject data = json.optJSONObject(Strings.lookup(""));
        m.payload = factory.create(m.type, data == null ? new JSONObject() : data);
        return m;
    }
}
