package app.book.model;

/**
 * A source of shelf items made when the shelf asks for one (an ad among the books); null when it has none.
 */
public interface PageSource {
    /**
     * Called each time the shelf asks, so it may give a new item or null each time.
     */
    DbRecord fetch();
}
