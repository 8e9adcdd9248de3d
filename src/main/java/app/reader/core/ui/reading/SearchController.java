/*
 * Supplies PageLoader with a GiftPanel as the content panel, whose top, middle and bottom views
 * fill the loader's three regions. On each page event it may also attach a HangAdController as a
 * sub-controller, and it forwards later events to that ad. Activating the controller asks
 * HangAdController to prefetch ads.
 */
package app.reader.core.ui.reading;

import android.view.View;

import app.ui.swipeback.PanelView;
import framework.page.PageHost;
import app.reader.ui.widget.FlipListener;

public class SearchController extends PageLoader {
    private GiftPanel searchBar;
    private HangAdController hangAd = null;

    public SearchController(PageHost pageHost, PdfPageView pdfPageView, PageViewport pageViewport) {
        super(pageHost, pdfPageView, pageViewport);
    }

    @Override
    protected PanelView createContent() {
        // topView, middleView and bottomView all dereference this field, so they depend on
        // createContent having run first.
        this.searchBar = new GiftPanel(getContext());
        return this.searchBar;
    }

    @Override
    public void onPageEvent(FlipListener.PageEvent pageEvent) {
        super.onPageEvent(pageEvent);
        // Attach the hanging ad lazily once ads are enabled and one is cached
        if (this.hangAd == null && this.pageView.getPageInfo().isAdEnabled() && HangAdController.hasCachedAd()) {
            // Because hangAd is checked for null, the ad is created, added to the container,
            // registered and activated at most once per controller.
            this.hangAd = new HangAdController(getContext());
            this.container.addView(this.hangAd.getContentView());
            addSubController(this.hangAd);
            activate(this.hangAd);
        }
        // The event that created the ad is forwarded to it here too, so the new ad sees the
        // current page at once.
        if (this.hangAd != null) {
            this.hangAd.onPageEvent(pageEvent);
        }
    }

    @Override
    protected View topView() {
        return this.searchBar.getTopView();
    }

    @Override
    protected View middleView() {
        return this.searchBar.getMiddleView();
    }

    @Override
    protected View bottomView() {
        return this.searchBar.getBottomView();
    }

    @Override
    protected void onActive(boolean z) {
        super.onActive(z);
        HangAdController.prefetchAds();
    }
}
