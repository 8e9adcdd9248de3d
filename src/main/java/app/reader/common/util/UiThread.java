package app.reader.common.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread.
 */
public final class UiThread {
    /**
     * Bound to the main looper when the class loads, so it posts to the main thread from any
     * thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private UiThread() {
    }

    public static boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** The main thread, which the layout code keeps as a token of work that waits on it. */
    public static Thread current() {
        return Looper.getMainLooper().getThread();
    }

    /** The main thread's handler. */
    public static Handler handler() {
        return handler;
    }

    public static void post(Runnable runnable) {
        handler.post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    public static void removeCallbacks(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    public static void runOnUiThread(Runnable runnable) {
        if (isUiThread()) {
            // Runs at once on the main thread; a post would make callOnUiThread wait on a task
            // that can run only after it returns, and it would never end.
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    /** Runs the work on the main thread and waits for its result (at once where this is the main thread). */
    public static <T> T callOnUiThread(java.util.concurrent.Callable<T> callable) {
        java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(callable);
        runOnUiThread(task);
        try {
            // Blocks the caller until the main thread has run the task.
            return task.get();
        } catch (InterruptedException | java.util.concurrent.ExecutionException e) {
            // An interrupt and a failure of the work both come out as a RuntimeException that
            // holds the first as its cause.
            throw new RuntimeException(e);
        }
    }

    /** The same for an untyped callable: its result, as the caller takes it. */
    @SuppressWarnings("unchecked")
    public static <T> T callAndWait(java.util.concurrent.Callable callable) {
        // The cast is unchecked; a wrong T fails with ClassCastException where the caller takes
        // the result.
        return (T) callOnUiThread(callable);
    }
}
