package app.reader.core.ui.reading;

import app.book.model.BookItem;

/**
 * A serial's chapters as the reader shows them: the book, and each chapter's id, price and title
 * by its index.
 */
public interface ChapterPage {
    BookItem getBookState();

    String getChapterId(long index);

    int getChapterPrice(long index);

    String getChapterTitle(long index);
}
