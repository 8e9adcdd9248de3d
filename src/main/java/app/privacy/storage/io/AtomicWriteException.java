package app.privacy.storage.io;

import java.io.IOException;

/** A file written under a temporary name could not be moved to its own name. */
public class AtomicWriteException extends IOException {
    /**
     * Only a message is kept, with no cause.
     */
    public AtomicWriteException(String message) {
        super(message);
    }
}
