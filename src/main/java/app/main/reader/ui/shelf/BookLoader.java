package app.main.reader.ui.shelf;

import app.book.model.PageRange;

/** The shelf's books as the personal page counts them. */
public class BookLoader {
    private static final BookLoader instance = new BookLoader();

    public static BookLoader getInstance() {
        return instance;
    }

    /** The number of books on the shelf. */
    public int getBaseCount() {
        // Counts every book PageRange holds, read again on each call.
        return PageRange.getInstance().getBooks().size();
    }
}
