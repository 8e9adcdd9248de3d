/*
 * Carries a book's id, type, result and track alongside the base event, and toString serializes
 * all six values as JSON.
 */
package app.analytics.event;

import org.json.JSONObject;

import app.reader.core.util.Strings;

public class BookResultEvent extends BaseEvent {

    private static final long serialVersionUID = 1L;

    public String bookId;

    public String bookType;

    public String result;

    public String track;

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(Strings.decode(""), event);
            // Any of the four string fields may be null. org.json's put removes the key when the
            // value is null, so unset fields simply do not appear in the output.
            jsonObject.put(Strings.decode(""), bookId);
            jsonObject.put(Strings.decode(""), bookType);
            jsonObject.put(Strings.decode(""), result);
            jsonObject.put(Strings.decode(""), track);
            jsonObject.put(Strings.decode(""), timeStamp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
