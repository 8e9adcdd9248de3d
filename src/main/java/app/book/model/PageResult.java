package app.book.model;

/**
 * The outcome of a page request as the server gave it.
 */
public class PageResult extends Page {

    public PageResult(int statusCode) {
        this.statusCode = statusCode;
    }

    /** Two outcomes are the same when their codes are. */
    public static boolean isSame(PageResult a, PageResult b) {
        return a == b || (a != null && b != null && a.statusCode == b.statusCode);
    }
}
