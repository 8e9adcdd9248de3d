package app.cloud.books;

/**
 * The cloud's orders of books (handed to the shelf database when it starts).
 */
public class BookOrderService {
    private static final BookOrderService instance = new BookOrderService();

    public static BookOrderService getInstance() {
        return instance;
    }
}
