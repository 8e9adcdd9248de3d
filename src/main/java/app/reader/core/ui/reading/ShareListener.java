/*
 * Callback that receives the book and page chosen for sharing.
 */
package app.reader.core.ui.reading;

import app.pdf.layout.page.PageItem;
import app.book.model.BookItem;

public interface ShareListener {
	public void onShare(BookItem book, PageItem page);
}
