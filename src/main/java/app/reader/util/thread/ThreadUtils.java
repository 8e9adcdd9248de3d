package app.reader.util.thread;

/**
 * Thread helpers of the reader's layout.
 */
public final class ThreadUtils {
    private ThreadUtils() {
    }

    /** The calling thread. */
    public static Thread getThread() {
        // Same as Thread.currentThread(); no thread is created.
        return Thread.currentThread();
    }
}
