package app.books.reader;

/**
 * The feature that opens the app's own pages by their address.
 */
public interface Navigator {
    /** Opens the page at the address with the page-change animation. */
    void navigateSmoothly(String url);
}
