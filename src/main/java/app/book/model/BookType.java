package app.book.model;

/**
 * The formats of the books that notes are kept for.
 */
public enum BookType {
    PDF,
    SBK,
    ABK,
    TXT,
    EPUB;

    /** The format of that name (in any case); null for a name of none. */
    public static BookType fromString(String name) {
        // Matching ignores case; a null or unknown name falls through and returns null.
        for (BookType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
