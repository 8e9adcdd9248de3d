package app.download.task;

/** The kind of transfer that a download item is; a plain copy into a store's folder has none. */
public enum TransferMode {
    /**
     * The only value, reported by every item that does not override getCategory.
     */
    NONE
}
