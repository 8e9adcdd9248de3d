package app.core.domain.util;

/**
 * Whether an EPUB book is open in the engine now; set when a book is opened and cleared when it
 * is closed.
 */
public final class VersionInfo {
    /**
     * Volatile, so a read on any thread sees the latest set.
     */
    private static volatile boolean bookOpen = false;

    private VersionInfo() {
    }

    public static void setBookOpen(boolean open) {
        bookOpen = open;
    }

    public static boolean isBookOpen() {
        return bookOpen;
    }
}
