/*
 * IOException subtype built from a message, optionally with a cause, so it can be caught apart
 * from other I/O errors.
 */
package app.privacy.storage.io;

import java.io.IOException;

public class FileRenameException extends IOException {
    public FileRenameException(String s) {
        super(s);
    }

    public FileRenameException(String s, Throwable throwable) {
        super(s, throwable);
    }
}
