/*
 * Wraps a single HttpURLConnection for one Request2 and exposes the result through HttpResponse.
 * connect must run first, and in this order it: updates the shared per-URL request counter, logs,
 * opens the connection, sets headers, writes a body for the non-default method, then connects. It
 * opens the input stream only when the status is below 400. The reading methods use the
 * urlConnection and inputStream that connect fills in. close releases both streams and then
 * disconnects, skipping any that were never created.
 */
package app.http;

import android.text.TextUtils;

import com.duokan.core.sys.NameValuePair;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.reader.core.util.Strings;
import app.api.book.AppConfig;
import app.base.core.log.EventLogger;
import app.reader.core.log.LogLevel;
import app.reader.core.log.Logger;
import app.reader.core.lifecycle.AppState;
import app.base.core.io.stream.StreamUtils;

class HttpConnection implements HttpResponse {
    /**
     * Supplies the timeout used when copying the body, the status reported by getStatus and the
     * cache policy read in connect.
     */
    final SessionTask sessionTask;
    public final Request2 request;
    public HttpURLConnection urlConnection;
    public InputStream inputStream;
    public OutputStream outputStream;
    /**
     * Set only when urlConnection.connect() throws SocketTimeoutException; isOpen reports this
     * flag.
     */
    private boolean timedOut;
    /**
     * Holds -1 until connect stamps the wall-clock time just before the connection is opened.
     */
    private long requestTime;

    public HttpConnection(SessionTask sessionTask, Request2 request) {
        this.sessionTask = sessionTask;
        this.urlConnection = null;
        this.inputStream = null;
        this.outputStream = null;
        this.timedOut = false;
        this.requestTime = -1;
        this.request = request;
    }

    @Override
    public int readInt() throws IOException {
        // Returns the HTTP status. HttpURLConnection may block here to send the request and read
        // the status line if that has not happened yet.
        return this.urlConnection.getResponseCode();
    }

    @Override
    public long writeToFile(File file) throws IOException {
        // Copies the response body into the file, bounded by the session's timeout.
        // HttpHelper.downloadFile treats a result of 0 or more as success.
        return StreamUtils.copy(this.urlConnection, file,
                SessionTask.getTimeoutMillis(this.sessionTask));
    }

    @Override
    public long writeTo(OutputStream output) throws IOException {
        return StreamUtils.copy(this.urlConnection, output,
                SessionTask.getTimeoutMillis(this.sessionTask));
    }

    /**
     * Returns header values only for status 200. Any other status, or an IOException while reading
     * the status, yields null, as does a key the response lacks.
     */
    @Override
    public List<String> getValues(String key) {
        try {
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                Map<String, List<String>> map = urlConnection.getHeaderFields();
                List<String> value = map.get(key);
                return value;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int getLength() {
        // HttpURLConnection reports -1 when the length is unknown; HttpHelper.readBytes then falls
        // back to a default buffer size.
        return this.urlConnection.getContentLength();
    }

    @Override
    public InputStream openStream() {
        // Stays null when the status was 400 or higher, because connect never opens the stream in
        // that case.
        return this.inputStream;
    }

    @Override
    public void close() {
        // Each close is guarded separately so that a failure on one stream still lets the other
        // close and the connection disconnect.
        try {
            if (this.inputStream != null) {
                this.inputStream.close();
            }
        } catch (Throwable e) {
            // Ignore.
        }

        try {
            if (this.outputStream != null) {
                this.outputStream.close();
            }
        } catch (Throwable e) {
            // Ignore.
        }

        if (this.urlConnection != null) {
            this.urlConnection.disconnect();
        }
    }

    @Override
    public boolean isOpen() {
        return this.timedOut;
    }

    @Override
    public String getText() {
        return this.urlConnection == null ? "" : this.urlConnection.getURL().toString();
    }

    @Override
    public int getStatus() {
        return SessionTask.getStatusCode(this.sessionTask);
    }

    @Override
    public long getContentLength() {
        return this.requestTime;
    }

    /**
     * Thread.interrupted() both tests and clears the interrupt flag. An interrupt observed before
     * opening or before connecting becomes an InterruptedException.
     */
    public void connect() throws Exception {
        EventLogger logger = SessionTask.getEventLogger();
        StringBuilder builder = logger != null ? new StringBuilder() : null;
        if (builder != null) {
            builder.append(this.request.getMethod() + Strings.decode("") + this.request.getUrl());
        }

        // Counts requests per URL within the current time window; the stored value packs
        // the window index and the count.
        synchronized (SessionTask.getLastRequestTimes()) {
            String url = this.request.getUrl();
            long currentTime = System.currentTimeMillis();
            Long lastRequestTime = SessionTask.getLastRequestTimes().get(url);

            long timeDiff;
            int count;

            if (lastRequestTime == null) {
                timeDiff = currentTime / SessionTask.getWindowMillis();
                count = 0;
            } else {
                timeDiff = lastRequestTime / SessionTask.getWindowMillis();
                count = (int) (lastRequestTime % SessionTask.getWindowMillis());
            }

            // Trace with a 1000 ms window. The first call at 5300 finds no entry, so the window is
            // 5, the count becomes 1 and 5001 is stored. A call at 5800 decodes 5001 as window 5
            // with count 1, bumps the count to 2 and stores 5002. A call at 6100 sees window 6
            // differ from 5, resets the count to 1 and stores 6001. The decoding only holds while
            // the count stays below the window length in milliseconds.
            long timeIndex = currentTime / SessionTask.getWindowMillis();
            if (timeIndex == timeDiff) {
                count++;
            } else {
                count = 1;
            }

            SessionTask.getLastRequestTimes().put(url,
                    timeIndex * SessionTask.getWindowMillis() + count);
            // Past 20 requests to one URL in a window, a warning is logged, but the request still
            // goes ahead.
            if (count > 20) {
                Logger.getInstance()
                        .log(LogLevel.WARNING, Strings.decode(""), Strings.decode(""), count, this.request.getUrl());
            }
        }
        // Logs a warning when the app has been out of the foreground for more than a minute and
        // the config is enabled. The request is not stopped.
        if (AppState.getInstance().getRunningState() != AppState.RunningState.FOREGROUND
                && AppState.getInstance().getRunningStateMillis() > TimeUnit.MINUTES.toMillis(1)
                && AppConfig.getInstance().isEnabled()) {
            Logger.getInstance()
                    .log(LogLevel.WARNING, Strings.decode(""),
                            Strings.decode(""),
                            this.request.getUrl());
        }
        URL header = new URL(this.request.getUrl());
        // Checked again just before the connection object is created, so an interrupt during the
        // bookkeeping above aborts without opening a connection.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }

        this.urlConnection = (HttpURLConnection) header.openConnection();
        Map<String, List<String>> headers = this.request.getHeaders();
        // For this method, a default is filled in only when the caller has not set this header.
        // The default depends on the body source, checked in order: a file (with the request tag
        // appended to the value), raw body bytes, or neither. The file case also sets a second
        // header to the file's length in bytes.
        if (this.request.getMethod().equals(Strings.decode("")) && !headers
                .containsKey(Strings.decode(""))) {
            if (this.request.getFile() != null) {
                this.urlConnection
                        .setRequestProperty(Strings.decode(""),
                                Strings.decode("")
                                        + this.request.getTag());
                this.urlConnection.setRequestProperty(Strings.decode(""),
                        String.valueOf(this.request.getFile().length()));
            } else if (this.request.getBody() != null) {
                this.urlConnection
                        .setRequestProperty(Strings.decode(""),
                                Strings.decode(""));
            } else {
                this.urlConnection
                        .setRequestProperty(Strings.decode(""),
                                Strings.decode(""));
            }

            if (builder != null) {
                builder.append(Strings.decodeAlt(""));
                builder.append(Strings.decode(""));
                builder.append(Strings.decode(""));
                builder.append(
                        this.urlConnection.getRequestProperty(Strings.decode("")));
            }
        }

        // Caller headers are applied after the defaults. setRequestProperty replaces any earlier
        // value under the same key, so a caller entry for the file-length header wins.
        for (Map.Entry<String, List<String>> stringListEntry : headers.entrySet()) {
            String key = stringListEntry.getKey();
            List<String> value = stringListEntry.getValue();
            if (TextUtils.isEmpty(key)) {
                continue;
            }

            StringBuilder valueBuilder = new StringBuilder();
            // Empty items are dropped and the rest are joined with a separator. For example, ["a",
            // "", "b"] gives "a", the separator, then "b". A header whose items are all empty is
            // not set at all.
            for (int i = 0; i < value.size(); i++) {
                String item = stringListEntry.getValue().get(i);
                if (!TextUtils.isEmpty(item)) {
                    if (valueBuilder.length() > 0) {
                        valueBuilder.append(Strings.decode(""));
                    }

                    valueBuilder.append(item);
                }
            }

            if (valueBuilder.length() > 0) {
                if (builder != null) {
                    builder.append(Strings.decodeAlt(""));
                    builder.append(key);
                    builder.append(Strings.decode(""));
                    builder.append(valueBuilder);
                }

                this.urlConnection.setRequestProperty(key, valueBuilder.toString());
            }
        }

        String requestMethod = this.request.getMethod();
        if (requestMethod.equals(Strings.decode(""))) {
            this.urlConnection.setRequestMethod(Strings.decode(""));

            // HTTP caching is used only when the session's policy is neither DISABLE_CACHE nor
            // DO_NOT_USE_CACHE.
            if (SessionTask.getCachePolicy(this.sessionTask) !=
                SessionTask.CachePolicy.DISABLE_CACHE &&
                SessionTask.getCachePolicy(this.sessionTask) !=
                        SessionTask.CachePolicy.DO_NOT_USE_CACHE) {
                this.urlConnection.setUseCaches(true);
            } else {
                this.urlConnection.setUseCaches(false);
            }
        } else {
            // Every other method sends a body, with caching off. setDoOutput must be enabled
            // before getOutputStream is called. The body source is chosen in order: a file, then
            // raw bytes, then form-encoded params.
            this.urlConnection.setUseCaches(false);
            this.urlConnection.setRequestMethod(Strings.decode(""));
            this.urlConnection.setDoInput(true);
            this.urlConnection.setDoOutput(true);
            try {
                this.outputStream = this.urlConnection.getOutputStream();
                if (this.request.getFile() != null) {
                    byte[] buffer = new byte[1024];
                    // The file is streamed in 1024-byte chunks rather than loaded whole into
                    // memory.
                    InputStream inputStream = new FileInputStream(this.request.getFile());
                    int readAmount;
                    while ((readAmount = inputStream.read(buffer, 0, 1024)) != -1) {
                        this.outputStream.write(buffer, 0, readAmount);
                    }

                    inputStream.close();
                } else if (this.request.getBody() != null) {
                    this.outputStream.write(this.request.getBody());
                } else if (this.request.getParams() != null) {
                    // A pair with an empty name is skipped. A pair with an empty value still
                    // writes its encoded name and the joining mark, with nothing after it. Names
                    // and values are URL-encoded, which turns a space into "+".
                    List<NameValuePair<String>> params = this.request.getParams();
                    StringBuilder paramsBuilder = new StringBuilder();
                    for (NameValuePair<String> param : params) {
                        String paramName = param.getName();
                        String paramValue = (String) param.getValue();
                        if (TextUtils.isEmpty(paramName)) {
                            continue;
                        }

                        if (paramsBuilder.length() > 0) {
                            paramsBuilder.append(Strings.decode(""));
                        }

                        paramsBuilder.append(URLEncoder.encode(paramName, Strings.decode("")));
                        paramsBuilder.append(Strings.decode(""));
                        if (!TextUtils.isEmpty(paramValue)) {
                            paramsBuilder.append(
                                    URLEncoder.encode(paramValue, Strings.decode("")));
                        }
                    }

                    // An empty or all-skipped params list writes no bytes, so the request goes out
                    // with an empty body.
                    if (paramsBuilder.length() > 0) {
                        if (builder != null && builder != null) {
                            builder.append(Strings.decodeAlt(""));
                            builder.append(paramsBuilder);
                        }

                        this.outputStream.write(
                                paramsBuilder.toString().getBytes(Strings.decode("")));
                    }
                }
            } catch (Throwable e) {
                // An error while writing the body fails the request.
                throw e;
            } finally {
                // The output stream is closed whether or not writing succeeded. Any error from
                // writing still propagates out of connect.
                if (this.outputStream != null) {
                    try {
                        this.outputStream.close();
                    } catch (Throwable e) {
                        // Ignore.
                    }
                }
            }
        }

        if (Thread.interrupted()) {
            throw new InterruptedException();
        } else {
            if (builder != null) {
                logger.log(LogLevel.EVENT, Strings.decode(""),
                        builder.toString());
            }
            try {
                // A SocketTimeoutException from connect is only recorded. Execution still reaches
                // getResponseCode below, which performs its own network round trip.
                this.requestTime = System.currentTimeMillis();
                this.urlConnection.connect();
            } catch (SocketTimeoutException e) {
                this.timedOut = true;
            }

            // At 400 or above, only a warning is logged and inputStream stays null.
            // HttpURLConnection.getInputStream would throw an IOException for these codes.
            if (this.urlConnection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                Logger
                        .getInstance()
                        .log(LogLevel.WARNING, Strings.decode(""),
                                Strings.decode(""),
                                this.urlConnection.getResponseCode(),
                                this.request.getUrl());
            } else {
                this.inputStream = this.urlConnection.getInputStream();
            }
        }
    }
}
