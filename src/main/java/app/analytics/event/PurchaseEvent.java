/*
 * Turns a purchase event into JSON text with the event name, the tracking tag, the result,
 * resultFromNorlatix, the book type, the book id and the timestamp.
 */
package app.analytics.event;

import org.json.JSONObject;

import app.reader.core.util.Strings;

/**
 * 購買事件類
 */
public class PurchaseEvent extends BaseEvent {

    private static final long serialVersionUID = 1L;

    // 用來標識購買事件追蹤
    public String track;
    public String result;
    public String bookId;
    public String bookType;
    public String resultFromNorlatix;

    /*
     * 返回購買事件JSONObject的String形式
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            // put drops a null value, so the uploaded object has keys only for the string fields
            // that were set. A failed put is logged and the fields already added are kept.
            json.put(Strings.decode(""), event);
            json.put(Strings.decode(""), track);
            json.put(Strings.decode(""), result);
            json.put(Strings.decode(""), resultFromNorlatix);
            json.put(Strings.decode(""), bookType);
            json.put(Strings.decode(""), bookId);
            json.put(Strings.decode(""), timeStamp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
