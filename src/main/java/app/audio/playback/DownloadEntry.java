package app.audio.playback;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/**
 * The local proxy's handler: a chapter handed to it is served by its file's path, as the download fills the file
 * (a read waits for the bytes to come, until the download is cancelled).
 */
class DownloadEntry implements HttpRequestHandler {
    private final Map<String, DownloadRequest> requests = new ConcurrentHashMap<>();

    /** Makes the chapter's file servable. */
    void handle(DownloadRequest request) {
        // Keyed by chapter id, so the proxy's request path must equal that id. A later request for
        // the same id replaces the earlier one.
        requests.put(request.getChapterId(), request);
    }

    @Override
    public void handle(HttpRequest httpRequest, HttpResponse response, HttpContext context) throws IOException {
        String path = Uri.parse(httpRequest.getRequestLine().getUri()).getPath();
        DownloadRequest request = path == null ? null : requests.get(path);
        File file = request == null ? null : request.getFile();
        // Unknown paths and files not yet created both give 404.
        if (file == null || !file.isFile()) {
            response.setStatusCode(404);
            return;
        }
        // The known chapter size comes first, since the file may still be growing. With no size
        // given, the file's current length is used.
        long total = request.chapterInfo.info.size > 0 ? request.chapterInfo.info.size : file.length();
        response.setStatusCode(200);
        // The reading stream waits for bytes not yet downloaded, up to the total declared here.
        response.setEntity(new InputStreamEntity(new ThrottledInputStream(request, total, new FileInputStream(file)), total));
    }
}
