package app.book.model;

/**
 * The kinds of shelf category: the reader's own ones.
 */
public enum CategoryType {
    /**
     * The only kind listed, so every category is the reader's own.
     */
    CUSTOM
}
