/*
 * Receives start, stop and cancel notifications for a cache event and hands each one to a runnable
 * posted through UiThread, so the follow-up work runs there and not on the calling thread. The
 * constructor captures the page, cancel token, reset and force flags, mode and account snapshot.
 * StartRunnable later forwards these to loadPages, while the stop and cancel runnables only use
 * the page and the token.
 */
package app.book.model;

import app.reader.core.book.cache.CacheEvent;
import app.reader.core.common.task.event.SessionEvent;

class ActionHandler extends app.reader.core.common.task.event.EventHandler {
    final PageHit pageHit;
    final PageBase.CancelToken cancelToken;
    final boolean reset;
    final boolean force;
    final int mode;
    final app.login.core.AccountSnapshot accountSnapshot;

    ActionHandler(PageHit pageHit,
        PageBase.CancelToken cancelToken,
        boolean reset,
        boolean force,
        int mode,
        app.login.core.AccountSnapshot accountSnapshot) {
        super();
        this.pageHit = pageHit;
        this.cancelToken = cancelToken;
        this.reset = reset;
        this.force = force;
        this.mode = mode;
        this.accountSnapshot = accountSnapshot;
    }

    // The handler itself is the session item that gets deselected.
    public void handleStart(CacheEvent event) {
        app.reader.common.util.UiThread.post(new StartRunnable(this, this));
    }

    public void handleStop(CacheEvent event) {
        app.reader.common.util.UiThread.post(new StopRunnable(this, this));
    }

    public void handleCancel(CacheEvent event) {
        app.reader.common.util.UiThread.post(new CancelRunnable(this, this));
    }

    @Override
    public void onStart(SessionEvent itemModel) {
        // Casts the generic event to CacheEvent, so any other SessionEvent subtype fails here with
        // a ClassCastException before anything is posted.
        handleStart((CacheEvent) itemModel);
    }

    @Override
    public void onStop(SessionEvent itemModel) {
        handleStop((CacheEvent) itemModel);
    }

    @Override
    public void onCancel(SessionEvent itemModel) {
        handleCancel((CacheEvent) itemModel);
    }
}
