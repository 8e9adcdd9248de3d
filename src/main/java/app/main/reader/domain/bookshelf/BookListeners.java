package app.main.reader.domain.bookshelf;

import app.book.model.BookItem;
import app.book.model.DbRecord;

/** What the shelf's books tell their listeners (PageRange's): a download went on, a book changed. */
public final class BookListeners {
    /**
     * Only holds the two listener types; never instantiated.
     */
    private BookListeners() {
    }

    /** Hears a shelf book's download go on. */
    public interface BookDownloadListener {
        /**
         * Called for the book whose download went on.
         */
        void onBookDownloaded(BookItem book);
    }

    /** Hears a shelf book change; the flags say what changed. */
    public interface ItemChangeListener {
        void onItemChanged(DbRecord item, int changeFlags);
    }
}
