package app.core.base.runtime;

import android.os.Looper;

/** Runs work when the main thread goes idle. */
public final class IdleQueue {
    private IdleQueue() {
    }

    public static void addIdleHandler(final IdleHandler handler) {
        Looper.getMainLooper().getQueue().addIdleHandler(new android.os.MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                return handler.idleRun();
            }
        });
    }
}
