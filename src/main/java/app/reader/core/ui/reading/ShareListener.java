package app.reader.core.ui.reading;

import app.pdf.layout.page.PageItem;
import com.zalratec.core.domain.book.BookItem;

public interface ShareListener {
	public void onShare(BookItem book, PageItem page);
}
