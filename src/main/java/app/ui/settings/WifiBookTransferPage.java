package app.ui.settings;

import android.content.Context;

import java.util.Comparator;

import app.bookshelf.explorer.ShelfController;
import app.books.reader.ui.widget.selection.Selectable;
import app.cloud.books.BookItem;

/**
 * The bought books by purchase time, the latest first, in one group without a title: a tap opens a
 * book (or checks it while picking), a long press starts picking.
 */
public class WifiBookTransferPage extends NameSortedListAdapter {

    public WifiBookTransferPage(Context context, Selectable bookStore, BookItemViewBinder binder,
                                ShelfController controller, ItemHost host) {
        super(context, bookStore, binder, controller, host);
    }

    @Override
    protected Comparator<BookItem> createComparator() {
        return new Comparator<BookItem>() {
            @Override
            public int compare(BookItem a, BookItem b) {
                // b before a puts the later purchase first. For example, a at 1700 and b at 1600
                // give -1, so a comes first. Long.compare cannot overflow.
                return Long.compare(b.getPurchaseTimeInSeconds(), a.getPurchaseTimeInSeconds());
            }
        };
    }
}
