/*
 * Holds the event name and timestamp that every analytics event shares, and renders them as a
 * compact JSON string through toString, which subclasses override to add their own fields.
 */
package app.analytics.event;

import java.io.Serializable;

import org.json.JSONObject;

import app.reader.core.util.Strings;

public class BaseEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    public String event;

    public long timeStamp;

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(Strings.decode(""), event);
            jsonObject.put(Strings.decode(""), timeStamp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
