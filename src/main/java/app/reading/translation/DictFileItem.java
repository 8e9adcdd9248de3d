/*
 * Download task record for a dictionary file that adds a file name to the base task's JSON form.
 * fromJson builds an item only when the stored type is the dictionary type and returns null
 * otherwise. writeTo adds the file name after the base fields, and the JSON constructor reads it
 * back. getName reports the file name.
 */
package app.reading.translation;

import org.json.JSONObject;

import app.download.task2.BaseTask;
import app.download.task2.DictType;
import app.reader.core.util.Strings;

public class DictFileItem extends BaseTask {

    private static final boolean assertionsOff;
    public String fileName;

    public DictFileItem() {
    }

    public DictFileItem(JSONObject json) {
        super(json);
        fileName = json.optString(Strings.decode(""));
    }

    // Returns null when the stored task is not a dictionary task or cannot be read.
    public static DictFileItem fromJson(JSONObject json) {
        // A null json fails here only with assertions on; otherwise getString throws and the catch
        // returns null.
        if (!assertionsOff && json == null) {
            throw new AssertionError();
        }
        try {
            DictType type = DictType.valueOf(json.getString(Strings.decode("")));
            if (type != DictType.DICT) {
                return null;
            }
            return new DictFileItem(json);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public DictType getType() {
        return DictType.DICT;
    }

    @Override
    public String getName() {
        return fileName;
    }

    @Override
    protected void writeTo(JSONObject json) {
        super.writeTo(json);
        // A failure to store the file name is printed and swallowed, leaving the base fields
        // written.
        try {
            json.put(Strings.decode(""), fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static {
        assertionsOff = !TranslationSettingsFragment.class.desiredAssertionStatus();
    }
}
