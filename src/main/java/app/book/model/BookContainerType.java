package app.book.model;

/**
 * How a book's content is held: one file of its own, an EPUB archive, or an EPUB package of loose files.
 */
public enum BookContainerType {
    /**
     * NONE is what a book loaded from a cursor row gets.
     */
    NONE,
    EPUB,
    EPUB_OPF
}
