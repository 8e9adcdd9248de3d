/*
 * Exception subtype of TempFileException that only passes its message upward.
 */
package app.privacy.storage.io;

public class DefaultFileStore extends TempFileException {
    public DefaultFileStore(String msg) {
        super(msg);
    }
}
