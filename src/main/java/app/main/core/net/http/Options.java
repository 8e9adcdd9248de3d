package app.main.core.net.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import com.duokan.core.sys.NameValuePair;

/**
 * Fetches a file over HTTP into a stream or a file, as a {@link FileDownloader} says; a failed fetch
 * (an I/O error or an answer other than 200) is tried again up to its retry count, unless some of
 * its bytes were already written.
 */
public final class Options {

    /** Hears how much of a file has come, in percent (while its length is known). */
    public interface ProgressCallback {
        void onProgress(int percent);
    }

    /** Request properties that go with a download beside its headers. */
    public static class Extras {
        public final Map<String, String> properties = new HashMap<>();
    }

    private Options() {
    }

    /** The number of bytes written to the file; the file holds the whole answer or is left as the last try left it. */
    public static long download(String url, File file, FileDownloader downloader) throws IOException {
        // Opening the stream truncates the file, and the stream is closed even when the download
        // throws.
        try (OutputStream out = new FileOutputStream(file)) {
            return download(url, out, downloader);
        }
    }

    public static long download(String url, OutputStream out, FileDownloader downloader) throws IOException {
        IOException last = null;
        long received = 0;
        // Makes up to 1 + retryCount tries; for example, retryCount 2 gives at most 3. Once any
        // byte has been written no new try starts, because out cannot be rewound.
        for (int attempt = 0; attempt <= downloader.retryCount && received == 0; attempt++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                for (NameValuePair<String> header : downloader.headers) {
                    connection.addRequestProperty(header.getName(), header.getValue());
                }
                if (downloader.extras != null) {
                    for (Map.Entry<String, String> property : downloader.extras.properties.entrySet()) {
                        connection.addRequestProperty(property.getKey(), property.getValue());
                    }
                }
                // An answer other than 200 counts as a failed try and is retried.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    last = new IOException("HTTP " + connection.getResponseCode());
                    continue;
                }
                // -1 when the length is unknown; progress is then never reported.
                long total = connection.getContentLengthLong();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        received += n;
                        if (downloader.progress != null && total > 0) {
                            // For example, 4096 of 8192 bytes gives 50. The long arithmetic keeps
                            // received * 100 from overflowing.
                            downloader.progress.onProgress((int) (received * 100 / total));
                        }
                    }
                }
                out.flush();
                return received;
            } catch (IOException e) {
                last = e;
            } finally {
                // Each try closes its own connection, including after continue.
                connection.disconnect();
            }
        }
        // Reached only after every try failed, or after a partial write stopped the retries; last
        // holds the latest failure.
        throw last;
    }
}
