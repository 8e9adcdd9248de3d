package app.main.reader.ui.store;

import java.util.HashSet;

import app.api.book.BookPurchase;
import app.book.model.BookItem;
import app.book.model.PageRange;
import app.cloud.books.BookOrderService;
import app.cloud.books.BookResponse;
import app.reader.core.store.api.BookDetail;
import app.reader.ui.widget.ChoiceDialog;

/**
 * The downloads of bought books from the purchase list: a book is reserved while its order is
 * under way (and shows as downloading), ordered for this device, then handed to the shelf.
 */
public class CloudDownloadManager {
    private static final CloudDownloadManager instance = new CloudDownloadManager();
    /**
     * Guarded by this object's lock; every access goes through the synchronized methods.
     */
    private final HashSet<String> downloads = new HashSet<>();

    /** How a bought book's download began. */
    public interface CloudDownloadListener {
        void onDownloadCloudBookStarted();

        void onDownloadCloudBookError(String reason);

        void onDownloadCloudBookCanceled();
    }

    public static CloudDownloadManager getInstance() {
        return instance;
    }

    public synchronized boolean isDownloading(String bookUuid) {
        return downloads.contains(bookUuid);
    }

    /** Reserves the book's download before its details or order are fetched. */
    public synchronized void prepareDownload(String bookUuid) {
        // Adding a uuid already present changes nothing, and one cancel clears it.
        downloads.add(bookUuid);
    }

    public synchronized void cancelDownload(String bookUuid) {
        downloads.remove(bookUuid);
    }

    /** Orders the shelf's bought book again and gives its record the new file (over the network policy). */
    public void orderCloudBook(final BookItem book, final BookOrderService.OrderCallback callback, final ChoiceDialog.Style policy) {
        BookOrderService.getInstance().order(book.getBookUuid(), new BookOrderService.OrderCallback() {
            @Override
            public void onOrderSucceeded(String bookUuid, BookResponse link) {
                // The reservation is released before the record is updated, on success and on
                // error alike.
                cancelDownload(bookUuid);
                book.update(book.getId(), link.getBookUri(), link.getBookRevision(), link.getBookMd5(), true, null);
                callback.onOrderSucceeded(bookUuid, link);
            }

            @Override
            public void onOrderError(String bookUuid, String reason) {
                cancelDownload(bookUuid);
                callback.onOrderError(bookUuid, reason);
            }
        });
    }

    /** Orders the book of the store's details and puts its record on the shelf to be downloaded. */
    public void downloadCloudBook(final String bookUuid, final BookDetail detail, final CloudDownloadListener listener,
                                  final ChoiceDialog.Style policy) {
        prepareDownload(bookUuid);
        BookOrderService.getInstance().order(bookUuid, new BookOrderService.OrderCallback() {
            @Override
            public void onOrderSucceeded(String uuid, BookResponse link) {
                // If cancelDownload ran while the order was under way, the order is dropped and
                // the listener hears of the cancel.
                if (!isDownloading(uuid)) {
                    listener.onDownloadCloudBookCanceled();
                    return;
                }
                // Released before the shelf download starts, so isDownloading turns false from
                // here on.
                cancelDownload(uuid);
                // A price of 0 marks the book as free.
                BookPurchase purchase = new BookPurchase(new BookPurchase.Book(uuid, detail.mBookInfo.mTitle,
                        detail.mBookInfo.mNewPrice, detail.mBookInfo.mNewPrice == 0), detail.mEpubSize);
                // null means the shelf did not take the book; the listener gets an error with an
                // empty reason.
                if (PageRange.getInstance().download(purchase, link, null) == null) {
                    listener.onDownloadCloudBookError("");
                    return;
                }
                listener.onDownloadCloudBookStarted();
            }

            @Override
            public void onOrderError(String uuid, String reason) {
                cancelDownload(uuid);
                listener.onDownloadCloudBookError(reason);
            }
        });
    }
}
