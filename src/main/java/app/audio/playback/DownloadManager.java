/*
 * Downloads chapter audio files on a thread pool and serves them through a local HTTP server on
 * port 9191, posting progress to the main thread. enqueue queues a request and dispatches it,
 * while replaceAndEnqueue first clears the queue and cancels running tasks so only the newest
 * request proceeds. A request with no URL, or whose file is already downloaded, goes straight to
 * the shared DownloadEntry handler with 100% progress. Otherwise a background task streams the
 * file with retries and hands the request to the handler once the size is known. Queue membership
 * is the cancellation signal, and beginSession starts the server that endSession stops.
 */
package app.audio.playback;

import android.text.TextUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.protocol.HttpRequestHandlerRegistry;

import app.book.model.CloudChapterBook;
import app.reader.core.audio.model.PageItem;
import app.reader.core.util.Strings;
import server.SimpleHttpServer;
import com.bookreader.lib.download.file.FileDownloader;
import com.bookreader.lib.download.file.StreamCopier;
import app.privacy.storage.io.StreamException;
import app.privacy.storage.io.TempFileException;
import app.reader.core.log.LogLevel;
import app.reader.core.log.Logger;
import com.duokan.core.sys.NameValuePair;
import app.reader.core.thread.ThreadPool;

public class DownloadManager implements ProxyCache {
    /**
     * Created lazily by getInstance and reused afterwards.
     */
    private static DownloadManager _i;
    /**
     * Futures of background downloads; only replaceAndEnqueue cancels and clears them.
     */
    private List<Future<?>> pendingTasks = new ArrayList<>();
    /**
     * Holds the requests still wanted; each copy's cancel check polls this queue, so removing a
     * request stops its copy.
     */
    ConcurrentLinkedQueue<DownloadRequest> requestQueue = new ConcurrentLinkedQueue<>();
    private SimpleHttpServer server;
    private boolean started = false;
    /**
     * Registered with the server in beginSession and given each request once its file exists or
     * its size is known.
     */
    final DownloadEntry httpHandler = new DownloadEntry();
    /**
     * Each dispatched request that carries a listener replaces the previous one, so only the
     * latest listener hears progress.
     */
    final ProgressHandler progressHandler = new ProgressHandler();

    private DownloadManager() {}

    public static DownloadManager getInstance() {
        if (_i == null) _i = new DownloadManager();
        return _i;
    }

    /**
     * Synchronized and called from enqueue and replaceAndEnqueue while they already hold the same
     * lock.
     */
    private synchronized void dispatch(DownloadRequest request) {
        CloudChapterBook.ChapterInfo chapterFile = request.chapterInfo;
        if (request.listener != null) {
            progressHandler.setListener(request.listener);
        }

        Logger.getInstance().log(LogLevel.INFO, Strings.lookup(""), Strings.lookup("") + request.chapterInfo.getFilePath());

        // Requests with no URL, or whose file is already downloaded, are finished at once on the
        // caller's thread.
        if (!request.hasDownloadUrl() || request.isReady()) {
            Logger.getInstance().log(LogLevel.INFO, Strings.lookup(""), Strings.lookup(""));
            httpHandler.handle(request);
            progressHandler.sendProgress(request.getChapterId(), 100);
            if (request.callback != null) {
                request.callback.run();
            }
            return;
        }
        pendingTasks.add(ThreadPool.submit(new Runnable() {
            public void run() {
                try {
                    // Checked again because the file may have finished downloading between
                    // dispatch and this task starting.
                    if (request.isReady()) {
                        httpHandler.handle(request);
                        progressHandler.sendProgress(request.getChapterId(), 100);
                        if (request.callback != null) {
                            request.callback.run();
                        }
                        return;
                    }
                    String url = request.chapterInfo.info.url;
                    FileDownloader fd = new FileDownloader();
                    fd.setCancelCheck(new StreamCopier.CancelCheck() {
                        @Override
                        public boolean isNotCancelled() {
                            // The copy continues only while the request is still queued;
                            // replaceAndEnqueue clearing the queue ends it.
                            return requestQueue.contains(request);
                        }
                    });
                    fd.setProgressCallback(new StreamCopier.ProgressCallback() {
                        @Override
                        public void onProgress(int progress) {
                            // on completion, move the file to its path without the marked segment
                            if (progress == 100) {
                                File file = new File(chapterFile.path);
                                // The path is changed before the rename, so getFile and the
                                // handler use the final name from then on.
                                if (file.getAbsolutePath().contains(Strings.lookup(""))) {
                                    chapterFile.path = chapterFile.path.replace(Strings.lookup(""), "");
                                    file.renameTo(new File(chapterFile.path));
                                }
                            }
                            progressHandler.sendProgress(request.getChapterId(), progress);
                        }
                    });
                    IOException exception = null;
                    long totalSize = -1;
                    // Runs maxRetries + 1 attempts; a maxRetries of 2 allows three connections.
                    for (int i = 0; i <= fd.maxRetries; i++) {
                        HttpURLConnection conn = null;
                        try {
                            conn = (HttpURLConnection) new URL(url).openConnection();
                            conn.setConnectTimeout(fd.connectTimeout);
                            conn.setReadTimeout(fd.readTimeout);
                            if (fd.headers != null && !fd.headers.isEmpty()) {
                                for (NameValuePair<String> header : fd.headers) {
                                    conn.addRequestProperty(header.getName(), header.getValue());
                                }
                            }
                            conn.connect();

                            int status = conn.getResponseCode();
                            if (status == HttpURLConnection.HTTP_OK) {
                                // Content length is used as the file size only when the body is
                                // unencoded or uses the one accepted encoding. It is taken once
                                // across retries because totalSize stays set after the first valid
                                // length.
                                if (totalSize < 0 && (TextUtils.isEmpty(conn.getContentEncoding()) || TextUtils.equals(conn.getContentEncoding(),
                                        Strings.lookup(""))) && conn.getContentLength() > 0) {
                                    totalSize = conn.getContentLength();
                                }
                                FileOutputStream out;
                                // With a known size, the handler and callback get the request
                                // before the copy starts, and the copy is skipped if the file
                                // already holds exactly totalSize bytes.
                                if (totalSize > 0) {
                                    request.chapterInfo.info.size = totalSize;
                                    httpHandler.handle(request);
                                    if (request.callback != null) {
                                        request.callback.run();
                                    }

                                    File file = request.getFile();
                                    if (file.length() != totalSize) {
                                        file.getParentFile().mkdirs();
                                        file.createNewFile();
                                        out = new FileOutputStream(file);

                                        StreamCopier.copy(conn, new DataOutputStream(out), fd);
                                    }
                                } else {
                                    // With an unknown size, the whole body is copied first and the
                                    // byte count becomes the size before the request is handed
                                    // over.
                                    File file = request.getFile();
                                    file.getParentFile().mkdirs();
                                    file.createNewFile();
                                    out = new FileOutputStream(file);

                                    totalSize = (int) StreamCopier.copy(conn, new DataOutputStream(out), fd);

                                    request.chapterInfo.info.size = totalSize;
                                    httpHandler.handle(request);
                                    if (request.callback != null) {
                                        request.callback.run();
                                    }
                                }
                                // Any 200 response ends the retry loop, whether or not bytes were
                                // copied.
                                return;
                            }
                            // Any other status is recorded as a failure and the next attempt runs.
                            exception = new StreamException(String.format(Strings.lookup(""), status));
                        } catch (TempFileException e) {
                            // A temp-file failure stops retrying at once; other IOExceptions go on
                            // to the next attempt.
                            exception = e;
                            break;
                        } catch (IOException e) {
                            exception = e;
                        } finally {
                            if (conn != null) {
                                conn.disconnect();
                            }
                        }
                    }
                    // Only reached after every attempt failed; the last failure goes to the outer
                    // catch.
                    if (exception != null) {
                        throw exception;
                    }
                } catch (Throwable e) {
                    // Any failure marks the request cancelled and logs it, and the callback is not
                    // run.
                    request.cancel();
                    Logger.getInstance().logException(LogLevel.ERROR, Strings.lookup(""), Strings.lookup(""), e);
                }
            }
        }));
    }

    public synchronized void enqueue(DownloadRequest request) {
        requestQueue.add(request);
        dispatch(request);
    }

    @Override
    public void cacheItems(PageItem[] pageItems, long endOffset) {
    }

    @Override
    public void beginSession() {
        // Repeated calls do nothing until endSession resets started; the handler is registered
        // before the server starts with a pool of 5 threads.
        if (started) return;
        started = true;
        server = new SimpleHttpServer(9191);
        HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
        registry.register(Strings.lookup(""), httpHandler);
        server.start(Executors.newScheduledThreadPool(5), null, null, null, registry, null, null);
    }

    public void replaceAndEnqueue(DownloadRequest request) {
        synchronized (this) {
            // Clearing the queue makes the cancel checks of earlier requests return false, and
            // cancel(true) also interrupts their threads.
            requestQueue.clear();
            requestQueue.add(request);
            for (Future<?> task : pendingTasks) {
                task.cancel(true);
            }
            pendingTasks.clear();
            dispatch(request);
        }
    }

    @Override
    public void endSession() {
        // Resetting started lets a later beginSession create a new server; the existing server is
        // stopped whenever one was created.
        if (started) {
            started = false;
        }
        if (server != null) {
            server.stop();
        }
    }

    @Override
    public String getBaseUrl() {
        return Strings.lookup("");
    }

    /**
     * ProgressHandler compares getChapterId with each message's id, and DownloadRequest builds
     * that id from the chapter's file path.
     */
    public interface ChapterListener {
        void onProgress(int progress);
        String getChapterId();
    }
}
