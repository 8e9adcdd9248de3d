package app.api.book;

/**
 * The store's options for the books the shelf keeps (handed to the shelf database when it starts).
 */
public class BookOptions {
    /**
     * The one shared instance, made when the class loads; getInstance always returns it.
     */
    private static final BookOptions instance = new BookOptions();

    public static BookOptions getInstance() {
        return instance;
    }
}
