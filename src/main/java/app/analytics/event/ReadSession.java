/*
 * Turns one reading session into a JSON object string through toString, for the event report.
 */
package app.analytics.event;

import org.json.JSONObject;

/**
 * One reading of a book: when it was opened and closed, which book and how it ended (exit code,
 * chapters bought automatically and what they cost).
 */
public class ReadSession extends BaseEvent {

    /**
     * The serialization version id; changing it makes sessions serialized before the change
     * unreadable.
     */
    private static final long serialVersionUID = 1L;

    public long openTime;
    public long closeTime;
    public long bookOpenTime;
    public String bookId;
    public String bookType;
    public String bookStatus;
    public int exit;
    public int autoBuyCount;
    public int autoBuyPrice;
    public String traceId;

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("event", event);
            jsonObject.put("openTime", openTime);
            jsonObject.put("closeTime", closeTime);
            jsonObject.put("bookOpenTime", bookOpenTime);
            // putOpt skips a null value, so a missing book id, type, status or trace id leaves its
            // key out rather than writing null.
            jsonObject.putOpt("bookId", bookId);
            jsonObject.putOpt("bookType", bookType);
            jsonObject.putOpt("bookStatus", bookStatus);
            jsonObject.put("exit", exit);
            jsonObject.put("autoBuyCount", autoBuyCount);
            jsonObject.put("autoBuyPrice", autoBuyPrice);
            jsonObject.putOpt("traceId", traceId);
            jsonObject.put("timeStamp", timeStamp);
        } catch (Exception e) {
            // On a JSON error the trace is printed and the keys put so far are still returned, so
            // the string can be partial.
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
