package app.reader.main.domain.store;

import app.main.reader.domain.store.FictionService;

/** Fetches a store book's detail by its id or its content hash, through the store client ({@link FictionService}). */
public class BookDetailFetcher {
    private static final BookDetailFetcher instance = new BookDetailFetcher();

    /** Hears the detail, or the error. */
    public interface Callback extends FictionService.BookDetailListener {
    }

    public static BookDetailFetcher getInstance() {
        return instance;
    }

    /**
     * The hash is passed on unchanged in the place of the book id.
     */
    public void fetchByHash(String hash, boolean summaryOnly, Callback callback) {
        fetchById(hash, summaryOnly, callback);
    }

    public void fetchById(String bookId, boolean summaryOnly, Callback callback) {
        // A new service is made for each call. The third argument is always false.
        new FictionService().fetchFictionDetail(bookId, summaryOnly, false, callback);
    }
}
