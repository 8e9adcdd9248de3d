package app.book.model;

/**
 * The tables of the shelf's database.
 */
public enum BookTable {
    /**
     * The only table listed; every shelf record belongs to it.
     */
    BOOKS
}
