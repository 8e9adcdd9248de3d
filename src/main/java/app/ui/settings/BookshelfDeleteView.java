/*
 * A swipe-back page that shows books in a ReadedBooksView and deletes the selected ones through
 * BookShelf after confirmation. ShelfController calls are forwarded to that view, and getKey,
 * getTitle and getName all return null. runOnFinish opens the confirm dialog; on confirm it
 * collects the selected CloudBook entries and issues one deleteBook request per book. The callback
 * for the last book in the list then removes the deleted books, closes the progress dialog, shows
 * a count and runs the caller's action.
 */
package app.ui.settings;

import java.util.ArrayList;
import java.util.List;

import android.widget.Toast;

import app.reader.core.shared.ui.SwipeBackPage;
import app.reader.ui.widget.ActionDialog;
import app.reader.ui.widget.ProgressDialog2;
import app.reader.ui.widget.ToastUtil;
import app.bookshelf.explorer.ShelfController;
import app.cloud.books.BookShelf;
import app.core.dialog.ConfirmDialog;
import framework.page.PageHost;
import app.core.ui.scroll.AdEventSource;
import app.reader.res.AppResources.StringRes;

public class BookshelfDeleteView extends SwipeBackPage implements ShelfController {
    /**
     * Declared before bookshelfView because field initializers run in textual order; reversing
     * them would pass null into the ReadedBooksView constructor.
     */
    private final ReadStatsLoader selection = new FileEntry();
    private final ReadedBooksView bookshelfView = new ReadedBooksView(getContext(), selection, this);

    public BookshelfDeleteView(PageHost host) {
        super(host);
        setContentView(bookshelfView);
    }

    @Override
    public void scrollToPosition(int position, int count) {
        bookshelfView.setRange(position, count);
    }

    @Override
    public void animateToPosition(int position, int count) {
    }

    @Override
    public void reset() {
        bookshelfView.reset();
    }

    @Override
    public int getPageCount() {
        // Returns the number of selected books, not a page count.
        return bookshelfView.getSelectedCount();
    }

    @Override
    public void startAnimation() {
        bookshelfView.startAnimation();
    }

    @Override
    public void stopAnimation() {
        bookshelfView.stopAnimation();
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public void close() {
        bookshelfView.clearSelection();
    }

    @Override
    protected boolean onBack() {
        if (bookshelfView != null && bookshelfView.handleBack()) {
            return true;
        }
        return super.onBack();
    }

    @Override
    public boolean isEmpty() {
        return bookshelfView.isEmpty();
    }

    @Override
    public void refresh() {
        bookshelfView.refresh();
    }

    @Override
    public void runOnFinish(final Runnable finishAction) {
        // Does nothing while any popup is already shown, so repeated requests cannot stack a
        // second confirmation dialog.
        if (getPopupCount() > 0)
            return;
        ActionDialog dlg = new ActionDialog(getContext());
        dlg.setTitle(StringRes.personal__statistics_view__delete);
        dlg.setNegativeText(StringRes.general__shared__cancel);
        dlg.setPositiveText(StringRes.general__shared__remove);
        dlg.setCancelOnBack(true);
        dlg.setCancelOnTouchOutside(false);
        dlg.setListener(new ConfirmDialog.FlowTaskListener() {
            @Override
            public void onCancel(ConfirmDialog sender) {
            }

            @Override
            public void onConfirm(ConfirmDialog sender) {
                final ArrayList<BookShelf.CloudBook> items = new ArrayList<BookShelf.CloudBook>();
                final List<Object> selectedItems = BookshelfDeleteView.this.bookshelfView.getSelectedItems();
                for (int i = 0; i < selectedItems.size(); i++) {
                    if (selectedItems.get(i) instanceof BookShelf.CloudBook) {
                        items.add((BookShelf.CloudBook) selectedItems.get(i));
                    }
                }
                // With no CloudBook selected the method returns after the toast, before any
                // progress dialog appears and without calling finishAction.
                if (items.size() == 0) {
                    ToastUtil.makeText(getContext(), StringRes.bookshelf__shared__unselect_any_books, Toast.LENGTH_SHORT).show();
                    return;
                }

                final AdEventSource pd = ProgressDialog2.show(getContext(), "", getString(StringRes.personal__readed_books_view__removing), true, true);
                final ArrayList<BookShelf.CloudBook> removedBooks = new ArrayList<BookShelf.CloudBook>();
                for (int i = 0; i < items.size(); i++) {
                    // The index is captured so each callback can tell whether it belongs to the
                    // last book in items; only that callback does the wrap-up.
                    final int index = i;
                    final BookShelf.CloudBook book = items.get(i);
                    final String bookUuid = book.getBookUuid();
                    BookShelf.getInstance().deleteBook(bookUuid, new BookShelf.DeleteCallback() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess() {
                            // The book is added before the last-index check, so a success on the
                            // last book is included in the removal and in the count.
                            removedBooks.add(book);
                            if (index == items.size() - 1) {
                                // removeBooks is skipped when nothing was deleted, but the
                                // progress dialog, toast and finishAction are still handled.
                                if (removedBooks.size() > 0) {
                                    bookshelfView.removeBooks(removedBooks);
                                }
                                pd.dismiss();
                                ToastUtil.makeText(getContext(), String.format(getString(StringRes.bookshelf__shared__delete_files_num), removedBooks.size()), Toast.LENGTH_LONG).show();
                                finishAction.run();
                            }
                        }

                        @Override
                        public void onFailure(String error) {
                            // A failure on the last book still wraps up, using every success
                            // reported before this callback. For example, with three books where
                            // the first two succeed and the third fails, two books are removed and
                            // the toast shows 2.
                            if (index == items.size() - 1) {
                                if (removedBooks.size() > 0) {
                                    bookshelfView.removeBooks(removedBooks);
                                }
                                pd.dismiss();
                                ToastUtil.makeText(getContext(), String.format(getString(StringRes.bookshelf__shared__delete_files_num), removedBooks.size()), Toast.LENGTH_LONG).show();
                                finishAction.run();
                            }
                        }
                    });

                }
            }
        });
        dlg.show();
    }

    @Override
    protected void onActive(boolean active) {
        super.onActive(active);
        if (active) {
            // Reloads the list with the arguments 0 and 30 each time the page becomes active.
            bookshelfView.loadBooks(0, 30);
        }
    }
}
