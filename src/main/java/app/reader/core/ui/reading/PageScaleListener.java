/*
 * Turns reader gestures and menu choices into changes to the FixedPageController's view settings
 * and page view. Fit mode, margins and zoom steps each update the settings, then push a rebuilt
 * page request through updatePage and refresh. Zoom levels come from the controller's zoomModel
 * and are stored in the settings' page field. Toggling fit-to-width also reopens or reloads the
 * document at the position that was showing.
 */
package app.reader.core.ui.reading;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;

import app.book.model.ViewSettings;
import app.pdf.layout.page.PageRange;
import app.pdf.layout.page.PageSpan;
import app.pdf.layout.page.Position;
import app.core.reader.ui.view.ReaderView;

class PageScaleListener extends BookReaderView.PageListener {
    final FixedPageController outer;
    private boolean fitToWidth = true;

    public PageScaleListener(FixedPageController controller) {
        // A qualified superclass call, needed because PageListener is an inner class that must be
        // bound to the controller instance.
        controller.super();
        outer = controller;
        // The settings' visible flag overrides the field's default of true.
        fitToWidth = outer.getViewSettings().isVisible();
    }

    @Override
    public void onScaleTypeChanged(ReaderView.FitMode type) {
        ViewSettings ps = outer.getViewSettings();
        ps.setFitMode(type);
        outer.getPageView().setPageScaleType(type);
        refresh();
    }

    @Override
    public void onMarginsChanged(RectF[] margins) {
        ViewSettings ps = outer.getViewSettings();
        ps.setRegions(margins);
        // The margins are saved to the settings first so that getPageMargins, and createPageInfo's
        // crops, read the new values.
        outer.getPageView().setPageContentMargins(outer.getPageMargins());
        outer.updatePage(outer.createPageInfo(), null);
        refresh();
    }

    @Override
    public ViewSettings getPageZoomState() {
        FixedPageView view = ((FixedPageView) outer.pageView);
        ViewSettings ps = outer.getViewSettings();
        // Writes the live zoom factor, and in fit-to-width mode the visible rect's top-left
        // offset, into the settings before returning them.
        ps.setScale(view.getZoomFactor());
        if (isFitToWidth()) {
            Rect visibleRect = view.getCurrentPageVisiableRect();
            ps.setOffset(visibleRect.left, visibleRect.top);
        }
        return ps;
    }

    @Override
    public void setFitToWidth(boolean fitToWidth) {
        // An unchanged flag returns early, so the document is not reopened.
        if (this.fitToWidth == fitToWidth) {
            return;
        }
        // The position is captured before the presenter is emptied; after that it can no longer be
        // read from the view.
        PageSpan pos = getCurrentPagePosition();
        outer.getPageView().getShowingDocPresenter().open((PageRange) null, (Position) null);
        this.fitToWidth = fitToWidth;
        if (this.fitToWidth) {
            outer.getPageView().enablePageFitting();
        } else {
            outer.getPageView().disablePageFitting();
        }
        outer.updatePage(outer.createPageInfo(), outer.createPageBounds());
        // If no document is loaded, the document is opened at the saved position and the book's
        // notes are reattached; otherwise it is reloaded at that position.
        if (outer.getPageView().getShowingDocPresenter().getDocument() == null) {
            outer.getPageView().getShowingDocPresenter().open(outer.document, pos);
            outer.getPageView().getShowingDocPresenter().setAnnotations(outer.book.getNotes());
        } else {
            reloadAt(pos);
        }
        // The flag is saved and listeners are notified only after the page has been rebuilt.
        outer.getViewSettings().setVisible(fitToWidth);
        outer.notifyChanged();
    }

    @Override
    public boolean isFixedPage() {
        return false;
    }

    @Override
    public boolean isFitToWidth() {
        return fitToWidth;
    }

    @Override
    public boolean isScrollable() {
        return false;
    }

    @Override
    public boolean zoomIn() {
        ViewSettings ps = outer.getViewSettings();
        int page = ps.getPage();
        int next = outer.zoomModel.getNextZoom(page);
        // A step that is not larger means the zoom is already at its maximum: for example, page
        // 150 with next 200 stores 200, while next 150 returns false with nothing changed.
        // canZoomIn applies the same test.
        if (next <= page) {
            return false;
        }
        ps.setPage(next);
        outer.updatePage(outer.createPageInfo(), null);
        refresh();

        return true;
    }

    @Override
    public int getBackgroundColor() {
        // Black behind fit-to-width pages, transparent otherwise.
        return isFitToWidth() ? Color.BLACK : Color.TRANSPARENT;
    }

    @Override
    public boolean zoomOut() {
        ViewSettings ps = outer.getViewSettings();
        int page = ps.getPage();
        int prev = outer.zoomModel.getPrevZoom(page);
        if (prev >= page) {
            return false;
        }
        ps.setPage(prev);
        outer.updatePage(outer.createPageInfo(), null);
        refresh();

        return true;
    }

    @Override
    public boolean canZoomIn() {
        int page = outer.getViewSettings().getPage();
        return outer.zoomModel.getNextZoom(page) > page;
    }

    @Override
    public boolean canZoomOut() {
        int page = outer.getViewSettings().getPage();
        return outer.zoomModel.getPrevZoom(page) < page;
    }

    @Override
    public boolean isAnimated() {
        return false;
    }
}
