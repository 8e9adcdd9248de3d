package app.bookshelf.explorer;

import app.book.model.BookItem;

/** An entry of the read history: the book read (its id, cloud list type, file and look) and when. */
public class ReadRecord {
    public final String bookId;
    public final int type;
    public final String filePath;
    public final String coverUrl;
    public final String coverKey;
    public final String format;
    public final String title;
    public final String author;
    public final long readTime;

    /**
     * The book's values are read once, here, so later changes to the book are not seen by this
     * record.
     */
    public ReadRecord(BookItem book, long readTime) {
        this.bookId = book.getBookUuid();
        this.type = book.getType();
        this.filePath = book.getFilePath();
        this.coverUrl = book.getCoverUri();
        this.coverKey = book.getKey();
        // A book with no format stores an empty string, so format is never null.
        this.format = book.getBookFormat() == null ? "" : book.getBookFormat().name();
        this.title = book.getTitle();
        this.author = book.getAuthorLine();
        this.readTime = readTime;
    }
}
