package app.book.model;

import java.io.File;

/**
 * A book of the online store on the shelf, with the store's fiction record once it is known.
 */
public class OnlineBook extends BookItem {
    private final FictionInfo fictionInfo;

    public OnlineBook(String bookUuid, File bookFile, FictionInfo fictionInfo) {
        super(bookUuid, bookFile);
        this.fictionInfo = fictionInfo;
    }

    /** Whether the store's record of the book has been loaded. */
    public boolean hasInfo() {
        return fictionInfo != null;
    }

    public FictionInfo getFictionInfo() {
        return fictionInfo;
    }
}
