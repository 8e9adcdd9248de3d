/*
 * Web tab that loads the help URL from AppConfig and records a stats event with the value 3 on
 * each load.
 */
package app.store.payment;

import app.api.book.AppConfig;
import com.app.reader.api.stats.StatsReporter;
import app.reader.core.util.Strings;
import framework.page.PageHost;

public class SimpleUrlTabController extends WebTabController {
    public SimpleUrlTabController(PageHost context, PageCallback callback) {
        super(context, callback);
    }

    @Override
    protected void loadContent() {
        webView.loadUrl(AppConfig.getInstance().getHelpUrl());
        StatsReporter.getInstance().track(Strings.decode(""), 3);
    }

    /**
     * The empty override means a retry request takes no action in this tab.
     */
    @Override
    protected void onRetry() {
    }
}
