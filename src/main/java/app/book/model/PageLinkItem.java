package app.book.model;

import app.cloud.books.BookRef;

/** A book the user bought, as the cloud's list of bought books gives it to the shelf. */
public class PageLinkItem {
    /**
     * The cloud's book, fixed for the life of the item.
     */
    public final BookRef book;

    public PageLinkItem(BookRef book) {
        this.book = book;
    }
}
