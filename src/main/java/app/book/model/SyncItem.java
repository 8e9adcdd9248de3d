/*
 * Data record for one synced item, built from constructor values or from a JSON object and written
 * back to JSON by toJson.
 */
package app.book.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.reader.core.util.Strings;

public class SyncItem implements Cloneable {
    public int itemKey;
    public String title;
    public String note;
    public long createdAt;
    public long updatedAt;
    public int kind;
    public boolean flagged;
    public int category;
    public long size;

    /**
     * Builds an item from scratch: times, kind, category and size start at 0, and flagged starts
     * false.
     */
    public SyncItem(int itemKey, String title, String note) {
        this.itemKey = itemKey;
        this.title = title;
        this.note = note;
        this.createdAt = 0;
        this.updatedAt = 0;
        this.kind = 0;
        this.flagged = false;
        this.category = 0;
        this.size = 0;
    }

    /**
     * Used by parseList, which passes the same key for every item in a list.
     */
    public SyncItem(int itemKey, JSONObject data) {
        this.itemKey = itemKey;
        load(data);
    }

    /**
     * Reads the key from the data itself, 0 when it is absent.
     */
    public SyncItem(JSONObject data) {
        this.itemKey = data.optInt(Strings.text(""));
        load(data);
    }

    /**
     * Each field is read with an opt method, so a missing value gives a default instead of an
     * exception.
     */
    private void load(JSONObject data) {
        this.title = data.optString(Strings.text(""));
        this.note = data.optString(Strings.text(""));
        this.createdAt = data.optLong(Strings.text(""));
        this.updatedAt = data.optLong(Strings.text(""));
        this.kind = data.optInt(Strings.text(""));
        this.flagged = data.optBoolean(Strings.text(""), false);
        this.category = data.optInt(Strings.text(""), 0);
        this.size = data.optLong(Strings.text(""));
    }

    /**
     * Elements that are not JSON objects are skipped, so the result can be shorter than the array.
     */
    public static ArrayList<SyncItem> parseList(int itemKey, JSONArray items) {
        ArrayList<SyncItem> result = new ArrayList<>(items.length());
        for (int i = 0; i < items.length(); ++i) {
            try {
                result.add(new SyncItem(itemKey, items.getJSONObject(i)));
            } catch (JSONException e) {
                continue;
            }
        }
        return result;
    }

    public SyncItem copy() {
        // shallow copy, null if cloning is not supported
        try {
            // Object.clone cannot throw here because the class implements Cloneable.
            return (SyncItem) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * A JSONException is swallowed, so the returned object may lack the fields after the failing
     * put.
     */
    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        try {
            data.put(Strings.text(""), itemKey);
            data.put(Strings.text(""), title);
            data.put(Strings.text(""), note);
            data.put(Strings.text(""), createdAt);
            data.put(Strings.text(""), updatedAt);
            data.put(Strings.text(""), kind);
            data.put(Strings.text(""), flagged);
            data.put(Strings.text(""), category);
            data.put(Strings.text(""), size);
        } catch (JSONException e) {
        }
        return data;
    }

    public boolean isKindOne() {
        return kind == 1;
    }

    /**
     * copy calls Object.clone directly, not this override, so the two methods do not recurse into
     * each other.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // simple clone
        return copy();
    }
}
