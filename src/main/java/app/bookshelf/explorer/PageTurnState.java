/*
 * Holds the book tied to a page turn of the given view; it starts with none.
 */
package app.bookshelf.explorer;

import app.book.model.BookItem;

class PageTurnState {
    final PageTurnView turnView;
	public BookItem page;

	PageTurnState(PageTurnView turnview) {
		this.turnView = turnview;
        this.page = null;
	}
}
