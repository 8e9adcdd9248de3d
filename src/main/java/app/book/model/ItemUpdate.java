package app.book.model;

/**
 * A change to a shelf book's record, made under the shelf's lock and then saved.
 */
public interface ItemUpdate {
    /**
     * Runs with the shelf's lock held, and the record is saved right after it returns.
     */
    void apply(BookItem item);
}
