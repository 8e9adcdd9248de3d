/*
 * Sets up the comic web tab: loading shows the comic loading view, opens the configured comic URL
 * in the web view and reports a stats event. The tab also reports id 5 and switches its web view
 * to the comic refresh mode.
 */
package app.store.payment;

import com.app.reader.api.stats.StatsReporter;
import app.api.book.AppConfig;
import app.reader.ui.widget.LoadingView;
import app.reader.core.util.Strings;
import framework.page.PageHost;
import app.core.ui.scroll.RefreshStyle;

public class ComicPage extends WebTabController {

    public ComicPage(PageHost host, PageCallback callback) {
        super(host, callback);
    }

    @Override
    protected void loadContent() {
        showLoading(LoadingView.Kind.COMIC);
        webView.loadUrl(AppConfig.getInstance().getComicUrl());
        StatsReporter.getInstance().track(Strings.text(""), 3);
    }

    @Override
    protected int getTabId() {
        return 5;
    }

    @Override
    protected void applyRefreshStyle() {
        // The web view may not exist yet, so the refresh mode is applied only once it does.
        if (webView != null) {
            webView.setRefreshStyle(RefreshStyle.RefreshMode.COMIC);
        }
    }

}
