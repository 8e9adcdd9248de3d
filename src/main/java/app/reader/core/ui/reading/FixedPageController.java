/*
 * Adapts the shared book reader view to page-based documents. It builds each page request (a
 * CacheKey) from the zoom, page margins and layout mode held in the view settings, and page bounds
 * (a PdfLayoutInfo) that are emptied for fixed layouts. Zoom is read from the settings' page field
 * and is seeded from zoomModel the first time it is unset. It creates a FixedPageView, a
 * PageContainerView over it and a PageScaleListener that drives zoom and fit changes. It also maps
 * positions to read percentages and applies screen orientation from the saved settings.
 */
package app.reader.core.ui.reading;

import android.content.pm.ActivityInfo;
import android.graphics.RectF;

import com.duokan.reader.ReaderEnv;

import app.book.model.BookItem;
import app.book.model.ReadingPosition;
import app.book.model.ViewSettings;
import app.pdf.layout.page.CacheKey;
import app.pdf.layout.page.PageStateListener;
import app.books.reader.domain.document.pdf.PdfLayoutInfo;
import app.pdf.layout.page.LayoutInfo;
import app.pdf.layout.page.OutlineNode;
import app.pdf.layout.page.PageDescriptor;
import app.pdf.layout.page.PageSpan;
import app.pdf.layout.page.Position;
import app.core.reader.ui.view.ReaderView;
import app.reader.ui.widget.TimeFormatter;
import framework.page.PageHost;
import app.reader.common.event.AutoPayEvent;

public class FixedPageController extends BookReaderView implements PageStateListener {
    /**
     * Set once when the class loads; when assertions are enabled, getReadPercent rejects a span
     * that is still busy.
     */
    static final boolean assertionsDisabled;
    static {
        assertionsDisabled = !FixedPageController.class.desiredAssertionStatus();
    }

    public FixedPageController(PageHost host, BookItem book, Position initialAddress) {
        super(host, book, initialAddress);
    }

    final FixedPageView getPageView() {
        return (FixedPageView) pageView;
    }

    final RectF[] getPageMargins() {
        return getViewSettings().getRegions();
    }

    /**
     * A page value of 0 means no zoom is stored yet, so the initial zoom from zoomModel is written
     * back into the settings. Later calls, and the zoomIn/zoomOut steps, then start from a
     * non-zero value.
     */
    private int getDefaultZoom() {
        ViewSettings ps = getViewSettings();
        int page = ps.getPage();
        if (page == 0) {
            page = zoomModel.getInitialZoom();
            ps.setPage(page);
        }
        return page;
    }

    @Override
    protected float getReadPercent(PageSpan span) {
        if (!assertionsDisabled
                && span.isBusy()) {
            throw new AssertionError();
        }
        // The span's start chapter index plus one, over the page count, gives the percentage:
        // index 4 of 10 pages gives 5 / 10 * 100 = 50. Float division means a page count of 0
        // gives infinity, which the clamp turns into 100.
        float percent = (float) (((app.pdf.layout.page.BookItem) span.getStart()).getChapterIndex() + 1L) / getPageCount() * 100f;
        return Math.max(0f, Math.min(percent, 100f));
    }

    @Override
    protected PageSpan locatePosition(OutlineNode address) {
        // Resolves the outline node by asking the document for the link at the start of the node's
        // range.
        return (PageSpan) document.linkAt(address.getRange().getStart());
    }

    @Override
    protected void applyPageInfo(PageDescriptor request) {
        CacheKey reflowRequest = (CacheKey) request;
        super.applyPageInfo(reflowRequest);
        // Runs after the base fill, so this zoom replaces whatever the base class set, including
        // the value createPageInfo assigned earlier.
        reflowRequest.zoom = getDefaultZoom();
        if (isFixedLayout()) {
            // Fixed layouts send -1 for width and height. Reflowed pages instead get a text scale
            // of zoom / document scale * 2.6; for example zoom 100 and scale 130 give 2.0.
            reflowRequest.width = -1;
            reflowRequest.height = -1;
        } else
            reflowRequest.textScale = (float) reflowRequest.zoom / document.getScale() * 2.6f;
        reflowRequest.crops = getPageMargins();
    }

    @Override
    protected void applyPageBounds(LayoutInfo bounds) {
        super.applyPageBounds(bounds);
        // Fixed layouts keep no bounds; they are cleared after the base class has filled them.
        if (isFixedLayout()) {
            ((PdfLayoutInfo) bounds).bounds = null;
        }
    }

    @Override
    protected void applyPageOrientation(ReadingPosition address) {
        super.applyPageOrientation(address);
        // The orientation is written into the settings object that is attached to the position,
        // not into a copy made here.
        address.attributes = getViewSettings();
        address.attributes.setOrientation(isLandscape()
                ? ScreenOrientation.LANDSCAPE : ScreenOrientation.PORTRAIT);
    }

    @Override
    protected void onPageShow() {
        // Runs the readiness step before the base page-show handling.
        ensureReady();
        super.onPageShow();
    }

    @Override
    public void chooseStatusBarStyle(AutoPayEvent status) {
        // In fixed layout the status flag is true only while the page view fits the page to its
        // width; reflowed pages use the base style.
        if (isFixedLayout()) {
            status.set(getPageView().getPageScaleType() == ReaderView.FitMode.MATCH_WIDTH);
        } else {
            super.chooseStatusBarStyle(status);
        }
    }

    @Override
    protected PageLoader createPageAdapter() {
        return new PageContainerView(getContext(), this, pageView);
    }

    @Override
    protected PageViewport createPageView() {
        return new FixedPageView(getContext(), this);
    }

    @Override
    protected PageListener createPageListener() {
        return new PageScaleListener(this);
    }

    @Override
    protected PageDescriptor createPageInfo() {
        CacheKey reflowRequest = new CacheKey();
        reflowRequest.zoom = getDefaultZoom();
        applyPageInfo(reflowRequest);
        return reflowRequest;
    }

    @Override
    protected LayoutInfo createPageBounds() {
        PdfLayoutInfo bounds = new PdfLayoutInfo();
        applyPageBounds(bounds);
        return bounds;
    }

    @Override
    protected void updateOrientation() {
        // Outside HD mode, the saved settings lock the screen to user landscape (through
        // TimeFormatter) or to portrait. In HD mode the user may rotate freely.
        if (!ReaderEnv.get().forHd()) {
            if (getViewSettings().getOrientation() == ScreenOrientation.LANDSCAPE) {
                TimeFormatter.requestOrientation(getActivity(), ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
            } else {
                getActivity().setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    @Override
    protected void ensureReady() {
        // Does nothing until ready is set, so calls made earlier, such as from onPageShow, skip
        // the base setup.
        if (!ready) {
            return;
        }
        super.ensureReady();
    }
}
