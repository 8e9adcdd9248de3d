package app.book.model;

/**
 * Opening a shelf book's record: the callback hears it loaded, or the error.
 */
public final class BookOpener {
    /**
     * Only a holder for the callback type, so it is never instantiated.
     */
    private BookOpener() {
    }

    public interface BookCallback {
        void onError(String message);

        void onLoaded(BookItem book);
    }
}
