/*
 * Holds one entry of the DownloadStore, which reads and writes its package-visible fields directly
 * and saves the entry through toJson. fromJson and toJson use the same keys, so an entry survives
 * the store's list file. The task is not written; the store rebuilds it from the record that
 * matches the entry's file.
 */
package app.download.task2;

import android.net.Uri;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import app.download.task.DownloadItem;

/** A download of the {@link DownloadStore}: what it is, where it comes from and goes, and how far it got. */
public class DownloadEntry implements DownloadItem {
    final String id;
    final String kind;
    final String name;
    final String url;
    final JSONObject data;
    final File file;
    final long created;
    /**
     * A new entry is STOPPED with an unfinished result until the store starts it. The mutable
     * fields are volatile, so each read sees the latest write.
     */
    volatile TaskStatus status = TaskStatus.STOPPED;
    volatile TaskResult result = TaskResult.UNFINISHED;
    volatile long position = 0;
    volatile long length = -1;
    /** The entry's fetch (none before its first start). */
    volatile DownloadTask task;

    DownloadEntry(String id, String kind, String name, String url, JSONObject data, File file, long created) {
        this.id = id;
        this.kind = kind;
        this.name = name;
        this.url = url;
        this.data = data;
        this.file = file;
        this.created = created;
    }

    /**
     * Every key is required: a missing key throws JSONException, and an unknown status or result
     * name throws IllegalArgumentException. The store then loads no further entries.
     */
    static DownloadEntry fromJson(JSONObject obj) throws JSONException {
        DownloadEntry entry = new DownloadEntry(obj.getString("id"), obj.getString("kind"),
                obj.getString("name"), obj.getString("url"), obj.getJSONObject("data"),
                new File(obj.getString("file")), obj.getLong("created"));
        entry.status = TaskStatus.valueOf(obj.getString("status"));
        entry.result = TaskResult.valueOf(obj.getString("result"));
        entry.position = obj.getLong("position");
        entry.length = obj.getLong("length");
        return entry;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("id", id).put("kind", kind).put("name", name).put("url", url)
                .put("data", data).put("file", file.getPath()).put("created", created)
                .put("status", status.name()).put("result", result.name())
                .put("position", position).put("length", length);
    }

    public String getName() {
        return name;
    }

    @Override
    public String getTitle() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public JSONObject getData() {
        return data;
    }

    public File getFile() {
        return file;
    }

    /**
     * The file's URI, which DownloadTask2.fromEntry uses as the task's key.
     */
    public String getUri() {
        return Uri.fromFile(file).toString();
    }

    @Override
    public TaskStatus getStatus() {
        return status;
    }

    @Override
    public TaskResult getResult() {
        return result;
    }

    @Override
    public String getSourceKey() {
        return kind;
    }

    @Override
    public long getPriority() {
        // Ranks by creation time in milliseconds, so an older entry has the smaller value.
        return created;
    }

    @Override
    public long getDownloadedSize() {
        return position;
    }

    @Override
    public long getTotalSize() {
        return length;
    }
}
