package app.reader.core.ui.reading;

import app.book.model.BookItem;
import app.pdf.layout.page.LayoutInfo;
import app.pdf.layout.page.OutlineNode;
import app.pdf.layout.page.PageDescriptor;
import app.pdf.layout.page.PageSpan;
import app.pdf.layout.page.Position;
import framework.page.PageHost;

/**
 * The reader of a serial comic (SBK): its pictures are the pages, one at a time, turned by taps;
 * progress is the page's place among the book's pages.
 */
public class SbkRenderer extends BookReaderView {
    public SbkRenderer(PageHost host, BookItem book, Position startPosition) {
        super(host, book, startPosition);
    }

    @Override
    protected float getReadPercent(PageSpan span) {
        int count = getPageCount();
        return count <= 0 ? 0f : Math.min(100f, 100f * (getPageIndex(span) + 1) / count);
    }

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
        return new PageListener();
    }

    @Override
    protected PageDescriptor createPageInfo() {
        PageDescriptor info = new PageDescriptor();
        applyPageInfo(info);
        return info;
    }

    @Override
    protected LayoutInfo createPageBounds() {
        LayoutInfo bounds = new LayoutInfo();
        applyPageBounds(bounds);
        return bounds;
    }

    @Override
    protected void updateOrientation() {
    }
}
