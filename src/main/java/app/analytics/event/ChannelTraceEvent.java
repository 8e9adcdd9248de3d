/*
 * Holds a trace id, a book UUID and a channel code on top of the base event, and serializes them
 * with the event name and timestamp as JSON.
 */
package app.analytics.event;

import org.json.JSONObject;

import app.reader.core.util.Strings;

public class ChannelTraceEvent extends BaseEvent {

    private static final long serialVersionUID = 1L;

    //跟踪ID
    public String traceId;
    //书籍Uuid
    public String bookUuid;
    //渠道 channelCode
    public String channelCode;

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(Strings.decode(""), event);
            jsonObject.put(Strings.decode(""), bookUuid);
            jsonObject.put(Strings.decode(""), traceId);
            // A null channelCode drops that key from the output, because org.json's put removes a
            // key whose value is null.
            jsonObject.put(Strings.decode(""), channelCode);
            jsonObject.put(Strings.decode(""), timeStamp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
