package app.api.book;

/**
 * A book the user bought in the store: the store's record of the book and the size of its EPUB file.
 */
public class BookPurchase {
    private final Book book;
    private final long epubSize;

    /** The store's record of a bought book: its id, title line, price (in cents) and whether it is free. */
    public static class Book {
        private final String bookUuid;
        private final String nameLine;
        private final int newPrice;
        private final boolean free;

        public Book(String bookUuid, String nameLine, int newPrice, boolean free) {
            this.bookUuid = bookUuid;
            this.nameLine = nameLine;
            this.newPrice = newPrice;
            this.free = free;
        }

        public String getBookUuid() {
            return bookUuid;
        }

        public String getNameLine() {
            return nameLine;
        }

        public int getNewPrice() {
            return newPrice;
        }

        public boolean isFree() {
            return free;
        }
    }

    public BookPurchase(Book book, long epubSize) {
        this.book = book;
        this.epubSize = epubSize;
    }

    public Book getBook() {
        return book;
    }

    public long getEpubSize() {
        return epubSize;
    }
}
