/*
 * Serves HTTP requests while the page is active: files from a web directory, upload progress as
 * JSON, the font list as JSON, and multipart font uploads into the user font directory. onActive
 * registers three handlers and passes them to keepAlive with a five-thread pool, so handlers can
 * run concurrently. An upload streams into a temporary file, publishes its progress through a
 * cache entry that the status handler reads by file name, and is renamed when complete. Each step
 * of an upload queues a coalesced refreshFonts, which subclasses implement.
 */
package app.main.reader.ui.bookshelf;

import android.net.Uri;
import android.text.TextUtils;

import com.duokan.reader.ReaderEnv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLConnection;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.FileEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.json.JSONArray;
import org.json.JSONObject;

import app.bookshelf.explorer.ScreenAwarePage;
import framework.page.PageHost;
import app.reader.util.CommonUtils;
import app.reader.core.util.Strings;
import server.CountingInputStream;
import app.main.reader.domain.shared.CallbackHub;

public abstract class FontServerPage extends ScreenAwarePage {
    protected Runnable refreshTask = null;
    /**
     * Entry of the upload being streamed; set before copying starts and cleared on success or
     * failure.
     */
    protected ScreenAwarePage.CacheEntry currentUpload = null;

    public FontServerPage(PageHost host) {
        super(host);
    }

    /**
     * Coalesces requests: while a task is pending, further calls return at once, so the upload
     * loop, which calls this once per buffer, yields one refreshFonts per delay. The field is
     * cleared only after refreshFonts returns, so a request made during that call is dropped.
     */
    private void scheduleRefresh() {
        if (this.refreshTask != null) {
            return;
        }
        this.refreshTask = new Runnable() {
            public void run() {
                FontServerPage.this.refreshFonts();
                FontServerPage.this.refreshTask = null;
            }
        };
        runLater(this.refreshTask, 500L);
    }

    /**
     * Returns one object per accepted font, holding its name and formatted size; FontListWriter
     * calls this when the list body is written, so the list reflects the directory at that moment.
     */
    final String buildFontListJson() {
        JSONArray jsonArray = new JSONArray();
        File[] files = ReaderEnv.get().getUserFontDirectory().listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.getName().endsWith(Strings.unpack("")) || file.getName().endsWith(Strings.unpack(""));
            }
        });

        // A missing font directory or a broken entry ends the list early
        try {
            // Runs from last to first, so files a, b, c returned by listFiles are listed as c, b,
            // a.
            for (int i = files.length - 1; i >= 0; i--) {
                File file = files[i];
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(Strings.unpack(""), file.getName());
                jsonObject.put(Strings.unpack(""), CommonUtils.formatFileSize(file.length()));
                jsonArray.put(jsonObject);
            }
        } catch (Exception e) {
        }
        return jsonArray.toString();
    }

    /**
     * Resolves the URI under the web root and maps one exact URI to a default name. A
     * pattern-matched name may be swapped for an existing locale-specific file; otherwise the
     * requested file is sent, or 404 is returned.
     */
    private void serveWebResource(HttpRequest request, HttpResponse response, HttpContext httpContext) {
        String uri = request.getRequestLine().getUri();
        File parent = new File(ReaderEnv.get().getWwwDirectory() + Strings.unpack(""));
        File file = new File(parent, uri.equals(Strings.unpack("")) ? Strings.unpack("") : uri);
        // Only files inside the web root may be served
        try {
            // Canonical paths resolve .. segments first, and the appended separator stops a
            // sibling whose name merely begins with the root's name; the root itself also fails.
            if (!file.getCanonicalPath().startsWith(parent.getCanonicalPath() + File.separator)) {
                response.setStatusCode(HttpStatus.SC_NOT_FOUND);
                return;
            }
        } catch (IOException e) {
            response.setStatusCode(HttpStatus.SC_NOT_FOUND);
            return;
        }
        if (Pattern.compile(Strings.unpack("")).matcher(file.getName()).find()) {
            // Locale.equals compares language, country and variant, so English with a country set
            // is not Locale.ENGLISH and falls through to the requested file.
            Locale locale = Locale.getDefault();
            FileEntity fileEntity;
            File file2;
            if (locale.equals(Locale.SIMPLIFIED_CHINESE)) {
                file2 = new File(parent, Strings.unpack(""));
                if (file2.exists()) {
                    fileEntity = new FileEntity(file2, URLConnection.guessContentTypeFromName(file2.getName()));
                    response.setEntity(fileEntity);
                    response.setStatusCode(HttpStatus.SC_OK);
                    return;
                }
            } else if (locale.equals(Locale.ENGLISH)) {
                file2 = new File(parent, Strings.unpack(""));
                if (file2.exists()) {
                    fileEntity = new FileEntity(file2, URLConnection.guessContentTypeFromName(file2.getName()));
                    response.setEntity(fileEntity);
                    response.setStatusCode(HttpStatus.SC_OK);
                    return;
                }
            } else if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
                file2 = new File(parent, Strings.unpack(""));
                if (file2.exists()) {
                    fileEntity = new FileEntity(file2, URLConnection.guessContentTypeFromName(file2.getName()));
                    response.setEntity(fileEntity);
                    response.setStatusCode(HttpStatus.SC_OK);
                    return;
                }
            }
        }
        if (file.exists()) {
            FileEntity fileEntity = new FileEntity(file, URLConnection.guessContentTypeFromName(file.getName()));
            response.setEntity(fileEntity);
            response.setStatusCode(HttpStatus.SC_OK);
            return;
        }
        response.setStatusCode(HttpStatus.SC_NOT_FOUND);
    }

    /**
     * Streams a multipart upload to the font directory for one exact URI and serves the font list
     * for a prefix; the upload branch replies 200 whether or not a file was written.
     */
    private void handleFontUpload(HttpRequest request, HttpResponse response, HttpContext context) throws IllegalStateException, IOException {
        String uri = request.getRequestLine().getUri();
        if (uri.equals(Strings.unpack(""))) {
            HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
            CountingInputStream countingInputStream = new CountingInputStream(entity);
            // Text before the file data; once it is read, the stream's read count includes these
            // bytes, which the length calculation below subtracts.
            String headers = readUntilMarker(countingInputStream);
            BufferedReader headerScanner = new BufferedReader(new StringReader(headers));
            Pattern filenamePattern = Pattern.compile(Strings.unpackAlt(""));
            String marker = "";
            String imageFilename = "";
            String line;
            // The first line, given a fixed prefix, becomes the boundary marker; later lines are
            // matched for a filename and the last match wins. The loop exits through the null
            // check, since headers never changes.
            do {
                line = headerScanner.readLine();
                if (line == null) {
                    break;
                }
                if (TextUtils.isEmpty(marker)) {
                    marker = Strings.unpackAlt("") + line;
                } else {
                    Matcher matchResult = filenamePattern.matcher(line);
                    if (matchResult.matches()) {
                        imageFilename = matchResult.group(1);
                        // Keeps the last fragment, e.g. fragments x, y, z leave z; two separators
                        // are stripped in turn, dropping any client-side directory part.
                        if (imageFilename.contains(Strings.unpack(""))) {
                            String[] fragments = imageFilename.split(Strings.unpack(""));
                            imageFilename = fragments[fragments.length - 1];
                        }
                        if (imageFilename.contains(Strings.unpackAlt(""))) {
                            String[] fragments2 = imageFilename.split(Strings.unpackAlt(""));
                            imageFilename = fragments2[fragments2.length - 1];
                        }
                    }
                }
            } while (!headers.isEmpty());

            File fontDirectory = ReaderEnv.get().getUserFontDirectory();
            // The final and temporary names must both resolve inside the font directory, or
            // nothing is written.
            if (!TextUtils.isEmpty(imageFilename)
                    && isInDirectory(fontDirectory, imageFilename)
                    && isInDirectory(fontDirectory, imageFilename + Strings.unpack(""))) {
                // Remaining body minus the closing boundary and its surrounding line breaks
                long contentLength = (countingInputStream.getContentLength() - countingInputStream.getBytesRead()) - marker.length() - 4;
                // A temporary name keeps partial data away from the font's own name until the
                // rename.
                File tempFile = new File(ReaderEnv.get().getUserFontDirectory(), imageFilename + Strings.unpack(""));
                FileOutputStream imageOutputStream = new FileOutputStream(tempFile);
                byte[] buffer = new byte[8192];

                // Stored in the shared cache by file name for serveUploadStatus; timestamp holds
                // the expected byte count here.
                final ScreenAwarePage.CacheEntry upload = new ScreenAwarePage.CacheEntry();
                this.currentUpload = upload;
                cache.put(imageFilename, upload);
                upload.title = imageFilename;
                upload.timestamp = contentLength;
                long uploadedBytes = 0;

                try {
                    while (uploadedBytes != contentLength) {
                        scheduleRefresh();

                        // Caps each write at the bytes still expected: 8,192 read with 100
                        // remaining writes 100, which leaves the closing boundary out.
                        int readCount = (int) Math.min(countingInputStream.read(buffer), contentLength - uploadedBytes);
                        imageOutputStream.write(buffer, 0, readCount);
                        uploadedBytes += readCount;
                        // Progress is the share of the whole body read, headers included, e.g.
                        // 5,000 of 10,000 gives 0.5; a negative length skips the update.
                        if (countingInputStream.getContentLength() >= 0)
                            upload.progress = ((float) countingInputStream.getBytesRead()) / countingInputStream.getContentLength();
                    }
                    imageOutputStream.flush();
                } catch (Throwable e) {
                    try {
                        countingInputStream.close();
                        imageOutputStream.close();
                    } catch (Exception ignored) {
                    }
                    tempFile.delete();
                    this.currentUpload = null;
                    scheduleRefresh();
                    throw e;
                }
                try {
                    countingInputStream.close();
                    imageOutputStream.close();
                } catch (Exception ignored) {
                }
                File finalFile = new File(ReaderEnv.get().getUserFontDirectory(), imageFilename);
                tempFile.renameTo(finalFile);
                // Progress reaches 1 only after the rename, before fireFontsChanged is called.
                upload.progress = 1.0f;
                CallbackHub.getInstance().fireFontsChanged(true);
                this.currentUpload = null;
                scheduleRefresh();
            }
            response.setStatusCode(HttpStatus.SC_OK);
        } else if (uri.startsWith(Strings.unpack(""))) {
            // EntityTemplate runs the producer when the body is written, so the list is built
            // then.
            EntityTemplate fontListEntity = new EntityTemplate(new FontServerPage$FontListWriter(this));
            fontListEntity.setContentType(Strings.unpack(""));
            response.setStatusCode(HttpStatus.SC_OK);
            response.setEntity(fontListEntity);
        } else if (uri.startsWith(Strings.unpack(""))) {

        }
    }

    /**
     * True only when the canonical path of name lies strictly below directory, so ../x or the
     * directory itself fails; an I/O error counts as outside.
     */
    private static boolean isInDirectory(File directory, String name) {
        try {
            String base = directory.getCanonicalPath();
            String target = new File(directory, name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Looks up the URL-decoded name taken from the URI by a pattern and returns its cache entry as
     * JSON: title, progress and, if non-negative, timestamp. A non-matching URI, an unknown name
     * or any error gives an empty object, still with 200.
     */
    private void serveUploadStatus(HttpRequest request, HttpResponse response, HttpContext httpContext) {
        JSONObject status = new JSONObject();

        try {
            Pattern uploadStatusPattern = Pattern.compile(Strings.unpackAlt(""));
            Matcher matchResult = uploadStatusPattern.matcher(request.getRequestLine().getUri());
            if (matchResult.matches()) {
                String imageFilename = Uri.decode(matchResult.group(1));
                ScreenAwarePage.CacheEntry info = cache.get(imageFilename);
                if (info != null) {
                    status.put(Strings.unpack(""), info.title);
                    status.put(Strings.unpack(""), info.progress);
                    if (info.timestamp >= 0)
                        status.put(Strings.unpack(""), info.timestamp);
                }
            }
        } catch (Exception ignored) {
        }
        EntityTemplate uploadStatusEntity = new EntityTemplate(new FontServerPage$UploadStatusWriter(this, status));
        uploadStatusEntity.setContentType(Strings.unpack(""));
        response.setEntity(uploadStatusEntity);
        response.setStatusCode(HttpStatus.SC_OK);
    }

    /**
     * Supplies the work run by the delayed task that scheduleRefresh queues.
     */
    protected abstract void refreshFonts();

    @Override
    protected void onActive(boolean loading) {
        // Registers three URI patterns, for web files, upload status, and upload or font list;
        // each activation builds a new registry and a new five-thread pool.
        HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();

        registry.register(Strings.unpack(""), new HttpRequestHandler() {
            public void handle(HttpRequest request, HttpResponse response, HttpContext httpContext) throws HttpException, IOException {
                FontServerPage.this.serveWebResource(request, response, httpContext);
            }
        });

        registry.register(Strings.unpack(""), new HttpRequestHandler() {
            public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
                FontServerPage.this.serveUploadStatus(request, response, context);
            }
        });

        registry.register(Strings.unpack(""), new HttpRequestHandler() {
            public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
                FontServerPage.this.handleFontUpload(request, response, context);
            }
        });

        keepAlive.start(Executors.newScheduledThreadPool(5), null, null, null, registry, null, null);
        super.onActive(loading);
    }
}
