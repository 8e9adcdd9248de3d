package app.core.base.runtime;

import android.os.Looper;
import android.os.MessageQueue;

import app.reader.common.util.UiThread;

/** Runs handlers when the main thread is idle, at once or after a delay. */
public class IdleQueue {
    private IdleQueue() {
    }

    public static void addIdleHandler(final IdleHandler handler) {
        // Looper.myQueue() is the queue of the calling thread, so the handler must be added from
        // the main thread.
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                    @Override
                    public boolean queueIdle() {
                        // The handler's answer is passed straight on: true keeps it registered for
                        // the next idle time.
                        return handler.idleRun();
                    }
                });
            }
        });
    }

    /** Waits the delay (in milliseconds), then waits for the main thread to be idle. */
    public static void addIdleHandler(final IdleHandler handler, long delayMillis) {
        // The delay is counted from this call; the wait for idle time comes after it.
        UiThread.postDelayed(new Runnable() {
            @Override
            public void run() {
                addIdleHandler(handler);
            }
        }, delayMillis);
    }
}
