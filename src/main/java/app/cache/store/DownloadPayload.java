/*
 * Makes one download attempt for a task: it works out the target file, connects with the task's
 * user agent and streams the body into the file, updating the task's speed samples, size info and
 * progress as it goes. The result is a step code: 0 on success, or -1 with the exception message
 * stored as the task's error.
 */
package app.cache.store;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import app.privacy.reader.common.async.work.BookItem;
import app.privacy.reader.common.async.work.Item;
import app.privacy.reader.common.async.work.PageDrawableBase;

/**
 * Runs a download task: fetches its url into its file (a relative name lands in the task's folder)
 * and reports the bytes as they come; a failed attempt leaves its reason in the task.
 */
public class DownloadPayload extends BookItem<DownloadTask> {

    public DownloadPayload(Context context, DownloadTask task, PageDrawableBase cache) {
        super(context, task, cache);
    }

    @Override
    protected Item.Step createStep(int attempt) {
        DownloadTask task = getItem();
        // The folder "/d" and the name "a.pdf" give "/d/a.pdf"; an absolute name is used as it is.
        File target = new File(task.getFileName());
        if (!target.isAbsolute()) {
            target = new File(task.getFolder(), task.getFileName());
        }
        task.startTimer();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(task.getUrl()).openConnection();
            if (!TextUtils.isEmpty(task.getUserAgent())) {
                connection.setRequestProperty("User-Agent", task.getUserAgent());
            }
            // Any status but 200, 206 included, becomes an IOException, so the catch below records
            // it like any other failure.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            // This is -1 when the server sends no length, and it is passed on unchanged to each
            // progress report.
            long total = connection.getContentLengthLong();
            String etag = connection.getHeaderField("ETag");
            File parent = target.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop. Each chunk
                // updates the speed sample, the stored size info and then the listeners.
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    done += n;
                    task.recordProgress(System.currentTimeMillis(), n);
                    task.setDownloadInfo(total, done, null, etag);
                    onProgress(total, done);
                }
            }
            // The real byte count becomes both total and done, so a missing or wrong
            // Content-Length does not stay recorded. A success also clears the earlier error.
            task.setDownloadInfo(done, done, null, etag);
            task.setErrorInfo(null);
            return Item.Step.of(0, false, false);
        } catch (IOException e) {
            JSONObject error = new JSONObject();
            try {
                error.put("message", String.valueOf(e.getMessage()));
            } catch (JSONException ignored) {
            }
            task.setErrorInfo(new ErrorInfo(error));
            return Item.Step.of(-1, false, false);
        } finally {
            // connection stays null when the URL or openConnection threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
