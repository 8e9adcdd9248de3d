package app.core.ui.common;

/**
 * Runs callbacks that may be absent.
 */
public final class RunnableUtils {
    private RunnableUtils() {
    }

    /**
     * A null runnable is skipped; anything run throws passes through to the caller.
     */
    public static void safeRun(Runnable runnable) {
        if (runnable != null) {
            runnable.run();
        }
    }
}
