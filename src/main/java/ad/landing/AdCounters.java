/*
 * Keeps six int tallies of ad events (hits, skips, errors, retries, misses, loads). Each increment
 * method adds one to its tally, and each take method returns the tally and resets it to zero, so a
 * caller reading at intervals gets the count since the last read.
 */
package ad.landing;

public class AdCounters implements AdStats {
    private int hits;
    private int skips;
    private int errors;
    private int retries;
    private int misses;
    private int loads;

    public AdCounters() {
        hits = 0;
        skips = 0;
        errors = 0;
        retries = 0;
        misses = 0;
        loads = 0;
    }

    public void incrementErrors() {
        errors += 1;
    }

    public void incrementMisses() { misses += 1; }

    public void incrementLoads() { loads += 1; }

    public void incrementSkips() {
        skips += 1;
    }

    public void incrementRetries() {
        retries += 1;
    }

    public void incrementHits() {
        hits += 1;
    }

    public int getHits() { return hits; }

    /**
     * This reads and resets in one call, so a second call with no increments in between returns 0.
     * getHits reads the same value without clearing it.
     */
    public int takeHits() {
        int r = hits;
        hits = 0;
        return r;
    }

    public int takeSkips() {
        int r = skips;
        skips = 0;
        return r;
    }

    public int takeRetries() {
        int r = retries;
        retries = 0;
        return r;
    }

    public int takeMisses() {
        int r = misses;
        misses = 0;
        return r;
    }

    public int takeLoads() {
        int r = loads;
        loads = 0;
        return r;
    }

    public int takeErrors() {
        int r = errors;
        errors = 0;
        return r;
    }
}
