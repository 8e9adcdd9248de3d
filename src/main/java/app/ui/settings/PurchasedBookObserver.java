/*
 * Passes PageRange download and item-change events to the attached purchased row whose BookRef has
 * the same uuid. Download events refresh only the progress, while item changes that carry a
 * watched flag redraw the whole action.
 */
package app.ui.settings;

import app.book.model.BookItem;
import app.main.reader.domain.bookshelf.BookListeners;
import app.book.model.DbRecord;
import app.cloud.books.BookRef;

class PurchasedBookObserver implements BookListeners.BookDownloadListener, BookListeners.ItemChangeListener {
    @Override
    public void onBookDownloaded(BookItem book) {
        for (PurchasedBookItemView itemView : PurchasedBookItemView.purchasedViews) {
            // Rows bound to books that are not BookRef never match. The break stops at the first
            // match, so when two attached rows share a uuid only the one attached earlier is
            // refreshed.
            if (itemView.book instanceof BookRef && ((BookRef)itemView.book).getBookUuid().equals(book.getBookUuid())) {
                itemView.refreshProgress(false);
                break;
            }
        }
    }

    @Override
    public void onItemChanged(DbRecord item, int changeFlags) {
        if (!(item instanceof BookItem)) {
            return; // only book items are relevant
        }

        // ignore changes that carry none of the watched flags (0x08, 0x40)
        if ((changeFlags & 0x48) == 0) {
            return;
        }

        // Example: changeFlags 0x18 gives 0x18 & 0x48 = 0x08 and reaches here, while 0x10 alone
        // gives 0 and returns above.
        BookItem book = (BookItem)item;
        for (PurchasedBookItemView itemView : PurchasedBookItemView.purchasedViews) {
            if (itemView.book instanceof BookRef && ((BookRef)itemView.book).getBookUuid().equals(book.getBookUuid())) {
                itemView.refreshProgress(true);
                break;
            }
        }
    }
}
