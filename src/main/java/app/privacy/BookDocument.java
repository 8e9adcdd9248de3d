/*
 * Builds ContentController instances for books. All constructors are private, so instances come
 * only from the create overloads. Each overload passes its arguments to the matching superclass
 * constructor. The string overload first has to find the book.
 */
package app.privacy;

import android.net.Uri;
import android.text.TextUtils;

import com.duokan.reader.DkApp;
import com.duokan.reader.ReaderEnv;

import app.book.model.BookItem;
import app.book.model.PageRange;
import framework.page.FeatureHost;
import app.reader.core.lifecycle.PayActivity;

public class BookDocument extends ContentController {
    private BookDocument(PayActivity activity, BookItem book) {
        super(activity, book);
    }

    private BookDocument(FeatureHost activity) {
        super(activity);
    }

    private BookDocument(FeatureHost activity, Uri uri) {
        super(activity, uri);
    }

    public static BookDocument create(ReaderActivity activity) {
        return new BookDocument(activity);
    }

    public static BookDocument create(PayActivity activity, Uri uri) {
        return new BookDocument(activity, uri);
    }

    /**
     * Returns null in two cases: web access is off and no uuid is given, or no book is found. A
     * null or empty uuid falls back to the book being read. For example, with web access on,
     * create(a, "") looks up ReaderEnv's current reading uuid.
     */
    public static BookDocument create(PayActivity activity, String bookUuid) {
        if (!DkApp.get().isWebAccessEnabled() && TextUtils.isEmpty(bookUuid)) {
            return null;
        }
        BookItem book = TextUtils.isEmpty(bookUuid)
                ? PageRange.getInstance().findBook(ReaderEnv.get().getReadingBookUuid())
                : PageRange.getInstance().findBook(bookUuid);
        if (book == null) {
            return null;
        }
        return new BookDocument(activity, book);
    }

    public static BookDocument create(PayActivity activity, BookItem book) {
        return new BookDocument(activity, book);
    }
}
