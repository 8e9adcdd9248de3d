/*
 * Creates `PageEntry` jobs. This is the public route to them, because their constructor is
 * package-private.
 */
package app.login.core;

public class SyncTaskFactory {

    public PageEntry create(SyncContext context, StatusCallback listener) {
        return new PageEntry(context, listener);
    }
}
