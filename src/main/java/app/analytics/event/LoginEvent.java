/*
 * Adds a login type to the base event and renders the event, login type and timestamp as JSON,
 * printing any failure during the puts instead of throwing it.
 */
package app.analytics.event;

import org.json.JSONObject;

import app.reader.core.util.Strings;

public class LoginEvent extends BaseEvent {

    private static final long serialVersionUID = 1L;

    public String loginType;

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(Strings.decode(""), event);
            jsonObject.put(Strings.decode(""), loginType);
            jsonObject.put(Strings.decode(""), timeStamp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
