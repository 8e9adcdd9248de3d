package app.cache.store;

import org.json.JSONException;
import org.json.JSONObject;

import app.privacy.reader.common.async.work.Item;

/**
 * A task kept in a folder's store: its folder, id, title, status and priority, written to JSON and
 * read back by its subclasses' {@link #writeToJson} and {@link #readFromJson}; the download queue runs
 * it as an {@link Item} (one attempt a run).
 */
public abstract class PageEntry extends Item {
    public static final int STATUS_RUNNING = 1;

    private String folder;
    private String objectId;
    private String title;
    private int status;
    private int priority;

    protected PageEntry(String folder, String objectId, String title, int status, int priority) {
        super(0);
        this.folder = folder;
        this.objectId = objectId;
        this.title = title;
        this.status = status;
        this.priority = priority;
    }

    protected PageEntry(JSONObject json) throws JSONException {
        super(0);
        // It runs before a subclass's field initializers, which then overwrite whatever an
        // override of readFromJson stored in those fields.
        readFromJson(json);
    }

    public boolean isRunning() {
        // True if the stored status says running or if the queue is running the task now.
        return status == STATUS_RUNNING || isLoading();
    }

    /** The task's id in its folder. */
    public String id() {
        return objectId;
    }

    public String getFolder() {
        return folder;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        writeToJson(json);
        return json;
    }

    protected void readFromJson(JSONObject json) throws JSONException {
        // folder and objectId are required, and getString throws without them. title reads as ""
        // and status and priority as 0 when absent.
        folder = json.getString("folder");
        objectId = json.getString("objectId");
        title = json.optString("title");
        status = json.optInt("status");
        priority = json.optInt("priority");
    }

    protected void writeToJson(JSONObject json) {
        try {
            json.put("folder", folder);
            json.put("objectId", objectId);
            json.put("title", title);
            json.put("status", status);
            json.put("priority", priority);
        } catch (JSONException ignored) {
        }
    }
}
