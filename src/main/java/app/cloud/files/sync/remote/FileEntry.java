package app.cloud.files.sync.remote;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A file or folder in a user's cloud space: whose it is, the space, the path of the folder that
 * holds it and what the server said of it.
 */
public class FileEntry {
    public final String userId;
    public final String cloudId;
    public final String parentPath;
    public final JSONObject json;

    public FileEntry(String userId, String cloudId, String parentPath, JSONObject json) {
        this.userId = userId;
        this.cloudId = cloudId;
        this.parentPath = parentPath;
        this.json = json;
    }

    /** The entries of a folder's listing; none for no listing. */
    public static ArrayList<FileEntry> fromJsonArray(String userId, String cloudId, String parentPath, JSONArray array) {
        ArrayList<FileEntry> entries = new ArrayList<>();
        // A null array gives an empty list rather than an error.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            // Elements that are not JSON objects are skipped, so the list can be shorter than the
            // array.
            if (json != null) {
                // Every entry shares the user, space and folder path given here.
                entries.add(new FileEntry(userId, cloudId, parentPath, json));
            }
        }
        return entries;
    }
}
