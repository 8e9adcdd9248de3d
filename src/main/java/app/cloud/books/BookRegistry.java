package app.cloud.books;

import java.util.concurrent.ConcurrentHashMap;

import app.api.book.BookPurchase;

/**
 * The books that the user bought in this run, by their store id: the shelf registers a purchase when it
 * readies the bought book's record; a serial taken off sale stays readable in full for those who bought it.
 */
public class BookRegistry {
    private static final BookRegistry instance = new BookRegistry();
    private final ConcurrentHashMap<String, BookPurchase> purchases = new ConcurrentHashMap<>();

    public static BookRegistry getInstance() {
        return instance;
    }

    public void add(BookPurchase purchase) {
        purchases.put(purchase.getBook().getBookUuid(), purchase);
    }

    /** The purchase of the book, or null when the user did not buy it. */
    public BookPurchase findBook(String bookUuid) {
        return bookUuid == null ? null : purchases.get(bookUuid);
    }
}
