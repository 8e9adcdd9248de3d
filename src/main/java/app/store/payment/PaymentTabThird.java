/*
 * Runs a web tab with id 7 that loads the config's third URL into the inherited webView. It
 * reports a stats event with value 3 each time its content loads.
 */
package app.store.payment;

import app.reader.core.util.Strings;
import com.app.reader.api.stats.StatsReporter;
import app.api.book.AppConfig;
import framework.page.PageHost;

public class PaymentTabThird extends WebTabController {

    public PaymentTabThird(PageHost host,PageCallback callback) {
        super(host,callback);
    }

    @Override
    protected void loadContent() {
        webView.loadUrl(AppConfig.getInstance().getThirdUrl());
        StatsReporter.getInstance().track(Strings.translate(""), 3);
    }

    @Override
    protected int getTabId() {
        return 7;
    }
}
