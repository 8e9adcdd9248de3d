/*
 * IOException subtype built from a message or a cause; createTempFile throws it wrapping the
 * IOException that occurred.
 */
package app.privacy.storage.io;

import java.io.IOException;

public class TempFileException extends IOException {
    public TempFileException(String descr) {
        super(descr);
    }

    public TempFileException(Throwable ex) {
        super(ex);
    }
}
