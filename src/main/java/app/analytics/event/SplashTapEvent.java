/*
 * Adds a splash tap label and an int id to the base event, and writes the event, label, id and
 * timestamp as one JSON object.
 */
package app.analytics.event;

import org.json.JSONObject;

import app.reader.core.util.Strings;

public class SplashTapEvent extends BaseEvent {

    private static final long serialVersionUID = 1L;

    public String splashTap;
    public int id;

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(Strings.decode(""), event);
            jsonObject.put(Strings.decode(""), splashTap);
            // id defaults to 0 when unset and is written as a number.
            jsonObject.put(Strings.decode(""), id);
            jsonObject.put(Strings.decode(""), timeStamp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
