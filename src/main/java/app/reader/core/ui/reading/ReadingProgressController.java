package app.reader.core.ui.reading;

import com.duokan.reader.ReaderEnv;

import app.pdf.layout.page.LayoutInfo;
import app.pdf.layout.page.OutlineNode;
import app.pdf.layout.page.PageDescriptor;
import app.pdf.layout.page.PageSpan;
import app.pdf.layout.page.Position;
import app.pdf.render.pagepair.BookProgressModel;
import app.pdf.render.pagepair.LayoutOptions;
import app.pdf.render.pagepair.LoadListener;
import app.reader.book.model.layout.pdf.OffsetRange;
import app.pdf.render.pagepair.ProgressModelImpl;
import app.reader.book.model.shelf.BookItem;
import app.reader.ui.widget.TimeFormatter;
import app.reader.common.host.PageHost;

public class ReadingProgressController
        extends BookReaderView
        implements LoadListener {
    static final boolean assertionsDisabled = !ReadingProgressController.class
            .desiredAssertionStatus();

    public ReadingProgressController(PageHost host, BookItem bookItem, Position startPosition) {
        super(host, bookItem, startPosition);
    }

    /**
     * Progress runs from 1 to 100 percent by page: with 10 pages, index 0 gives 10% and index 9
     * gives 100%. Requires a ready page.
     */
    @Override
    protected float computeProgressPercent(PageSpan page) {
        if (!assertionsDisabled && !page.isReady()) {
            throw new AssertionError();
        }
        BookProgressModel m = (BookProgressModel) document;
        OffsetRange r = (OffsetRange) page.getStartAnchor();
        long total = m.getPageCount();
        float percent;
        // A page count of zero passes this check; with a zero count the division gives infinity or
        // NaN rather than falling through.
        if (total >= 0L)
            percent = 100F * ((float) (1L + m.getPageIndex(page)) / (float) m.getPageCount());
        // Without a page count, fall back to the offset within the document.
        else if (m.getTotalLength() != 0L)
            percent = 100F * ((float) r.getOffset() / (float) m.getTotalLength());
        else
            percent = 100F;
        return percent;
    }

    @Override
    protected PageSpan resolveLocation(OutlineNode node) {
        return document.locatePage(node.getDestination());
    }

    @Override
    protected PageLoader createPageLoader() {
        return new GiftPopupPanel(getContext(), readerState, pageSource);
    }

    @Override
    protected PageViewport createPageViewport() {
        return new DefaultPageViewport(getContext(), this);
    }

    @Override
    protected ViewCallback createCallback() {
        return new ProgressCallback();
    }

    @Override
    protected PageDescriptor createProgressModel() {
        ProgressModelImpl model = new ProgressModelImpl();
        initPageDescriptor(model);
        return model;
    }

    @Override
    protected LayoutInfo createLayoutModel() {
        LayoutOptions options = new LayoutOptions();
        initLayoutInfo(options);
        return options;
    }

    /**
     * Only non-HD builds lock orientation. Zoomed landscape reading keeps landscape through
     * TimeFormatter, and otherwise portrait is forced. HD builds use orientation value 2 instead.
     */
    @Override
    protected void updateScreenOrientation() {
        if (!ReaderEnv.get().forHd()) {
            if (readerState.isZoomed() && screenConfig.getOrientation() == ScreenOrientation.LANDSCAPE)
                TimeFormatter.requestOrientation(getActivity(), 11);
            else
                getActivity().setRequestedOrientation(1);
        }
        else {
            getActivity().setRequestedOrientation(2);
        }
    }

    /**
     * Callback for this controller's pages: never interactive, ignores visibility changes, and
     * reports the current page index.
     */
    class ProgressCallback extends ViewCallback
    {

        @Override
        public boolean isInteractive()
        {
            return false;
        }

        @Override
        public void onVisibilityChanged(boolean visible)
        {
        }

        @Override
        public int getCurrentIndex()
        {
            return getCurrentPageIndex();
        }

        ProgressCallback()
        {
            super();
        }
    }

}
