package app.book.model;

/**
 * Where a shelf book's file stands: on the device, only in the cloud, being downloaded or being updated.
 */
public enum BookContext {
    /**
     * Any state but NORMAL makes BookItem.getType() count the book as bought (list 0).
     */
    NORMAL,
    CLOUD_ONLY,
    DOWNLOADING,
    UPDATING
}
