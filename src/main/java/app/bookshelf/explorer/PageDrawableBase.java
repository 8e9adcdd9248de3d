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

    /** A category's items in the shelf's order (its stack of covers shows the first four). */
    List<DbRecord> loadRecords(ShelfCategory category);

    void refresh();
}
