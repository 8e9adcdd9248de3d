package app.book.model;

import app.cloud.books.PageRef;

/** A serial the user bought chapters of, as the cloud's list of serials gives it to the shelf. */
public class DrawableItem {
    /**
     * The serial's record in the cloud; the shelf matches it to a book by its store id.
     */
    public final PageRef book;

    public DrawableItem(PageRef book) {
        this.book = book;
    }
}
