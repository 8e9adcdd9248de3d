/*
 * Holds the state of one download as a PageEntry: its source url, request user agent, target file
 * name, byte counts, resume data such as the range and etag, the last error, and linked MarketUrls
 * and Book objects. Callers report progress through setDownloadInfo, setDownloadedBytes and
 * recordProgress, and getSpeed turns the bytes counted since startTimer or resetTimer into a rate.
 * readFromJson and writeToJson copy every field except the timer pair to and from a JSONObject, so
 * a reloaded task reports zero speed until a timer is started.
 */
package app.cache.store;

import android.text.TextUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import app.reader.core.util.Strings;

public class DownloadTask extends PageEntry {
    private String url;
    private String userAgent;
    private String fileName;
    private String tag;
    private PageContent range;
    private long totalBytes;
    private long downloadedBytes;
    private String etag;
    private ErrorInfo errorInfo;
    private long lastUpdateTime;
    private MarketUrls extra;
    private Book file;
    /**
     * Start of the current speed window in epoch milliseconds; zero until startTimer or resetTimer
     * runs, and getSpeed treats zero as no window.
     */
    private long startTime;
    /**
     * Bytes added by recordProgress since the window began; not persisted.
     */
    private long bytesSinceStart;

    /**
     * A new task starts with zero byte counts, no range, etag, error, extra or file, and an empty
     * tag rather than null.
     */
    public DownloadTask(String folder, String objectId, String title, String url, String userAgent, String fileName, int priority) {
        super(folder, objectId, title, 0, priority);
        this.url = url;
        this.userAgent = userAgent;
        this.fileName = fileName;
        this.tag = "";
        this.range = null;
        this.totalBytes = 0L;
        this.downloadedBytes = 0L;
        this.etag = null;
        this.errorInfo = null;
        this.lastUpdateTime = 0L;
        this.extra = null;
        this.file = null;
    }

    public DownloadTask(JSONObject json) throws JSONException {
        super(json);
    }

    public PageContent getRange() {
        return range;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public String getEtag() {
        return etag;
    }

    public ErrorInfo getErrorInfo() {
        return errorInfo;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public MarketUrls getExtra() {
        return extra;
    }

    public Book getFile() {
        return file;
    }

    public void startTimer() {
        startTime = System.currentTimeMillis();
        bytesSinceStart = 0;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getBytesSinceStart() {
        return bytesSinceStart;
    }

    /**
     * Has the same effect as startTimer: it opens a new speed window, so later rates ignore bytes
     * counted before this call.
     */
    public void resetTimer() {
        this.startTime = System.currentTimeMillis();
        this.bytesSinceStart = 0;
    }

    /**
     * Returns bytes per second averaged over the current window. It returns 0 when the task is not
     * running, no window has begun, nothing has been counted, or less than one millisecond has
     * passed. Example: 5000 bytes counted 2000 ms after startTimer gives 5000 * 1000 / 2000 =
     * 2500.
     */
    public long getSpeed() {
        if (!isRunning()) {
            return 0;
        }
        long startTime = getStartTime();
        long bytesSinceStart = getBytesSinceStart();
        if (startTime == 0 || bytesSinceStart == 0) {
            return 0;
        }
        long elapsedMillis = System.currentTimeMillis() - startTime;
        if (elapsedMillis == 0) {
            return 0;
        }
        return bytesSinceStart * 1000L / elapsedMillis;
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    /**
     * Replaces all four values together; a null range or etag clears the previous one.
     */
    public void setDownloadInfo(long totalBytes, long downloadedBytes, PageContent range, String etag) {
        this.totalBytes = totalBytes;
        this.downloadedBytes = downloadedBytes;
        this.range = range;
        this.etag = etag;
    }

    @Override
    protected void readFromJson(JSONObject json) throws JSONException {
        super.readFromJson(json);
        // optString yields an empty string, not null, for a missing key, so url, userAgent, tag
        // and etag are non-null after reading.
        url = json.optString(Strings.decode(""));
        userAgent = json.optString(Strings.decode(""));
        fileName = json.optString(Strings.decode(""));
        // A missing or empty file name falls back to the last path segment of the url, so a url
        // ending in /books/a.epub yields a.epub.
        if (TextUtils.isEmpty(fileName)) {
            fileName = new File(url).getName();
        }
        tag = json.optString(Strings.decode(""));
        // Nested objects are rebuilt only when present; absent keys leave range, errorInfo, extra
        // and file null.
        JSONObject rangeJson = json.optJSONObject(Strings.decode(""));
        range = rangeJson == null ? null : new PageContent(rangeJson);
        // optLong returns 0 for a missing key, matching the constructor's defaults.
        totalBytes = json.optLong(Strings.decode(""));
        downloadedBytes = json.optLong(Strings.decode(""));
        etag = json.optString(Strings.decode(""));
        JSONObject errorJson = json.optJSONObject(Strings.decode(""));
        errorInfo = errorJson == null ? null : new ErrorInfo(errorJson);
        lastUpdateTime = json.optLong(Strings.decode(""));
        JSONObject extraJson = json.optJSONObject(Strings.decode(""));
        extra = extraJson == null ? null : new MarketUrls(extraJson);
        JSONObject fileJson = json.optJSONObject(Strings.decode(""));
        file = fileJson == null ? null : new Book(fileJson);
    }

    public void setErrorInfo(ErrorInfo errorInfo) {
        this.errorInfo = errorInfo;
    }

    public void setExtra(MarketUrls extra) {
        this.extra = extra;
    }

    public void setFile(Book file) {
        this.file = file;
    }

    public boolean isSameUrl(DownloadTask task) {
        if (task == null) {
            return false;
        }
        // Urls are compared by exact string equality, and a null argument counts as different.
        return url.equals(task.getUrl());
    }

    /**
     * Overwrites the update time but adds to the window's byte count. Example: increments of 1000
     * then 1500 leave bytesSinceStart at 2500 until the next startTimer or resetTimer.
     */
    public void recordProgress(long updateTime, long byteIncrement) {
        this.lastUpdateTime = updateTime;
        this.bytesSinceStart += byteIncrement;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    protected void writeToJson(JSONObject json) {
        // Superclass fields are written first, then this class's fields under the keys
        // readFromJson reads.
        super.writeToJson(json);
        try {
            json.put(Strings.decode(""), url);
            json.put(Strings.decode(""), userAgent);
            json.put(Strings.decode(""), fileName);
            json.put(Strings.decode(""), tag);
            // Android's JSONObject.put removes the key when the value is null, so absent nested
            // objects are left out and read back as null.
            json.put(Strings.decode(""), range == null ? null : range.toJson());
            json.put(Strings.decode(""), totalBytes);
            json.put(Strings.decode(""), downloadedBytes);
            json.put(Strings.decode(""), etag);
            json.put(Strings.decode(""), errorInfo == null ? null : errorInfo.toJson());
            json.put(Strings.decode(""), lastUpdateTime);
            json.put(Strings.decode(""), extra == null ? null : extra.toJson());
            json.put(Strings.decode(""), file == null ? null : file.toJson());
        } catch (JSONException ignore) {

        }
    }

    public String getUrl() {
        return url;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getFileName() {
        return fileName;
    }

    public String getTag() {
        return tag;
    }

}
