package app.reader.core.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The app's shared pool for background work.
 */
public final class ThreadPool {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private ThreadPool() {
    }

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    /** Runs the work in the pool; the name says whose work it is. */
    public static void execute(Runnable runnable, String name) {
        executor.execute(runnable);
    }

    /** Runs the work in the pool after the delay (in milliseconds). */
    public static void execute(final Runnable runnable, String name, final long delayMillis) {
        if (delayMillis <= 0) {
            execute(runnable, name);
            return;
        }
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                execute(runnable);
            }
        }, delayMillis);
    }

    public static Future<?> submit(Runnable runnable) {
        return executor.submit(runnable);
    }
}
