package app.book.model;

/**
 * The outcome that comes with a page request: the server's status code.
 */
public class Page {
    public int statusCode;
}
