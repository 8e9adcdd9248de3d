/*
 * Joins bookNames into one string and writes it, with the import type, event name and timestamp,
 * as JSON.
 */
package app.analytics.event;

import java.util.List;

import org.json.JSONObject;

import app.reader.core.util.Strings;

public class BookImportEvent extends BaseEvent {

    private static final long serialVersionUID = 1L;

    public List<String> bookNames;

    public String importType;

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // A null bookNames throws here, outside the try block, straight to the caller.
        for (int i = 0; i < bookNames.size(); i++) {
            sb.append(Strings.decode("") + bookNames.get(i));
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(Strings.decode(""), event);
            // substring(1) removes the first character of the joined text. With an empty list it
            // throws, the catch prints the exception, and importType and timeStamp are left out.
            jsonObject.put(Strings.decode(""), sb.toString().substring(1));
            jsonObject.put(Strings.decode(""), importType);
            jsonObject.put(Strings.decode(""), timeStamp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

}
