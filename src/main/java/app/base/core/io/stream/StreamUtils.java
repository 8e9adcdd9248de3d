package app.base.core.io.stream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

/**
 * Copies the body of an answered connection to a file or a stream.
 */
public final class StreamUtils {
    private StreamUtils() {
    }

    /** Writes the body into {@code file} (replacing it); returns the number of bytes written. */
    public static long copy(HttpURLConnection connection, File file, long timeoutMillis)
            throws IOException {
        // The absolute form gives a bare file name a parent folder to create.
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) {
            // The result is not checked. If the folder still cannot be made, the FileOutputStream
            // below throws instead.
            dir.mkdirs();
        }
        // The stream is closed even when the copy throws. A timed-out copy leaves the bytes
        // written so far in the file.
        try (OutputStream output = new FileOutputStream(file)) {
            return copy(connection, output, timeoutMillis);
        }
    }

    /**
     * Writes the body into {@code output}; returns the number of bytes written. Fails with a
     * {@link SocketTimeoutException} once the copy has taken longer than {@code timeoutMillis}.
     */
    public static long copy(HttpURLConnection connection, OutputStream output, long timeoutMillis)
            throws IOException {
        // One deadline for the whole copy, not for each read. A single read that blocks is bounded
        // only by the connection's own read timeout.
        long deadline = System.currentTimeMillis() + timeoutMillis;
        InputStream input = connection.getInputStream();
        byte[] buffer = new byte[8192];
        long total = 0;
        int count;
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
            total += count;
            // Checked after each chunk is written, so the copy may run one chunk past the
            // deadline.
            if (System.currentTimeMillis() > deadline) {
                throw new SocketTimeoutException();
            }
        }
        // The output is flushed only on success. On a timeout it is left to the caller or to the
        // close.
        output.flush();
        return total;
    }
}
