package app.download.store;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A file that a store's transfer copies: the store it belongs to (a TaskManager2's folder and name),
 * where its bytes come from (an http or file url) and its length as the store knows it.
 */
public class FileEntry {
    private final String storeName;
    private final String storeOwner;
    private final String uri;
    private final long length;

    public FileEntry(String storeName, String storeOwner, String uri, long length) {
        this.storeName = storeName;
        this.storeOwner = storeOwner;
        this.uri = uri;
        this.length = length;
    }

    FileEntry(JSONObject json) throws JSONException {
        // length is optional and becomes 0 when absent; store, owner and uri must be present or a
        // JSONException is thrown.
        this(json.getString("store"), json.getString("owner"), json.getString("uri"), json.optLong("length"));
    }

    JSONObject toJson() throws JSONException {
        // Writes the same four keys that the JSON constructor reads back.
        return new JSONObject().put("store", storeName).put("owner", storeOwner).put("uri", uri).put("length", length);
    }

    public String getStoreName() {
        return storeName;
    }

    public String getStoreOwner() {
        return storeOwner;
    }

    public String getUri() {
        return uri;
    }

    public long getLength() {
        return length;
    }
}
