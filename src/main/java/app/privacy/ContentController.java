package app.privacy;

import android.app.Activity;
import android.net.Uri;
import android.widget.Toast;

import app.book.model.BookItem;
import app.reader.core.lifecycle.PayActivity;
import app.reader.core.ui.reading.BookReaderView;
import framework.page.FeatureHost;
import framework.page.PageHost;

/**
 * The content that an activity shows: a book from the shelf, a link, or the host's own page. A book
 * opens in the reader that {@link BookOpener} picks for it, which becomes the activity's view; a
 * book that cannot be opened leaves the screen as it was and says why.
 */
public class ContentController {
    private final FeatureHost host;
    private final BookItem book;
    private final Uri uri;
    private final BookReaderView reader;
    private boolean quitOnBack = false;

    protected ContentController(FeatureHost host) {
        this(host, null, null);
    }

    protected ContentController(PayActivity activity, BookItem book) {
        this(activity, book, null);
    }

    protected ContentController(FeatureHost host, Uri uri) {
        this(host, null, uri);
    }

    private ContentController(FeatureHost host, BookItem book, Uri uri) {
        this.host = host;
        this.book = book;
        this.uri = uri;
        // Only a book shown in an activity gets a reader; all other content leaves it null.
        this.reader = book != null && host instanceof Activity ? openReader((Activity) host, book) : null;
    }

    private static BookReaderView openReader(final Activity activity, BookItem book) {
        PageHost pages = new PageHost(activity);
        // A failure shows as a long toast, and the reader comes back null.
        BookReaderView reader = BookOpener.create(pages).open(book, null, new BookOpener.ErrorListener() {
            @Override
            public void onError(String message) {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
        // Without a reader, the activity keeps its current view.
        if (reader != null) {
            // The reader's view becomes the content before the reader is attached to its page host
            // and opened.
            activity.setContentView(reader.getContentView());
            pages.attachPage(reader);
            reader.open();
        }
        return reader;
    }

    /** The activity shows other content now: a reader leaves its book, which goes in the read history. */
    public void close() {
        if (reader != null) {
            // The book goes into the history before the reader closes.
            app.book.model.PageRange.getInstance().addRecord(book);
            reader.close(null);
        }
    }

    /** The reader that shows the book; null for other content or a book that could not be opened. */
    public BookReaderView getReader() {
        return reader;
    }

    public Activity getActivity() {
        // Null when the host is a FeatureHost that is not an activity.
        return host instanceof Activity ? (Activity) host : null;
    }

    public BookItem getBook() {
        return book;
    }

    public Uri getUri() {
        return uri;
    }

    public boolean isQuitOnBack() {
        return quitOnBack;
    }

    public void setQuitOnBack(boolean quitOnBack) {
        this.quitOnBack = quitOnBack;
    }
}
