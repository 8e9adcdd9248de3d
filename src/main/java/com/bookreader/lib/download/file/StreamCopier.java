package com.bookreader.lib.download.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/** Copies an answer's body into a stream, telling the progress (in percent of its length) and stopping when cancelled. */
public final class StreamCopier {
    public interface CancelCheck {
        boolean isNotCancelled();
    }

    public interface ProgressCallback {
        void onProgress(int progress);
    }

    private StreamCopier() {
    }

    /** The bytes copied; the copy stops early (the output closed) once the download is cancelled. */
    public static long copy(HttpURLConnection connection, OutputStream out, FileDownloader downloader) throws IOException {
        // -1 when the length is unknown. Then no percent is reported until the final 100.
        long length = connection.getContentLength();
        long copied = 0;
        int reported = -1;
        // Both streams close on every exit, including a cancel.
        try (InputStream in = connection.getInputStream(); OutputStream target = out) {
            byte[] buffer = new byte[8192];
            // Stops when read returns 0 or -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                if (downloader.cancelCheck != null && !downloader.cancelCheck.isNotCancelled()) {
                    // A cancelled copy returns the bytes written so far and never reports 100.
                    return copied;
                }
                target.write(buffer, 0, n);
                copied += n;
                // Capped at 99, so 100 comes only after the body ends. For example, 5000 of 20000
                // bytes gives 25.
                int percent = length > 0 ? (int) Math.min(99, copied * 100 / length) : -1;
                // Only rising percentages are reported, each one once.
                if (percent > reported && downloader.progressCallback != null) {
                    reported = percent;
                    downloader.progressCallback.onProgress(percent);
                }
            }
        }
        if (downloader.progressCallback != null) {
            downloader.progressCallback.onProgress(100);
        }
        return copied;
    }
}
