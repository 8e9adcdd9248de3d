/*
 * Holds a guest quota parsed from JSON, with a count that defaults to 0 and an enabled flag that
 * defaults to false; isActive needs both enabled and a positive count.
 */
package app.cloud.books;

import org.json.JSONObject;

import app.reader.core.util.Strings;

public class PrivilegeQuota {
    private final int count;
    private final boolean enabled;

    public PrivilegeQuota(JSONObject jSONObject) {
        this.count = jSONObject.optInt(Strings.decode(""), 0);
        this.enabled = jSONObject.optBoolean(Strings.decode(""), false);
    }

    public boolean isActive() {
        if (!this.enabled || this.count <= 0) {
            return false;
        }
        return true;
    }

    public int getCount() {
        return this.count;
    }
}
