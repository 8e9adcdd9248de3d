/*
 * Runs an embedded HTTP server, built on Apache HttpCore handlers, that lets a browser move books
 * to and from the device over Wi-Fi. When the page becomes active, onActive registers three
 * handlers. One serves static pages from the www directory, one reports upload progress as JSON,
 * and handleFileRequest takes multipart uploads into the primary Wi-Fi directory, lists books as
 * JSON and downloads or deletes single files. Books come from the PageRange singleton and count
 * only when they lie under getSearchDirectories. Upload threads write currentUpload and the cache
 * map, which the status handler reads, and they request UI updates through scheduleRefresh.
 */
package app.bookshelf.explorer;

import android.net.Uri;
import android.text.TextUtils;

import com.duokan.reader.ReaderEnv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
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
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.FileEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.json.JSONArray;
import org.json.JSONObject;

import app.reader.common.util.UiThread;
import framework.page.PageHost;
import app.reader.util.CommonUtils;
import app.reader.core.util.Strings;
import server.CountingInputStream;
import app.login.core.AccountManager;
import app.book.model.BookItem;
import app.book.model.PageRange;

public abstract class WifiTransferServer extends ScreenAwarePage {
    /**
     * The entry for the upload being received. It is cleared when the copy finishes or fails, so
     * null means no upload is in progress.
     */
    protected CacheEntry currentUpload = null;
    /**
     * The pending refresh. While it is non-null, scheduleRefresh adds nothing, so many progress
     * updates collapse into one onDataChanged call.
     */
    protected Runnable refreshTask = null;

    public WifiTransferServer(PageHost host) {
        super(host);
    }

    /**
     * Called on the delayed refresh so the subclass can redraw from the cache entries and
     * currentUpload.
     */
    protected abstract void onDataChanged();

    /**
     * Coalesces refreshes. The upload loop calls this once per buffer, so a thousand 8192-byte
     * reads inside 500 ms still trigger a single onDataChanged. The task clears refreshTask only
     * after onDataChanged returns, and the next call then schedules a fresh one.
     */
    private void scheduleRefresh() {
        if (refreshTask != null)
            return;
        refreshTask = new Runnable() {
            @Override
            public void run() {
                onDataChanged();
                refreshTask = null;
            }
        };
        runLater(refreshTask, 500L);
    }

    /**
     * Walks the PageRange books in reverse list order and keeps those whose canonical path starts
     * with a search directory's canonical path. Each kept book becomes an object holding its file
     * name and formatted size. The catch sits outside the loop, so an exception returns whatever
     * entries were built before it. With no books the result is an empty array.
     */
    final String buildCacheListJson() {
        BookItem[] books = PageRange.getInstance().getBooks().toArray(new BookItem[0]);
        JSONArray cacheListJson = new JSONArray();
        File[] searchDirs = getSearchDirectories();
        try {
            for (int i = books.length - 1; i >= 0; i--) {
                BookItem book = books[i];
                File file = new File(Uri.parse(book.getBookUri()).getPath());
                boolean contains = false;
                for (File f : searchDirs) {
                    // Canonical paths resolve links and ".." before the comparison. The first
                    // matching directory ends the inner loop.
                    if (file.getCanonicalPath().startsWith(f.getCanonicalPath())) {
                        contains = true;
                        break;
                    }
                }
                if (!contains)
                    continue;
                JSONObject item = new JSONObject();
                item.put(Strings.decode(""), file.getName());
                item.put(Strings.decode(""), CommonUtils.formatFileSize(book.getSize()));
                cacheListJson.put(item);
            }
        } catch (Exception e) {
        }

        return cacheListJson.toString();
    }

    /**
     * Resolves the title against each search directory in getSearchDirectories order. The first
     * candidate that stays inside its directory, is known to PageRange and exists on disk wins.
     * Otherwise, or on any exception, it returns null.
     */
    private BookItem findCacheEntry(String title) {
        try {
            File[] searchDirs = getSearchDirectories();
            for (File dir : searchDirs) {
                File file = new File(dir, title);
                // Rejects a title such as "../x" that would resolve outside the directory being
                // searched.
                if (!isInside(dir, file))
                    continue;
                BookItem book = PageRange.getInstance().getBookForFile(file);
                if (book != null && file.exists())
                    return book;
            }
        } catch (Exception e) {
        }
        return null;
    }

    // Whether the file resolves to a location below the given directory.
    private static boolean isInside(File dir, File file) {
        // The appended separator keeps a sibling with the same prefix out: "/a/wifi2/x" does not
        // start with "/a/wifi/". The directory itself also fails the test. If either path cannot
        // be made canonical, the answer is false.
        try {
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Maps the request URI onto a file under the www directory and answers 200 with that file, or
     * 404 when it is missing or lies outside the directory.
     */
    private void serveWebResource(HttpRequest request, HttpResponse response,
                                  HttpContext context) {
        String url = request.getRequestLine().getUri();
        File dir = new File(ReaderEnv.get().getWwwDirectory() + Strings.decode(""));
        // The URI becomes a child path. One exact URI is replaced by a fixed default page name.
        File file = new File(dir, url.equals(Strings.decode("")) ? Strings.decode("") : url);
        // some pages have a localized variant that is served instead
        if (Pattern.compile(Strings.decode("")).matcher(file.getName()).find()) {
            // Locale.equals compares language, country and variant. SIMPLIFIED_CHINESE is zh_CN
            // and ENGLISH is plain "en", so a device set to en_US takes none of these branches and
            // gets the unlocalized file.
            if (Locale.getDefault().equals(Locale.SIMPLIFIED_CHINESE)) {
                File localizedFile = new File(dir, Strings.decode(""));
                if (localizedFile.exists()) {
                    response.setEntity(new FileEntity(localizedFile,
                            URLConnection.guessContentTypeFromName(localizedFile.getName())));
                    response.setStatusCode(HttpStatus.SC_OK);
                    return;
                }
            } else if (Locale.getDefault().equals(Locale.ENGLISH)) {
                File localizedFile = new File(dir, Strings.decode(""));
                if (localizedFile.exists()) {
                    response.setEntity(new FileEntity(localizedFile,
                            URLConnection.guessContentTypeFromName(localizedFile.getName())));
                    response.setStatusCode(HttpStatus.SC_OK);
                    return;
                }
            } else if (Locale.getDefault().equals(Locale.TRADITIONAL_CHINESE)) {
                File localizedFile = new File(dir, Strings.decode(""));
                if (localizedFile.exists()) {
                    response.setEntity(new FileEntity(localizedFile,
                            URLConnection.guessContentTypeFromName(localizedFile.getName())));
                    response.setStatusCode(HttpStatus.SC_OK);
                    return;
                }
            }
        }
        // Reached when the name does not match the pattern, the locale matches no branch or the
        // localized file is absent.
        if (file.exists() && isInside(dir, file)) {
            response.setEntity(new FileEntity(file, URLConnection.guessContentTypeFromName(file.getName())));
            response.setStatusCode(HttpStatus.SC_OK);
        } else {
            response.setStatusCode(HttpStatus.SC_NOT_FOUND);
        }
    }

    /**
     * Builds the list as the primary Wi-Fi directory at index 0 followed by every entry of
     * getWiFiDirectories. With two extra directories d0 and d1, the result is [primary, d0, d1].
     * The order decides which directory findCacheEntry tries first.
     */
    private File[] getSearchDirectories() {
        File[] dirs = ReaderEnv.get().getWiFiDirectories();
        File[] searchDirs = new File[dirs.length + 1];
        searchDirs[0] = ReaderEnv.get().getWiFiDirectory();
        for (int i = 1; i < searchDirs.length; i++) {
            searchDirs[i] = dirs[i - 1];
        }
        return searchDirs;
    }

    /**
     * Dispatches on the URI. An exact match is an upload, one prefix returns the JSON list,
     * another prefix acts on one file, and any other URI leaves the response untouched here.
     */
    private void handleFileRequest(HttpRequest request, HttpResponse response,
                                   HttpContext context) throws IllegalStateException, IOException {
        String url = request.getRequestLine().getUri();
        if (url.equals(Strings.decode(""))) {
            // The upload branch assumes the request carries a body and casts without checking.
            HttpEntity requestEntity = ((HttpEntityEnclosingRequest) request).getEntity();
            CountingInputStream in = new CountingInputStream(
                    requestEntity);

            String sepRow = readUntilMarker(in);
            String title = "";
            String contentType = "";
            BufferedReader reader = new BufferedReader(new StringReader(sepRow));
            String str = null;
            Pattern contentTypePtn = Pattern.compile(Strings.decodeAlt(""));
            while ((str = reader.readLine()) != null) {
                // The first header line, with a fixed prefix, is kept only for its length, which
                // the remaining-byte count below subtracts.
                if (TextUtils.isEmpty(contentType)) {
                    contentType = Strings.decodeAlt("") + str;
                    continue;
                }
                Matcher ctMatcher = contentTypePtn.matcher(str);
                // A matching header line supplies the file name. Splitting on each of two
                // separator tokens and keeping the last piece reduces a client-sent path to its
                // final name.
                if (ctMatcher.matches()) {
                    String fileName = ctMatcher.group(1);
                    title = fileName;
                    if (title.contains(Strings.decode(""))) {
                        String[] tokens = title.split(Strings.decode(""));
                        title = tokens[tokens.length - 1];
                    }
                    if (title.contains(Strings.decodeAlt(""))) {
                        String[] tokens = title.split(Strings.decodeAlt(""));
                        title = tokens[tokens.length - 1];
                    }
                }
            }
            // If no file name was found, nothing is written, but the request still gets 200.
            if (!TextUtils.isEmpty(title)) {
                // bytes of the uploaded file still left in the request body
                final long totalBytes = in.getContentLength() - in.getBytesRead() - contentType.length() - 4;
                // Data goes to a temporary name in the primary Wi-Fi directory. The file is
                // renamed only after a complete copy, so a partial file never appears under the
                // final name.
                File tempFile = new File(ReaderEnv.get().getWiFiDirectory(), title + Strings.decode(""));
                FileOutputStream out = new FileOutputStream(tempFile);
                byte[] buffer = new byte[8192];
                final CacheEntry upload = new CacheEntry();
                currentUpload = upload;
                // Registered before copying so the status handler can report the upload while it
                // runs. A second upload with the same title replaces the earlier entry.
                cache.put(title, upload);
                upload.title = title;
                // The field named timestamp carries the expected byte count. The status handler
                // includes it when it is non-negative.
                upload.timestamp = totalBytes;
                long bytesRead = 0;
                try {
                    while (bytesRead != totalBytes) {
                        scheduleRefresh();
                        // The cap stops the copy exactly at totalBytes and drops any bytes that
                        // follow. Example: with 9656 expected and 9600 written, a read of 8192
                        // writes min(8192, 56) = 56 bytes, and the loop ends.
                        int partialBytes = (int) Math.min(in.read(buffer), totalBytes - bytesRead);
                        out.write(buffer, 0, partialBytes);
                        bytesRead += partialBytes;
                        if (in.getContentLength() >= 0) {
                            // Progress is the fraction of the whole request body consumed, headers
                            // included. It is updated only when the content length is known.
                            upload.progress = (float) in.getBytesRead() / (float) in.getContentLength();
                        }
                    }
                    out.flush();
                } catch (Throwable e) {
                    try {
                        in.close();
                        out.close();
                    } catch (Exception ce) {

                    }
                    tempFile.delete();
                    currentUpload = null;
                    scheduleRefresh();
                    throw e;
                }
                try {
                    in.close();
                    out.close();
                } catch (Exception ce) {

                }
                File dest = new File(ReaderEnv.get().getWiFiDirectory(), title);
                tempFile.renameTo(dest);
                // The renamed file is added to PageRange, so it shows up in the list and lookups.
                PageRange.getInstance().addFiles(new File[]{dest});
                // Posted to the UI thread because this code runs on a server worker thread. The
                // dialog appears only for a logged-in user while PageRange is not busy.
                UiThread.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean showDialog = AccountManager.getInstance().isLoggedIn() && !PageRange.getInstance().getState().isBusy();
                        if (showDialog) {
                            PromptDialog dlg = new PromptDialog(WifiTransferServer.this.getContext());
                            dlg.show(null);
                        }
                    }
                });

                // Full progress is set only after the file is renamed and registered, so a status
                // poll showing 1.0 means the book is already listed.
                upload.progress = 1.0f;
                currentUpload = null;
                scheduleRefresh();
            }
            response.setStatusCode(HttpStatus.SC_OK);
        } else if (url.startsWith(Strings.decode(""))) {
            // The JSON is built when the entity is written, not when the handler returns, so it
            // reflects the books at send time.
            EntityTemplate body = new EntityTemplate(
                    new ContentProducer() {
                        public void writeTo(final OutputStream outstream) throws IOException {
                            OutputStreamWriter writer = new OutputStreamWriter(outstream, Strings.decode(""));
                            writer.write(buildCacheListJson());
                            writer.flush();
                        }

                    });
            body.setContentType(Strings.decode(""));
            response.setStatusCode(HttpStatus.SC_OK);
            response.setEntity(body);
        } else if (url.startsWith(Strings.decode(""))) {
            // Drops the first seven characters of the URI and URI-decodes the rest into the file
            // name looked up in the search directories.
            String fileName = Uri.decode(url.substring(7));
            BookItem item = findCacheEntry(fileName);
            if (item == null) {
                response.setStatusCode(HttpStatus.SC_NOT_FOUND);
                return;
            }
            File file = new File(item.getFilePath());
            // The request method picks the action. One method removes the book from PageRange and
            // deletes the file, another streams the file with an extra response header, and any
            // other method does neither.
            if (request.getRequestLine().getMethod().equals(Strings.decode(""))) {
                PageRange.getInstance().removeBook(item);
                file.delete();
            } else if (request.getRequestLine().getMethod().equals(Strings.decode(""))) {
                FileEntity body = new FileEntity(file, URLConnection.guessContentTypeFromName(file.getName()));
                response.setHeader(Strings.decode(""), Strings.decode(""));
                response.setEntity(body);
                response.setStatusCode(HttpStatus.SC_OK);
            }
        }
    }

    /**
     * Matches the URI against a pattern, URI-decodes group 1 into a title and looks it up in the
     * cache. The reply holds the title, progress and expected byte count. A non-matching URI, an
     * unknown title or an exception yields an empty JSON object, still with status 200.
     */
    private void serveCacheStatus(HttpRequest request, HttpResponse response,
                                  HttpContext context) {
        final JSONObject status = new JSONObject();
        try {
            Matcher pathMatcher = Pattern.compile(Strings.decodeAlt("")).matcher(request.getRequestLine().getUri());
            if (pathMatcher.matches()) {
                String titleDecoded = Uri.decode(pathMatcher.group(1));
                CacheEntry entry = cache.get(titleDecoded);
                if (entry != null) {
                    status.put(Strings.decode(""), entry.title);
                    status.put(Strings.decode(""), entry.progress);
                    if (entry.timestamp >= 0)
                        status.put(Strings.decode(""), entry.timestamp);
                }
            }
        } catch (Exception e) {
        }
        EntityTemplate body = new EntityTemplate(
                new ContentProducer() {
                    public void writeTo(final OutputStream outstream) throws IOException {
                        OutputStreamWriter writer = new OutputStreamWriter(outstream, Strings.decode(""));
                        writer.write(status.toString());
                        writer.flush();
                    }

                });
        body.setContentType(Strings.decode(""));
        response.setEntity(body);
        response.setStatusCode(HttpStatus.SC_OK);
    }

    /**
     * Registers all three URI patterns before passing the registry to keepAlive.start, so the
     * handlers are in place before that call. The call also receives a scheduled pool of five
     * threads, and then the superclass activation runs.
     */
    @Override
    protected void onActive(boolean create) {
        HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
        registry.register(Strings.decode(""), new HttpRequestHandler() {
            public void handle(HttpRequest request,
                               HttpResponse response, HttpContext context) throws HttpException,
                    IOException {
                serveWebResource(request, response, context);
            }
        });
        registry.register(Strings.decode(""), new HttpRequestHandler() {
            public void handle(HttpRequest request,
                               HttpResponse response, HttpContext context) throws HttpException,
                    IOException {
                serveCacheStatus(request, response, context);
            }
        });
        registry.register(Strings.decode(""), new HttpRequestHandler() {
            public void handle(HttpRequest request,
                               HttpResponse response, HttpContext context) throws HttpException,
                    IOException {
                handleFileRequest(request, response, context);
            }
        });

        keepAlive.start(Executors.newScheduledThreadPool(5), null, null, null, registry, null, null);
        super.onActive(create);
    }

}
