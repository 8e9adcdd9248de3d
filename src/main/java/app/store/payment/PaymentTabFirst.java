package app.store.payment;

import app.reader.core.common.Strings;
import app.reader.core.domain.notify.Toaster;
import app.reader.core.domain.store.AppConfig;
import app.reader.framework.host.PageHost;

public class PaymentTabFirst extends BasePage {

    public PaymentTabFirst(PageHost host,PageCallback callback) {
        super(host,callback);
    }

    @Override
    protected void loadContent() {
        webView.loadUrl(AppConfig.getInstance().getFirstUrl());
        Toaster.getInstance().show(Strings.translate(""), 3);
    }

    @Override
    protected int getTabId() {
        return 3;
    }
}
