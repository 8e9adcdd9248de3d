package app.sync.records;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * What the auto log records of a view or an event: its name, its text, its type and its data.
 */
public class ItemRecord implements Syncable {
    public String name;
    public String alias;
    public String type;
    private final JSONObject data = new JSONObject();
    private String extra;

    @Override
    public void mergeData(String json) {
        // Null or empty text changes nothing.
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            // Merged values overwrite names already in the data. Text that is not a JSON object is
            // ignored, and a failure partway keeps the names merged so far.
            JSONObject more = new JSONObject(json);
            for (java.util.Iterator<String> keys = more.keys(); keys.hasNext(); ) {
                String key = keys.next();
                data.put(key, more.get(key));
            }
        } catch (Throwable e) {
        }
    }

    /** True when the record says nothing: no name, text, type or data. */
    public boolean isBlank() {
        return TextUtils.isEmpty(name) && TextUtils.isEmpty(alias) && TextUtils.isEmpty(type) && data.length() == 0;
    }

    @Override
    public boolean hasExtra() {
        return !TextUtils.isEmpty(extra);
    }

    @Override
    public void setExtra(String extra) {
        this.extra = extra;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // putOpt leaves out null fields, but "data" is always present, as {} when empty.
            json.putOpt("name", name);
            json.putOpt("alias", alias);
            json.putOpt("type", type);
            json.put("data", data);
            json.putOpt("extra", extra);
        } catch (Throwable e) {
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
