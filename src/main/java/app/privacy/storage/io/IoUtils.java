/*
 * Reads whole streams into byte arrays by copying them in 1024-byte chunks into an in-memory
 * buffer, and closes resources while discarding any failure.
 */
package app.privacy.storage.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtils {

    /**
     * A null argument is ignored, and every Throwable from close is swallowed, errors included.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (Throwable ignored) {
        }
    }

    public static byte[] readAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
        try {
            copyStream(in, bos);
            return bos.toByteArray();
        } finally {
            closeQuietly(bos);
        }
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[1024];
        int count;
        // Copying stops as soon as read returns zero or -1, and the input stream is left open for
        // the caller.
        while ((count = in.read(buf, 0, 1024)) > 0) {
            out.write(buf, 0, count);
        }
        out.flush();
    }
}
