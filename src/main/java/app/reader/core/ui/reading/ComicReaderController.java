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

    /** The comic's pages view, over the reader's pages; made once the reader is registered (with its first page). */
    private ComicPageView comicPages = null;

    @Override
    protected void onPageShow() {
        super.onPageShow();
        // Built only once, and only when this controller is the registered reader; until then it
        // stays null and nothing below runs.
        if (comicPages == null && framework.page.FeatureHost.of(getContext()).queryFeature(PdfPageView.class) == this) {
            comicPages = new ComicPageView(getContext());
            android.widget.FrameLayout frame = (android.widget.FrameLayout) pageView.getPagesFrameView();
            // Placed just above the flow pages view in the frame, so it draws over them while
            // filling the whole frame.
            frame.addView(comicPages, frame.indexOfChild(pageView.getFlowPagesView()) + 1,
                    new android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
        }
        if (comicPages != null) {
            // Every page show lays the view out again for the current page.
            comicPages.resetLayout(getCurrentPage());
        }
    }

    @Override
    protected PageLoader createPageAdapter() {
        return new ComicReadingMenu(getContext());
    }

    /** Fetches the readable chapters of the serial read (a whole book comes with its file). */
    public void startDownload() {
        BookItem book = getBook();
        // Only shelf serials load chapters here; any other book does nothing, and the load's
        // result is ignored.
        if (book instanceof AbstractBookState) {
            ((AbstractBookState) book).loadChapters(book.getReadableChapters(), new ResultCallback<Map<String, ?>>() {
                @Override
                public void run(Map<String, ?> result) {
                }
            });
        }
    }
}
