package app.render.tiles;

/**
 * Where a scheduler gets its document from and keeps the page offsets it has laid out.
 */
public interface TileSource {

    /** The document to lay out, given the one laid out before (null at first); null when it can't be had. */
    LayoutNode resolve(TilePageScheduler scheduler, LayoutNode previous);

    /**
     * Saves the offsets laid out under this key and these options; load() with the same pair
     * returns them.
     */
    void store(TilePageScheduler scheduler, String pageKey, Selection selection, long[][] offsets);

    /** The offsets stored for the key and options, or null. */
    long[][] load(TilePageScheduler scheduler, String pageKey, Selection selection);

    /** The scheduler's name for {@link #resolve}. */
    default LayoutNode loadSource(TilePageScheduler scheduler, LayoutNode previous) {
        // These defaults only forward, so an implementer writes resolve, store and load.
        return resolve(scheduler, previous);
    }

    /** The scheduler's name for {@link #store}. */
    default void saveOffsets(TilePageScheduler scheduler, String pageKey, Selection selection, long[][] offsets) {
        store(scheduler, pageKey, selection, offsets);
    }

    /** The scheduler's name for {@link #load}. */
    default long[][] loadOffsets(TilePageScheduler scheduler, String pageKey, Selection selection) {
        return load(scheduler, pageKey, selection);
    }
}
