/*
 * Supplies the reading view with progress figures, outline lookups, its page, listener, descriptor
 * and layout objects, and the activity orientation. The base view calls these overrides. The
 * document field is cast to BookProgressModel, so it must be one here.
 */
package app.reader.core.ui.reading;

import com.duokan.reader.ReaderEnv;

import app.pdf.layout.page.LayoutInfo;
import app.pdf.layout.page.OutlineNode;
import app.pdf.layout.page.PageDescriptor;
import app.pdf.layout.page.PageSpan;
import app.pdf.layout.page.Position;
import app.pdf.render.pagepair.BookProgressModel;
import app.pdf.render.pagepair.LayoutOptions;
import app.pdf.layout.page.PageStateListener;
import app.pdf.render.pagepair.Offset;
import app.pdf.render.pagepair.ProgressModelImpl;
import app.book.model.BookItem;
import app.reader.ui.widget.TimeFormatter;
import framework.page.PageHost;

public class ReadingProgressController
        extends BookReaderView
        implements PageStateListener {
    /**
     * True when assertions are disabled for this class, so the busy-page check below runs only
     * when assertions are enabled.
     */
    static final boolean assertionsDisabled = !ReadingProgressController.class
            .desiredAssertionStatus();

    public ReadingProgressController(PageHost host, BookItem bookItem, Position startPosition) {
        super(host, bookItem, startPosition);
    }

    /**
     * Progress is one-based: page index 4 of 10 pages gives 100 * 5 / 10 = 50. With a negative
     * page count, an offset of 250 in a book of size 1000 gives 25, and a book size of zero gives
     * 100.
     */
    @Override
    protected float getReadPercent(PageSpan page) {
        // The page must not be busy when its progress is read.
        if (!assertionsDisabled && page.isBusy()) {
            throw new AssertionError();
        }
        BookProgressModel m = (BookProgressModel) document;
        Offset r = (Offset) page.getStart();
        long total = getPageCount();
        float percent;
        if (total >= 0L)
            percent = 100F * ((float) (1L + getPageIndex(page)) / (float) getPageCount());
        // Without a page count, fall back to the offset within the document.
        else if (m.getBookSize() != 0L)
            percent = 100F * ((float) r.getValue() / (float) m.getBookSize());
        else
            percent = 100F;
        return percent;
    }

    /**
     * Resolves an outline entry by following its destination link in the document and casting the
     * result to the page type.
     */
    @Override
    protected PageSpan locatePosition(OutlineNode node) {
        return (PageSpan) document.linkAt(node.getDestination());
    }

    @Override
    protected PageLoader createPageAdapter() {
        return new GiftPopupPanel(getContext(), this, pageView);
    }

    @Override
    protected PageViewport createPageView() {
        return new DefaultPageViewport(getContext(), this);
    }

    @Override
    protected PageListener createPageListener() {
        return new ProgressCallback();
    }

    /**
     * Both factories build a concrete object and let the base class fill it before returning it.
     */
    @Override
    protected PageDescriptor createPageInfo() {
        ProgressModelImpl model = new ProgressModelImpl();
        applyPageInfo(model);
        return model;
    }

    @Override
    protected LayoutInfo createPageBounds() {
        LayoutOptions options = new LayoutOptions();
        applyPageBounds(options);
        return options;
    }

    /**
     * When ReaderEnv does not report forHd, TimeFormatter requests the orientation only when the
     * view is zoomed and set to landscape. When forHd is reported, one fixed orientation is
     * requested.
     */
    @Override
    protected void updateOrientation() {
        if (!ReaderEnv.get().forHd()) {
            if (isZoomed() && getViewSettings().getOrientation() == ScreenOrientation.LANDSCAPE)
                TimeFormatter.requestOrientation(getActivity(), 11);
            else
                getActivity().setRequestedOrientation(1);
        }
        else {
            getActivity().setRequestedOrientation(2);
        }
    }

    /**
     * Reports itself as not interactive, ignores visibility changes and forwards the enclosing
     * view's current page index.
     */
    class ProgressCallback extends PageListener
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
