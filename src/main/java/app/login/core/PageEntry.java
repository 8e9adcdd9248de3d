/*
 * A job that, when run, starts a `LoginSession` with the stored context, listener and an
 * `EmptyCallback`.
 */
package app.login.core;

import app.client.core.domain.account.login.LoginSession;
import app.login.core.sync.EmptyCallback;

public class PageEntry implements Job {
    private final SyncContext context;
    private final StatusCallback listener;

    PageEntry(SyncContext context, StatusCallback listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Holding the context's lock keeps `start()` from overlapping other code that locks the
        // same context.
        synchronized (context) {
            new LoginSession(context, listener, new EmptyCallback()).start();
        }
    }
}
