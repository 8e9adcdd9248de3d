package app.book.model;

/**
 * The outcome of a page request as the server gave it.
 */
public class PageResult {

    /** The server's status code (0: success; -1: none given). */
    public int statusCode;

    /** Whether the download went to the fallback source rather than the chapter servers. */
    public boolean fallback;
    /** The address of the host that answered, and the error met, if any. */
    public String host;
    public String errorMessage;

    /** A result not known yet (-1). */
    public PageResult() {
        this(-1);
    }

    public PageResult(int statusCode) {
        this.statusCode = statusCode;
    }

    /** Two outcomes are the same when their codes are. */
    public static boolean isSame(PageResult a, PageResult b) {
        // A null result matches only another null. The host, fallback and error message are not
        // compared.
        return a == b || (a != null && b != null && a.statusCode == b.statusCode);
    }
}
