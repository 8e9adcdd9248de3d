package app.reader;

import android.content.Context;
import android.webkit.WebView;

import app.core.ui.scroll.ListView2;

/**
 * The web view of a store page: its type (0, a page of its own; 1, a part of a native page that
 * scrolls it), its pull past the top and whether a pull down refreshes it.
 */
public class PageWebView extends WebView {
    /**
     * 0 by default: a page of its own, with its own scroll bar.
     */
    private int webViewType = 0;
    /**
     * Pulling down refreshes by default.
     */
    private boolean pullDownRefreshEnabled = true;

    public PageWebView(Context context) {
        super(context);
    }

    /** A view that is part of a native page leaves the scrolling to the page: it shows no scroll bar. */
    public void setWebViewType(int type) {
        webViewType = type;
        // Every type but 0 hides the vertical scroll bar.
        setVerticalScrollBarEnabled(type == 0);
    }

    public int getWebViewType() {
        return webViewType;
    }

    public void setVerticalOverScrollMode(ListView2.ScrollMode mode) {
        // Only NEVER turns over-scroll off; every other mode lets it show where the content
        // scrolls.
        setOverScrollMode(mode == ListView2.ScrollMode.NEVER ? OVER_SCROLL_NEVER : OVER_SCROLL_IF_CONTENT_SCROLLS);
    }

    public void setPullDownRefreshEnabled(boolean enabled) {
        pullDownRefreshEnabled = enabled;
    }

    public boolean isPullDownRefreshEnabled() {
        return pullDownRefreshEnabled;
    }
}
