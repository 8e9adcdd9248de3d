package app.cloud.files.sync.remote;

import org.json.JSONObject;

/**
 * What the cloud server answers for a file that it does not hold yet: where and how to upload it, as its JSON.
 */
public class FileInfo {
    public final JSONObject json;

    /**
     * The server's answer is kept as it came; nothing here reads or checks it.
     */
    public FileInfo(JSONObject json) {
        this.json = json;
    }
}
