package app.book.model;

import java.io.File;
import java.util.LinkedHashMap;

/**
 * The shelf's books, by id.
 */
public class CloudBookDownloader {
    private static final CloudBookDownloader instance = new CloudBookDownloader();
    private final LinkedHashMap<String, BookItem> books = new LinkedHashMap<>();

    public static CloudBookDownloader getInstance() {
        return instance;
    }

    public synchronized void addBook(BookItem book) {
        books.put(book.getBookUuid(), book);
    }

    public synchronized BookItem findBook(String bookUuid) {
        return books.get(bookUuid);
    }

    public synchronized BookItem getBookForFile(File file) {
        for (BookItem book : books.values()) {
            if (file.equals(book.getBookFile())) {
                return book;
            }
        }
        return null;
    }
}
