package app.reader.core.ui.reading;

import java.util.Map;

import app.book.model.AbstractBookState;
import app.book.model.BookItem;
import app.pdf.core.callback.ResultCallback;
import app.pdf.layout.page.Position;
import framework.page.PageHost;

/**
 * The reader of a comic: the EPUB reader with the comics' reading menu ({@link ComicReadingMenu}),
 * whose download button fetches the chapters of a store serial that may be read.
 */
public class ComicReaderController extends EpubRenderer {
    public ComicReaderController(PageHost host, BookItem book, Position startPosition) {
        super(host, book, startPosition);
    }

    @Override
    protected PageLoader createPageAdapter() {
        return new ComicReadingMenu(getContext());
    }

    /** Fetches the readable chapters of the serial read (a whole book comes with its file). */
    public void startDownload() {
        BookItem book = getBook();
        if (book instanceof AbstractBookState) {
            ((AbstractBookState) book).loadChapters(book.getReadableChapters(), new ResultCallback<Map<String, ?>>() {
                @Override
                public void run(Map<String, ?> result) {
                }
            });
        }
    }
}
