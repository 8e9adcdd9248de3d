package app.reader.core.ui.reading;

import app.book.model.BookItem;
import app.pdf.layout.page.Position;
import framework.page.PageHost;

/**
 * The reader of a serial comic (SBK): its pictures are the pages, one at a time, turned by taps;
 * progress is the page's place among the book's pages, as in the EPUB reader; a centre tap shows
 * the comics' menu.
 */
public class SbkRenderer extends ComicReaderController {
    /**
     * Adds nothing of its own; the start position is passed on as given.
     */
    public SbkRenderer(PageHost host, BookItem book, Position startPosition) {
        super(host, book, startPosition);
    }
}
