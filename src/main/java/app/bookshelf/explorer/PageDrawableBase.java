package app.bookshelf.explorer;

import java.util.List;

import app.book.model.BookItem;
import framework.page.GuideListener;

/**
 * The shelf tab as its views and dialogs find it (a feature of the tab's page): the shelf's books.
 */
public interface PageDrawableBase extends GuideListener {
    List<BookItem> getBooks();
}
