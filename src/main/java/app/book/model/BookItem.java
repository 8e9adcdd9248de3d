package app.book.model;

import java.io.File;

/**
 * A book on the shelf: its id and the file that holds it.
 */
public class BookItem {
    private final String bookUuid;
    private final File bookFile;

    public BookItem(String bookUuid, File bookFile) {
        this.bookUuid = bookUuid;
        this.bookFile = bookFile;
    }

    public String getBookUuid() {
        return bookUuid;
    }

    public File getBookFile() {
        return bookFile;
    }
}
