package app.api.book;

/**
 * The store's detail of a whole book (not a serial's) as a detail request answers it: the store's
 * {@link app.reader.core.store.api.BookDetail}.
 */
public class BookDetail implements BookDetailResponse {
    /**
     * Held as given; being a BookDetailResponse, it can stand wherever a detail request's answer
     * is expected.
     */
    private final app.reader.core.store.api.BookDetail detail;

    public BookDetail(app.reader.core.store.api.BookDetail detail) {
        this.detail = detail;
    }

    public app.reader.core.store.api.BookDetail getDetail() {
        return detail;
    }
}
