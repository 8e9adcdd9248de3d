package app.reader.core;

import app.book.model.BookItem;

/**
 * A feature of the reader: the book that it has open.
 */
public interface ReadingFeature {
    /**
     * The book open in this reader.
     */
    BookItem getReadingBook();
}
