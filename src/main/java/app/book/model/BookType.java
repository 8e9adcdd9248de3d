package app.book.model;

/**
 * The formats of the books that notes are kept for.
 */
public enum BookType {
    PDF,
    SBK,
    ABK,
    TXT,
    EPUB
}
