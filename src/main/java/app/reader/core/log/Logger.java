package app.reader.core.log;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * The app's log: {@code log(level, tag, format, args...)} writes one formatted line to the
 * system log; a last argument that is a Throwable goes with it as its stack trace.
 */
public class Logger {
    private static final Logger instance = new Logger();
    /**
     * Volatile, so turning the log off on one thread is seen on the others.
     */
    private volatile boolean enabled = true;
    private final long startTime = android.os.SystemClock.elapsedRealtime();
    private final java.util.concurrent.ConcurrentHashMap<String, Long> marks = new java.util.concurrent.ConcurrentHashMap<>();

    public static Logger getInstance() {
        return instance;
    }

    /**
     * get and instance give the same logger as getInstance.
     */
    public static Logger get() {
        return instance;
    }

    public static Logger instance() {
        return instance;
    }

    /** A broken expectation is logged with where it happened; the caller goes on. */
    public void assertTrue(boolean condition) {
        if (!condition) {
            // A new AssertionError carries the stack trace, showing where the check failed.
            log(LogLevel.ERROR, "Logger", "assertion failed", new AssertionError());
        }
    }

    public void assertFalse(boolean condition) {
        assertTrue(!condition);
    }

    public void require(boolean condition) {
        assertTrue(condition);
    }

    public void check(boolean condition) {
        assertTrue(condition);
    }

    public void checkFalse(boolean condition) {
        assertTrue(!condition);
    }

    /** The caller runs on the given thread. */
    public void checkThread(Thread thread) {
        assertTrue(Thread.currentThread() == thread);
    }

    /** The page drawables' name for {@link #checkThread(Thread)}, on entering a method. */
    public void enter(Thread thread) {
        checkThread(thread);
    }

    /** Records that the user's privileges came from the store (and whether they were kept to cache). */
    public void recordPrivilegeLoaded(boolean cached) {
        log(LogLevel.EVENT, "privilege", "privilege loaded, cached: %b", cached);
    }

    /**
     * The time of a named mark: the milliseconds since the log began at which the name was first
     * asked for; later calls give the same time.
     */
    public long getTime(String name) {
        // putIfAbsent returns null the first time, so the stored time is read back: a name first
        // asked for 1500 ms in stays 1500.
        Long time = marks.putIfAbsent(name, android.os.SystemClock.elapsedRealtime() - startTime);
        return time != null ? time : marks.get(name);
    }

    /** Lines go straight to the system log, so nothing is held back to write out. */
    public void flush() {
    }

    /** Whether lines are written; a part may turn the log off. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void logException(LogLevel level, String tag, String message, Throwable error) {
        // The message goes in as the format with the error as the only argument, so it is never
        // formatted and a "%" in it is printed as it stands.
        log(level, tag, message, error);
    }

    public void log(LogLevel level, String tag, String format, Object... args) {
        if (!enabled) {
            return;
        }
        // A trailing Throwable stays among the arguments as well; String.format ignores arguments
        // that the format leaves over.
        Throwable error = args.length > 0 && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
        String message = format;
        // Formatted only when there are arguments beside the error, so log(INFO, tag, "50%")
        // prints "50%".
        if (args.length > (error == null ? 0 : 1)) {
            try {
                message = String.format(format, args);
            } catch (IllegalFormatException e) {
                // A format that doesn't fit its arguments still gives a line, with the arguments
                // listed after it.
                message = format + " " + java.util.Arrays.toString(args);
            }
        }
        int priority = level == LogLevel.ERROR || level == LogLevel.DISASTER ? Log.ERROR
                : level == LogLevel.WARNING ? Log.WARN : Log.INFO;
        Log.println(priority, tag, error == null ? message : message + '\n' + Log.getStackTraceString(error));
    }
}
