package app.book.model;

/**
 * The kinds of note that a reader keeps in a book.
 */
public enum AnnotationType {
    /**
     * BookItem.buildNote makes a BOOKMARK from a cloud order record and a COMMENT from any other
     * annotation.
     */
    BOOKMARK,
    COMMENT,
    IDEA
}
