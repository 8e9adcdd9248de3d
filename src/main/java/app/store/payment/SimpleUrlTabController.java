package app.store.payment;

import com.app.reader.api.book.AppConfig;
import com.app.reader.api.stats.StatsReporter;
import com.app.reader.common.Strings;
import com.app.ui.base.PageHost;

public class SimpleUrlTabController extends WebTabController {
    public SimpleUrlTabController(PageHost context, PageCallback callback) {
        super(context, callback);
    }

    @Override
    protected void loadContent() {
        webView.loadUrl(AppConfig.getInstance().getHelpUrl());
        StatsReporter.getInstance().track(Strings.decode(""), 3);
    }

    @Override
    protected void onRetry() {
    }
}
