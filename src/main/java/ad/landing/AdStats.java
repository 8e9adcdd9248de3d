package ad.landing;

/**
 * Counts what readers do with the ads on show: a click that opens one, a download that starts.
 */
public interface AdStats {
    /**
     * Each call adds one to its count.
     */
    void incrementSkips();

    void incrementRetries();
}
