package app.api.book;

import org.json.JSONObject;

/**
 * What a push message of the app's own carries, as the app's server writes it in the message's
 * JSON content: the message's id on the server ("id") and the content itself.
 */
public class PushPayload {
    public final String mMessageId;
    public final JSONObject mContent;

    private PushPayload(String messageId, JSONObject content) {
        mMessageId = messageId;
        mContent = content;
    }

    /** The payload of the content; null when it names no message. */
    public static PushPayload fromJson(JSONObject json) {
        // A null json, or a missing or empty "id", gives an empty id, so fromJson returns null.
        String id = json == null ? "" : json.optString("id", "");
        return id.isEmpty() ? null : new PushPayload(id, json);
    }
}
