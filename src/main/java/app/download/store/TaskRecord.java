package app.download.store;

import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A transfer kept in a folder's record store (TaskManager2's second store): the file that it copies
 * and where to (a temporary path, renamed to the local path once whole), its properties, its state
 * and how far and how long it ran. A run counts the bytes and time since it started.
 */
public class TaskRecord {
    public static final int PENDING = 0;
    public static final int RUNNING = 1;
    public static final int PAUSED = 2;
    public static final int STOPPED = 3;
    public static final int FAILED = 4;
    public static final int SUCCEEDED = 5;
    public static final int CANCELLED = 6;

    private final String id;
    private final String localPath;
    private final String tempPath;
    private final FileEntry source;
    private final int priority;
    private final JSONObject properties;
    /**
     * The state starts as pending; the volatile fields are read without the lock, but every change
     * to the run counters happens under it.
     */
    private volatile int state = PENDING;
    private volatile long downloadedSize;
    private volatile long totalSize;
    private volatile long transferredBytes;
    private volatile long startTime;
    private volatile long elapsedTime;

    public TaskRecord(String id, String localPath, String tempPath, FileEntry source, int priority) {
        this.id = id;
        this.localPath = localPath;
        this.tempPath = tempPath;
        this.source = source;
        this.priority = priority;
        this.properties = new JSONObject();
        // The total starts as the source's length and stays so until a run reports a known size.
        this.totalSize = source.getLength();
    }

    public TaskRecord(JSONObject json) throws JSONException {
        id = json.getString("id");
        localPath = json.getString("local");
        tempPath = json.getString("temp");
        source = new FileEntry(json.getJSONObject("source"));
        // Priority and the byte and time counts are optional and read as 0 when absent; a missing
        // id, path, source, properties or state throws JSONException.
        priority = json.optInt("priority");
        properties = json.getJSONObject("properties");
        state = json.getInt("state");
        downloadedSize = json.optLong("downloaded");
        totalSize = json.optLong("total");
        elapsedTime = json.optLong("elapsed");
    }

    public JSONObject toJson() throws JSONException {
        // Elapsed is saved with the current run included, so a record read back starts with
        // startTime 0 and keeps all the time run so far.
        return new JSONObject().put("id", id).put("local", localPath).put("temp", tempPath)
                .put("source", source.toJson()).put("priority", priority).put("properties", properties)
                .put("state", state).put("downloaded", downloadedSize).put("total", totalSize)
                .put("elapsed", getElapsedTime());
    }

    public String getId() {
        return id;
    }

    public JSONObject getProperties() {
        return properties;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getTempPath() {
        return tempPath;
    }

    public FileEntry getSource() {
        return source;
    }

    public int getState() {
        return state;
    }

    /** Sets the state; a run ends (its time counted) when the record leaves running. */
    public synchronized void setState(int state) {
        // A startTime of 0 means no run is being timed, so the time is added once and a second
        // exit adds nothing; a run started at 1000 that leaves running at 4000 adds 3000.
        if (this.state == RUNNING && state != RUNNING && startTime != 0) {
            elapsedTime += System.currentTimeMillis() - startTime;
            startTime = 0;
        }
        this.state = state;
    }

    public boolean isPending() {
        return state == PENDING;
    }

    public boolean isRunning() {
        return state == RUNNING;
    }

    public boolean isPaused() {
        return state == PAUSED;
    }

    public boolean isStopped() {
        return state == STOPPED;
    }

    public boolean isFailed() {
        return state == FAILED;
    }

    public boolean isSucceeded() {
        return state == SUCCEEDED;
    }

    public boolean isCancelled() {
        return state == CANCELLED;
    }

    /** A run starts: its bytes and time count from now, the copy from its first byte. */
    public synchronized void startRun(long totalSize) {
        startTime = System.currentTimeMillis();
        transferredBytes = 0;
        downloadedSize = 0;
        // A negative size (unknown) keeps the total already known.
        if (totalSize >= 0) {
            this.totalSize = totalSize;
        }
    }

    public synchronized void addBytes(long count) {
        transferredBytes += count;
        downloadedSize += count;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public long getTransferredBytes() {
        return transferredBytes;
    }

    public long getStartTime() {
        return startTime;
    }

    /** The time that the record ran, the current run included. */
    public synchronized long getElapsedTime() {
        // With elapsed 5000 and a run started at 1000, at 3000 this gives 7000.
        return elapsedTime + (startTime == 0 ? 0 : System.currentTimeMillis() - startTime);
    }

    /** Bytes copied and bytes in all. */
    public Pair<Long, Long> getProgress() {
        return new Pair<>(downloadedSize, totalSize);
    }
}
