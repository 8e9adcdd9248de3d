/*
 * Turns an operation result into JSON text with the event name, an integer result code and the
 * timestamp. A failed put is logged and the partial object is returned.
 */
package app.analytics.event;

import org.json.JSONObject;

import app.reader.core.util.Strings;

/**
 * 操作事件物件
 */
public class OperationResultEvent extends BaseEvent {
    private static final long serialVersionUID = 1L;
    public int result;

    // 將該事件物件的內容轉換為JSON字串
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put(Strings.decode(""), event);
            json.put(Strings.decode(""), result);
            json.put(Strings.decode(""), timeStamp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
