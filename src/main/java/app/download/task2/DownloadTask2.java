package app.download.task2;

import org.json.JSONObject;

import app.download.task.DownloadFile;
import app.download.task.DownloadItem;
import app.reader.core.util.Strings;
import app.reading.translation.DictFileItem;

/**
 * An entry of the download centre: the stored download ({@link #item}, a record of the download
 * database or an entry of the {@link DownloadStore}) and what it brings (its pending item). Its
 * state reads the download's status with the centre's own result; a task the user dropped or saw
 * in a notification is hidden from the notifications.
 */
public class DownloadTask2 {
    public enum ResultCode {
        NONE, OK, DOWNLOAD_FAILED, DECODE_ERROR, URI_EXPIRED
    }

    public final DownloadItem item;
    private final BaseTask pendingItem;
    private final String key;
    /**
     * NONE means the centre has set no result yet.
     */
    private ResultCode resultCode = ResultCode.NONE;
    private boolean hidden = false;
    private boolean removed = false;

    public DownloadTask2(DownloadItem item, BaseTask pendingItem, String key) {
        this.item = item;
        this.pendingItem = pendingItem;
        this.key = key;
    }

    /** The task of a record, or null when the record carries no item that the centre knows. */
    public static DownloadTask2 fromFile(DownloadFile file) {
        BaseTask pending = parse(file.getData());
        // The key is the file's uri, the same form a store entry uses.
        return pending == null ? null : new DownloadTask2(file, pending, file.getUri());
    }

    /** The task of a store entry, or null when the entry carries no item that the centre knows. */
    public static DownloadTask2 fromEntry(DownloadEntry entry) {
        BaseTask pending = parse(entry.getData().toString());
        return pending == null ? null : new DownloadTask2(entry, pending, entry.getUri());
    }

    /**
     * The parsers are tried in order and the first non-null result wins; bad JSON, a missing
     * object or any other exception gives null.
     */
    static BaseTask parse(String data) {
        try {
            JSONObject obj = new JSONObject(data).getJSONObject(Strings.decode(""));
            BaseTask task = TtsPackTask.fromJson(obj);
            if (task == null) {
                task = PluginTask.fromJson(obj);
            }
            if (task == null) {
                task = BookTask.fromJson(obj);
            }
            if (task == null) {
                task = DictFileItem.fromJson(obj);
            }
            return task;
        } catch (Exception e) {
            return null;
        }
    }

    public BaseTask getPendingItem() {
        return pendingItem;
    }

    public String getKey() {
        return key;
    }

    public synchronized ResultCode getResultCode() {
        return resultCode;
    }

    public synchronized void setResult(ResultCode resultCode) {
        this.resultCode = resultCode;
        // Clearing the result to NONE shows the task in the notifications again.
        if (resultCode == ResultCode.NONE) {
            hidden = false;
        }
    }

    public boolean isPending() {
        return item.getStatus() == DownloadItem.TaskStatus.PENDING;
    }

    public boolean isRunning() {
        return item.getStatus() == DownloadItem.TaskStatus.RUNNING;
    }

    public boolean isSucceeded() {
        return getResultCode() == ResultCode.OK;
    }

    /**
     * Finished means succeeded; a failed task is not finished.
     */
    public boolean isFinished() {
        return isSucceeded();
    }

    public boolean isFailed() {
        ResultCode code = getResultCode();
        // Any code other than NONE and OK counts as failed.
        return code != ResultCode.NONE && code != ResultCode.OK;
    }

    /** Held back for a network that it may use. */
    public boolean isQueued() {
        return getResultCode() == ResultCode.NONE && item.getStatus() == DownloadItem.TaskStatus.PAUSED;
    }

    /** Under way (waiting for a worker or running), and so to be held back where the network forbids it. */
    public boolean isDeferred() {
        return getResultCode() == ResultCode.NONE && (isPending() || isRunning());
    }

    public synchronized boolean isHidden() {
        return hidden;
    }

    public synchronized boolean isRemoved() {
        return removed;
    }

    /** The user dropped the task: it leaves the lists and waits to be cleared. */
    public synchronized void pause() {
        // Sets both removed and hidden; nothing in this class clears removed.
        removed = true;
        hidden = true;
    }

    /** The user saw the task in its notification: it leaves the notifications. */
    public synchronized void retry() {
        // Only hides the task; setResult(NONE) shows it again.
        hidden = true;
    }

    public long getDownloadedSize() {
        return item.getDownloadedSize();
    }

    /** Per cent done. */
    public float getProgress() {
        // A succeeded task shows 100 whatever its sizes; an unknown or zero total gives 0, and 300
        // of 1200 gives 25.0.
        if (isSucceeded()) {
            return 100.f;
        }
        long total = item.getTotalSize();
        return total <= 0 ? 0.f : 100.f * item.getDownloadedSize() / total;
    }
}
