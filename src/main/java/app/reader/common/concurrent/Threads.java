package app.reader.common.concurrent;

/** Thread helpers. */
public final class Threads {
    private Threads() {
    }

    /** Waits the time (in milliseconds); an interrupt ends the wait and stays set. */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Sets the flag again so that callers can still see the interrupt; the wait ends
            // early.
            Thread.currentThread().interrupt();
        }
    }
}
