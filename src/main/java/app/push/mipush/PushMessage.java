package app.push.mipush;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

import app.api.book.PushPayload;

/**
 * A push message of the app's own as the app keeps it: the server's message (its cloud id and
 * content), the push service's id for it, when it came, whether it came straight to the device
 * (not on a topic) and whether its arrival has been reported. The content names its title
 * ("title"), text ("content"), kind ("type": "url" for a link), action ("action": the link or the
 * action's parameter) and until when it holds ("end_time", ms; 0 for always).
 */
public class PushMessage {
    private final String miServerMsgId;
    private final boolean isDirect;
    private final PushPayload payload;
    private final Date receivedDate;
    private boolean reportedMiServer;

    public PushMessage(String id, boolean isDirect, PushPayload payload) {
        // Stamps the message as received now and not yet reported; only fromJson restores other
        // values.
        this(id, isDirect, payload, new Date(), false);
    }

    private PushMessage(String id, boolean isDirect, PushPayload payload, Date receivedDate, boolean reported) {
        this.miServerMsgId = id;
        this.isDirect = isDirect;
        this.payload = payload;
        this.receivedDate = receivedDate;
        this.reportedMiServer = reported;
    }

    public String getCloudId() {
        // The cloud id is the server's id inside the payload, apart from the push service's id
        // kept in miServerMsgId.
        return payload.mMessageId;
    }

    public String getMiServerMsgId() {
        return miServerMsgId;
    }

    public boolean getIsDirect() {
        return isDirect;
    }

    public Date getReceivedDate() {
        return receivedDate;
    }

    public boolean getIsReportMiServer() {
        return reportedMiServer;
    }

    public void markReportMiServer() {
        reportedMiServer = true;
    }

    /** What a tap on the message does: open its link, or hand the message to the app's navigation. */
    public enum MessageType {
        URL, ACTION
    }

    public String getMessageTitle() {
        return payload.mContent.optString("title");
    }

    public String getMessageContent() {
        return payload.mContent.optString("content");
    }

    /** Until when the message holds (ms); 0 for always. */
    public long getEndTime() {
        // optLong gives 0 when "end_time" is missing or not a number, which reads as "always".
        return payload.mContent.optLong("end_time");
    }

    public MessageType getMessageType() {
        // Any other "type", a missing one included, counts as ACTION.
        return "url".equals(payload.mContent.optString("type")) ? MessageType.URL : MessageType.ACTION;
    }

    /** The action's parameter: the link of a URL message, else what the action takes. */
    public String getActionParamString() {
        return payload.mContent.optString("action");
    }

    public String getActionUrl() {
        // Empty, not null, for an ACTION message.
        return getMessageType() == MessageType.URL ? getActionParamString() : "";
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("push_id", miServerMsgId);
        json.put("direct", isDirect);
        // Kept in milliseconds; fromJson reads a missing value as time 0.
        json.put("received", receivedDate.getTime());
        json.put("reported", reportedMiServer);
        json.put("payload", payload.mContent);
        return json;
    }

    /** The message kept as {@link #toJson}; null for JSON that holds none. */
    static PushMessage fromJson(JSONObject json) {
        // When PushPayload.fromJson gives null, the whole record is dropped.
        PushPayload payload = PushPayload.fromJson(json.optJSONObject("payload"));
        if (payload == null) {
            return null;
        }
        // A missing "push_id" gives null, and a missing "direct" or "reported" gives false.
        return new PushMessage(json.optString("push_id", null), json.optBoolean("direct"), payload,
                new Date(json.optLong("received")), json.optBoolean("reported"));
    }
}
