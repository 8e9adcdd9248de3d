package app.reader.core.ui.reading;

import android.view.View;

import app.core.base.page.PageHost;
import app.core.reader.common.ui.SwipeContainer;
import app.reader.ui.widget.FlipListener;

public class SearchController extends PageLoader {
    private SearchBarLayout searchBar;
    private HangAdController hangAd = null;

    public SearchController(PageHost pageHost, PdfPageView pdfPageView, PageViewport pageViewport) {
        super(pageHost, pdfPageView, pageViewport);
    }

    @Override
    protected SwipeContainer createContainer() {
        this.searchBar = new SearchBarLayout(getContext());
        return this.searchBar;
    }

    @Override
    public void onPageEvent(FlipListener.PageEvent pageEvent) {
        super.onPageEvent(pageEvent);
        // Attach the hanging ad lazily once ads are enabled and one is cached
        if (this.hangAd == null && this.pageView.getPageInfo().isAdEnabled() && HangAdController.hasCachedAd()) {
            this.hangAd = new HangAdController(getContext());
            this.container.addView(this.hangAd.getContentView());
            addSubController(this.hangAd);
            activate(this.hangAd);
        }
        if (this.hangAd != null) {
            this.hangAd.onPageEvent(pageEvent);
        }
    }

    @Override
    protected View getLeftView() {
        return this.searchBar.getLeftView();
    }

    @Override
    protected View getCenterView() {
        return this.searchBar.getCenterView();
    }

    @Override
    protected View getRightView() {
        return this.searchBar.getRightView();
    }

    @Override
    protected void onActive(boolean z) {
        super.onActive(z);
        HangAdController.prefetchAds();
    }
}
