package app.store.payment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.core.ui.scroll.RefreshStyle;
import app.reader.ui.widget.LoadingView;
import app.store.search.WebPage;
import framework.page.BasePage;
import framework.page.PageHost;

/**
 * A tab of the store: a web page of its own that it loads the first time it is active, and whose
 * scrolling it tells the store. Refreshing retries the tab.
 */
public abstract class WebTabController extends BasePage {
    protected final WebPage webView;
    private final FrameLayout frame;
    private LoadingView loadingView = null;

    public WebTabController(PageHost host, final PageCallback callback) {
        super(host);
        // The loading cover is hidden whenever the tab's page finishes loading.
        webView = new WebPage(host) {
            @Override
            protected void onPageFinished(String url) {
                hideLoading();
            }
        };
        // The tab has no title bar of its own. The page is added and activated as a child so that
        // it lives and dies with the tab.
        webView.setHasTitle(false);
        addSubController(webView);
        activate(webView);
        frame = new FrameLayout(host);
        // The frame holds the web page, and the loading view is laid over it later.
        frame.addView(webView.getContentView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(frame);
        webView.getWebView().setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // With no callback, scrolling tells no one.
                if (callback != null) {
                    callback.onTabScrolled(WebTabController.this);
                }
            }
        });
        applyRefreshStyle();
    }

    /** Loads the tab's address into its web page. */
    protected abstract void loadContent();

    protected void onRetry() {
        loadContent();
    }

    /** Which of the store's tabs this is. */
    protected int getTabId() {
        return 0;
    }

    protected void applyRefreshStyle() {
        webView.setRefreshStyle(RefreshStyle.RefreshMode.STORE);
    }

    /** Covers the tab until its page has loaded. */
    protected void showLoading(LoadingView.Kind kind) {
        // The loading view is made once, on first use. Because it is added after the web page, it
        // sits on top of it.
        if (loadingView == null) {
            loadingView = new LoadingView(getContext());
            frame.addView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        loadingView.setKind(kind);
        loadingView.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    public void refresh() {
        onRetry();
    }

    /** How far the tab's content is scrolled down. */
    public int getScrollRange() {
        // This is the vertical scroll offset in pixels, 0 at the top.
        return webView.getWebView().getScrollY();
    }

    /** The tab's page title, "" until the page has one. */
    public String getTitle() {
        return webView.getPageTitle();
    }

    @Override
    protected void onActive(boolean firstTime) {
        super.onActive(firstTime);
        // Content loads only on the first activation. Later activations keep what was loaded, and
        // refresh() loads it again.
        if (firstTime) {
            loadContent();
        }
    }
}
