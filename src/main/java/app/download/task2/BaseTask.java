/*
 * Common base for persisted task descriptions. It carries a title, a timestamp and a
 * ChoiceDialog.Style mode, and round-trips them through JSON. Subclasses supply a type and a name.
 * They read their own keys after calling the JSON constructor and extend writeTo after calling
 * super, so toJson yields the type, the base fields and the subclass fields.
 */
package app.download.task2;

import org.json.JSONException;
import org.json.JSONObject;

import app.reader.core.util.Strings;
import app.reader.ui.widget.ChoiceDialog;

public abstract class BaseTask {
    public String title = "";
    public long timestamp = 0L;
    public ChoiceDialog.Style mode = ChoiceDialog.Style.Default;

    public abstract DictType getType();

    public abstract String getName();

    public BaseTask() {
    }

    /**
     * Missing keys leave title empty, timestamp at 0 and mode at Default. A stored mode name that
     * is not a Style constant makes valueOf throw out of this constructor.
     */
    public BaseTask(JSONObject obj) {
        title = obj.optString(Strings.decode(""));
        timestamp = obj.optLong(Strings.decode(""), 0);
        mode = ChoiceDialog.Style.valueOf(obj.optString(Strings.decode(""), ChoiceDialog.Style.Default.name()));
        if (mode == null) {
            mode = ChoiceDialog.Style.Default;
        }
    }

    /**
     * Writes the type name first, then the base fields, and writes a null mode as Default. A
     * JSONException is printed and the remaining puts are skipped.
     */
    protected void writeTo(JSONObject obj) {
        try {
            obj.put(Strings.decode(""), getType().toString());
            obj.put(Strings.decode(""), title.toString());
            obj.put(Strings.decode(""), timestamp);
            obj.put(Strings.decode(""), (mode == null ? ChoiceDialog.Style.Default : mode).name());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        writeTo(obj);
        return obj;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
