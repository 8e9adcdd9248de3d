/*
 * Web tab with id 3 that loads the loading URL from AppConfig.
 */
package app.store.payment;

import app.api.book.AppConfig;
import com.app.reader.api.stats.StatsReporter;
import app.reader.core.util.Strings;
import framework.page.PageHost;

public class LoadingUrlTabController extends WebTabController {
    public LoadingUrlTabController(PageHost context, PageCallback callback) {
        super(context, callback);
    }

    @Override
    protected int getTabId() {
        return 3;
    }

    @Override
    protected void loadContent() {
        webView.loadUrl(AppConfig.getInstance().getLoadingUrl());
        // Records a stats event with the value 3 each time the content is loaded.
        StatsReporter.getInstance().track(Strings.decode(""), 3);
    }
}
