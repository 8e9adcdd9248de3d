/*
 * Describes a search by its type, keyword, result count, a field number and a clicked result, and
 * toString writes them with the event name and timestamp into one JSON object.
 */
package app.analytics.event;

import org.json.JSONObject;

import app.reader.core.util.Strings;

public class SearchEvent extends BaseEvent {
    private static final long serialVersionUID = 1L;

    public String searchType;

    public String keyword;

    public int resultCount;

    public int field;

    public int clickResult;

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(Strings.decode(""), event);
            jsonObject.put(Strings.decode(""), searchType);
            jsonObject.put(Strings.decode(""), keyword);
            // The three int fields are primitives, so they appear as 0 when never set. A null
            // searchType or keyword is dropped from the output instead.
            jsonObject.put(Strings.decode(""), resultCount);
            jsonObject.put(Strings.decode(""), field);
            jsonObject.put(Strings.decode(""), clickResult);
            jsonObject.put(Strings.decode(""), timeStamp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
