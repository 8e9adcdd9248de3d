package app.reader.core.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The app's shared pool for background work.
 */
public final class ThreadPool {
    /**
     * A cached pool: it adds threads as work arrives and reuses idle ones, with no upper bound.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private ThreadPool() {
    }

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    /** Runs the work in the pool; the name says whose work it is: one owner's work runs in turn. */
    public static void execute(Runnable runnable, String name) {
        SerialQueue queue;
        // The map's lock covers only the lookup, so one name's running work never blocks another
        // name's hand-off.
        synchronized (queues) {
            queue = queues.get(name);
            if (queue == null) {
                queue = new SerialQueue();
                queues.put(name, queue);
            }
        }
        queue.execute(runnable);
    }

    private static final java.util.HashMap<String, SerialQueue> queues = new java.util.HashMap<>();

    /** One owner's work, in the order given, on the pool's threads. */
    private static final class SerialQueue {
        private final java.util.ArrayDeque<Runnable> tasks = new java.util.ArrayDeque<>();
        private boolean running;

        /**
         * The running flag allows only one drain per queue at a time, so one name's tasks keep
         * their order and never overlap.
         */
        synchronized void execute(Runnable runnable) {
            tasks.add(runnable);
            if (!running) {
                running = true;
                executor.execute(this::drain);
            }
        }

        private void drain() {
            while (true) {
                Runnable next;
                // Taking the task and clearing running under the same lock as execute means a task
                // added just after the queue empties starts a new drain and is never left waiting.
                synchronized (this) {
                    next = tasks.poll();
                    if (next == null) {
                        running = false;
                        return;
                    }
                }
                try {
                    next.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Runs the work in the pool after the delay (in milliseconds). */
    public static void execute(final Runnable runnable, final String name, final long delayMillis) {
        if (delayMillis <= 0) {
            execute(runnable, name);
            return;
        }
        // The main looper only times the delay; the work still runs on the pool, in its name's
        // queue.
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                execute(runnable, name);
            }
        }, delayMillis);
    }

    /**
     * Not tied to any named queue: it may run alongside their work.
     */
    public static Future<?> submit(Runnable runnable) {
        return executor.submit(runnable);
    }
}
