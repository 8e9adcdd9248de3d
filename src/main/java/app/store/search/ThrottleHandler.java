package app.store.search;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

class ThrottleHandler extends Handler {
    private long lastRunTime = 0;
    private Runnable pendingTask;

    // Runs the task at once if a second has passed since the last run, else defers the latest task
    public final void schedule(Runnable task) {
        final long now = SystemClock.uptimeMillis();
        if (now - lastRunTime > 1000L) {
            task.run();
            pendingTask = null;
            lastRunTime = now;
        } else {
            pendingTask = task;
            if (!hasMessages(0)) {
                lastRunTime += 1000L;
                sendEmptyMessageAtTime(0, lastRunTime);
            }
        }
    }

    @Override
    public void handleMessage(Message message) {
        if (pendingTask != null) {
            pendingTask.run();
            pendingTask = null;
        }
    }
}
