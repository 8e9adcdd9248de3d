package app.sync.records;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A record given whole (as JSON text) or as a name and its text, with an optional label.
 */
public class SyncRecord extends ItemRecord {
    private String label;

    public SyncRecord(String json) {
        // The JSON text's names go into the data, not into name, alias or type.
        mergeData(json);
    }

    public SyncRecord(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            // An empty or null label is left out of the JSON.
            if (!TextUtils.isEmpty(label)) {
                json.put("label", label);
            }
        } catch (Throwable e) {
        }
        return json;
    }
}
