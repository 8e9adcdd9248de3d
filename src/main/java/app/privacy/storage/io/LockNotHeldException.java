/*
 * IOException thrown when a method that needs the store's lock runs without holding it.
 */
package app.privacy.storage.io;

import java.io.IOException;

class LockNotHeldException extends IOException {

    private static final long serialVersionUID = -7827079784707807850L;

    public LockNotHeldException () { super(""); }
    public LockNotHeldException (String message) {
        super(message);
    }
}
