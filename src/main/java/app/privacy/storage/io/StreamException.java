/*
 * IOException subtype built either from a message or from a cause.
 */
package app.privacy.storage.io;

import java.io.IOException;

public class StreamException extends IOException {

    public StreamException(String message) {
        super(message);
    }

    public StreamException(Throwable cause) {
        super(cause);
    }
}
