/*
 * Wraps a key and a value and appends each non-empty one to a string list, preceded by its own
 * decoded marker string; a null or empty field adds nothing.
 */
package app.book.model;

import android.text.TextUtils;

import java.util.List;

import app.reader.core.util.Strings;

public class DownloadRecordTags {
    public final String key;
    public final String value;

    public DownloadRecordTags(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public void addTo(List<String> result) {
        if (!TextUtils.isEmpty(key)) {
            result.add(Strings.decode(""));
            result.add(key);
        }
        if (!TextUtils.isEmpty(value)) {
            result.add(Strings.decode(""));
            result.add(value);
        }
    }
}
