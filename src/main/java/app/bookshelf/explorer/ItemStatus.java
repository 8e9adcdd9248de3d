package app.bookshelf.explorer;

/** How a shelf item shows: as it is, or as the item being dragged. */
public enum ItemStatus {
    Normal,
    /**
     * Renaming this constant changes what name() and valueOf() give for it.
     */
    Draged
}
