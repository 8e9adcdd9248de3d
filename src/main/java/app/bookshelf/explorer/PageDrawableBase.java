package app.bookshelf.explorer;

import java.util.List;

import app.book.model.BookItem;
import app.book.model.DbRecord;
import app.book.model.ShelfCategory;
import framework.page.GuideListener;

/**
 * The shelf tab as its views and dialogs find it (a feature of the tab's page): the shelf's books and
 * categories, and the moving of books into a category.
 */
public interface PageDrawableBase extends GuideListener {
    List<BookItem> getBooks();

    /** The shelf's categories, its top one first. */
    List<ShelfCategory> getCategories();

    /** Whether the shelf shows one category at a time (and hides the books read to the end). */
    boolean isCategoryMode();

    /** Whether the shelf may be changed now (no other change holds it). */
    boolean canEdit();

    /** Puts the items in the category (out of any other of the reader's own). */
    void addToCategory(List<DbRecord> items, ShelfCategory category);

    /** The shelf's books whose title holds the words (all of them for none), as the search lists them. */
    List<DbRecord> queryItems(String filter);

    /** A category's items in the shelf's order (its stack of covers shows the first four). */
    List<DbRecord> loadRecords(ShelfCategory category);

    void refresh();

    /** Whether the shelf shows only the books whose file is on the device (the menu's "local books only"). */
    boolean isShowLocal();

    void setShowLocal(boolean showLocal);

    /** Whether a category's summary leaves out the books read to the end (the shelf of the top page hides them). */
    static boolean showTitleMarks() {
        // Asks the app's feature host for the shelf; with no shelf feature, or a shelf not in
        // category mode, the answer is false.
        PageDrawableBase shelf = framework.page.FeatureHost.of(com.duokan.reader.DkApp.get()).queryFeature(PageDrawableBase.class);
        return shelf != null && shelf.isCategoryMode();
    }
}
