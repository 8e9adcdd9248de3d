package app.book.model;

/**
 * The shelf's selection of books and sync sessions (handed to the shelf database when it starts).
 */
public class Selection {
    private static final Selection instance = new Selection();

    public static Selection getInstance() {
        return instance;
    }
}
