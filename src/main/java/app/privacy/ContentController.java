package app.privacy;

import android.app.Activity;
import android.net.Uri;

import app.book.model.BookItem;
import app.reader.core.lifecycle.PayActivity;
import framework.page.FeatureHost;

/**
 * The content that an activity shows: a book from the shelf, a link, or the host's own page.
 */
public class ContentController {
    private final FeatureHost host;
    private final BookItem book;
    private final Uri uri;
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
    }

    public Activity getActivity() {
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
