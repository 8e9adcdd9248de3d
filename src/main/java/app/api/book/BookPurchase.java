package app.api.book;

/**
 * A book the user bought in the store: the store's record of the book and the size of its EPUB file.
 */
public class BookPurchase {
    private final Book book;
    /**
     * The size of the book's EPUB file as given, held in a long so that large files fit.
     */
    private final long epubSize;

    /** The store's record of a bought book: its id, title line, price (in cents) and whether it is free. */
    public static class Book {
        private final String bookUuid;
        private final String nameLine;
        /**
         * newPrice and price are in the same unit, cents, as the class comment says.
         */
        private final int newPrice;
        private final boolean free;

        private final int price;
        private final String coverUri;
        private final String authorLine;
        private final String editorLine;

        public Book(String bookUuid, String nameLine, int newPrice, boolean free) {
            // The list price is set to the new price, and the cover, author and editor lines start
            // empty.
            this(bookUuid, nameLine, newPrice, newPrice, free, "", "", "");
        }

        /** With the list price, the cover and the lines of authors and editors that an order keeps. */
        public Book(String bookUuid, String nameLine, int newPrice, int price, boolean free, String coverUri,
                String authorLine, String editorLine) {
            this.bookUuid = bookUuid;
            this.nameLine = nameLine;
            this.newPrice = newPrice;
            this.price = price;
            this.free = free;
            this.coverUri = coverUri;
            this.authorLine = authorLine;
            this.editorLine = editorLine;
        }

        /**
         * The title is the name line, which getNameLine also returns.
         */
        public String getTitle() {
            return nameLine;
        }

        /**
         * The list price; with the short constructor it equals getNewPrice.
         */
        public int getPrice() {
            return price;
        }

        public String getCoverUri() {
            return coverUri;
        }

        public String getAuthorLine() {
            return authorLine;
        }

        public String getEditorLine() {
            return editorLine;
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
