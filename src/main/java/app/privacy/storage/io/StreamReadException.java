/*
 * IOException subtype carrying only a message, separate from StreamException.
 */
package app.privacy.storage.io;

import java.io.IOException;

public class StreamReadException extends IOException {

    public StreamReadException(String message) {
        super(message);
    }
}
