package app.reader.core.ui.reading;

import app.book.model.AbstractBookState;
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

    /** The chapters of a serial on the shelf (its cloud ids hold each chapter's id, then its title). */
    static ChapterPage of(final AbstractBookState serial) {
        return new ChapterPage() {
            @Override
            public BookItem getBookState() {
                return serial;
            }

            private String cloudId(long index, int part) {
                String[] ids = serial.getChapterCloudIds();
                // Ids and titles alternate in the cloud ids, so index 3 reads its id at 6 and its
                // title at 7; the product stays long until after the bounds check.
                long at = index * 2 + part;
                // A negative index or one past the array gives an empty string rather than
                // throwing.
                return index < 0 || at >= ids.length ? "" : ids[(int) at];
            }

            @Override
            public String getChapterId(long index) {
                return cloudId(index, 0);
            }

            @Override
            public int getChapterPrice(long index) {
                return serial.getChapterPrice(index);
            }

            @Override
            public String getChapterTitle(long index) {
                return cloudId(index, 1);
            }
        };
    }
}
