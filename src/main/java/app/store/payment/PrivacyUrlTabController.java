/*
 * Web tab with id 1 that loads the privacy URL from AppConfig.
 */
package app.store.payment;

import app.api.book.AppConfig;
import com.app.reader.api.stats.StatsReporter;
import app.reader.core.util.Strings;
import framework.page.PageHost;

public class PrivacyUrlTabController extends WebTabController {
    public PrivacyUrlTabController(PageHost context, PageCallback callback) {
        super(context, callback);
    }

    @Override
    protected int getTabId() {
        return 1;
    }

    @Override
    protected void loadContent() {
        webView.loadUrl(AppConfig.getInstance().getPrivacyUrl());
        // Records a stats event with the value 3 each time the content is loaded.
        StatsReporter.getInstance().track(Strings.decode(""), 3);
    }
}
