/*
 * Hosts the bought books' page: it registers itself as a feature of its host while attached and
 * shows a PurchasedBooksView that gets it as both contract and shelf controller. Most callbacks
 * are answered by forwarding to that view. The sort mode is kept here as plain state that others
 * read and set. When picking ends, the checked items are hidden in the cloud through
 * CloudBookManager, and then the view leaves picking.
 */
package app.ui.settings;

import java.util.ArrayList;
import java.util.List;

import app.book.model.PageRange;
import app.bookshelf.explorer.ShelfController;
import app.cloud.books.BookItem;
import app.cloud.books.CloudBookManager;
import app.main.core.common.async.callback.Callback;
import app.reader.core.ui.ReaderFeature;
import framework.page.BasePage;
import framework.page.FeatureHost;
import framework.page.PageHost;

/**
 * The page of the user's bought books (CloudBookManager's, and the serials of BookRegistry): it
 * shows them in a PurchasedBooksView, keeps their sort order, opens a book that is on the shelf and
 * takes the picked books off the bought list. Its views find it as their BookshelfContract.
 */
public class PurchasedController extends BasePage implements BookshelfContract, ShelfController {
    private SortMode sortMode = SortMode.TIME;
    private final PurchasedBooksView booksView;

    public PurchasedController(PageHost host) {
        super(host);
        // Paired with unregisterFeature in onDetachFromStub, so the host lists this page only
        // while it is attached.
        host.registerFeature(this);
        booksView = new PurchasedBooksView(host, this, this);
        setContentView(booksView);
    }

    /** The list has loaded its books. */
    public boolean isReady() {
        return booksView.getNormalAdapter().getLoadState() == app.reader.ui.widget.LoadState.Phase.IDLE;
    }

    @Override
    protected void onDetachFromStub() {
        getContext().unregisterFeature(this);
        super.onDetachFromStub();
    }

    @Override
    protected boolean onBack() {
        // Back first lets the view leave picking; the page's own back runs only when the view does
        // not use it.
        return booksView.handleBack() || super.onBack();
    }

    @Override
    public SortMode getState() {
        return sortMode;
    }

    @Override
    public void setState(SortMode state) {
        sortMode = state;
    }

    /** A tapped book opens in the reader where the shelf has it. */
    @Override
    public void addItem(BookItem newItem) {
        // The tapped cloud item is matched to a shelf book by its uuid. A book that is not on the
        // shelf is ignored, so nothing opens.
        app.book.model.BookItem book = PageRange.getInstance().findBook(newItem.getBookUuid());
        if (book != null) {
            FeatureHost.from(getContext()).queryFeature(ReaderFeature.class).openBook(book);
        }
    }

    @Override
    public void start() {
        booksView.refreshBooks(true);
    }

    @Override
    public void stop() {
    }

    @Override
    public void release() {
        FeatureHost.from(getContext()).queryFeature(ReaderFeature.class).pushPage(new AutoBuyPage(getContext()));
    }

    @Override
    public void loadItems(Runnable runnable, List<BookItem> items) {
        // The view takes the items first, and then runnable runs synchronously on the caller's
        // thread.
        booksView.setBooks(items);
        runnable.run();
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
    public String getTitle() {
        return null;
    }

    @Override
    public boolean isEmpty() {
        return booksView.getNormalAdapter().getTotalCount() == 0;
    }

    @Override
    public void refresh() {
        booksView.refreshBooks(false);
    }

    @Override
    public void stopAnimation() {
    }

    @Override
    public void startAnimation() {
    }

    @Override
    public void scrollToPosition(int pos, int translateY) {
        // Forwards pos and translateY as the two arguments of the view's long-click handler.
        booksView.onItemLongClick(pos, translateY);
    }

    @Override
    public void animateToPosition(int pos, int translateY) {
        booksView.onItemClick(pos, translateY);
    }

    @Override
    public void onItemClick(int group, int child) {
        booksView.onItemClick(group, child);
    }

    @Override
    public void onItemLongClick(int group, int child) {
        booksView.onItemLongClick(group, child);
    }

    @Override
    public int getPageCount() {
        return booksView.getAdapter().countChecked();
    }

    @Override
    public void reset() {
        booksView.handleBack();
    }

    @Override
    public void close() {
        booksView.getAdapter().uncheckAll();
    }

    /** The picked books go off the bought list (hidden in the cloud); then finishAction runs. */
    @Override
    public void runOnFinish(final Runnable finishAction) {
        // Only the BookItem entries among the checked items are kept. Their uuids, in the same
        // order, go to hideBooks.
        final List<BookItem> picked = new ArrayList<>();
        for (Object item : booksView.getAdapter().getCheckedItems()) {
            if (item instanceof BookItem) {
                picked.add((BookItem) item);
            }
        }
        String[] uuids = new String[picked.size()];
        for (int i = 0; i < uuids.length; i++) {
            uuids[i] = picked.get(i).getBookUuid();
        }
        // On success the view leaves picking before it is given the picked list. finishAction runs
        // on either outcome, so the caller hears the end in both cases.
        CloudBookManager.getInstance().hideBooks(new Callback<Void>() {
            @Override
            public void onSucceeded(Void result) {
                booksView.handleBack();
                booksView.setBooks(picked);
                finishAction.run();
            }

            @Override
            public void onFailed(int code, String message) {
                finishAction.run();
            }
        }, uuids);
    }
}
