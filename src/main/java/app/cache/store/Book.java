package app.cache.store;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A file entry of a folder's store: its id (the file's absolute path), folder, name, extension and
 * version, whether the store owns the file (a local one) or only links it, and whether its last
 * change has been synced.
 */
public class Book {
    private final String id;
    private final String folder;
    private final String name;
    private final String extension;
    private final long version;
    private final boolean owned;
    private boolean synced;

    public Book(JSONObject json) throws JSONException {
        // id is required, and JSON without it throws JSONException. The other fields default to
        // "", 0 or false.
        id = json.getString("id");
        folder = json.optString("folder");
        name = json.optString("name");
        extension = json.optString("extension");
        version = json.optLong("version");
        owned = json.optBoolean("owned");
        synced = json.optBoolean("synced");
    }

    /**
     * Every field is written, so the constructor reads this back into the same entry.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("folder", folder);
            json.put("name", name);
            json.put("extension", extension);
            json.put("version", version);
            json.put("owned", owned);
            json.put("synced", synced);
        } catch (JSONException ignored) {
        }
        return json;
    }

    /** The file's size in bytes (0 while it is not there). */
    public long getSize() {
        // id is used as the file path, and the file system is read on each call.
        return new java.io.File(id).length();
    }

    /** When the file was last changed, in milliseconds (0 while it is not there). */
    public long getTimestamp() {
        return new java.io.File(id).lastModified();
    }

    public String getRevision() {
        // Version 3 gives "3".
        return Long.toString(version);
    }

    public String getId() {
        return id;
    }

    public String getFolder() {
        return folder;
    }

    public String getName() {
        return name;
    }

    public String getExtension() {
        return extension;
    }

    public long getVersion() {
        return version;
    }

    public boolean isOwned() {
        return owned;
    }

    /** True once the entry's last change has been taken in (marked synced). */
    public boolean isChanged() {
        return synced;
    }

    /**
     * Changes only this object's flag, which toJson then writes.
     */
    public void markDirty() {
        synced = false;
    }

    public void markSynced() {
        synced = true;
    }
}
