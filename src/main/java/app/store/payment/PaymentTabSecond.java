/*
 * Runs a web tab with id 4 that loads the config's second URL into the inherited webView. It
 * reports a stats event with value 3 each time its content loads.
 */
package app.store.payment;

import app.reader.core.util.Strings;
import com.app.reader.api.stats.StatsReporter;
import app.api.book.AppConfig;
import framework.page.PageHost;

public class PaymentTabSecond extends WebTabController {

    public PaymentTabSecond(PageHost host,PageCallback callback) {
        super(host,callback);
    }

    @Override
    protected void loadContent() {
        webView.loadUrl(AppConfig.getInstance().getSecondUrl());
        StatsReporter.getInstance().track(Strings.translate(""), 3);
    }

    @Override
    protected int getTabId() {
        return 4;
    }
}
