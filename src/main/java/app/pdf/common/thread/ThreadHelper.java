package app.pdf.common.thread;

/**
 * Thread lookups of the layout code.
 */
public final class ThreadHelper {

    private ThreadHelper() {
    }

    /**
     * Gives the same result as Thread.currentThread(), from one place the layout code can call.
     */
    public static Thread currentThread() {
        return Thread.currentThread();
    }
}
