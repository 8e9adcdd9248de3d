package app.book.model;

/**
 * The outcome of a page request as the server gave it.
 */
public class PageResult extends Page {

    public PageResult(int statusCode) {
        this.statusCode = statusCode;
    }
}
