package app.deeplink.handler;

import android.net.Uri;

import app.common.Strings;
import app.deeplink.DeepLinkHandler;
import app.deeplink.PageNavigator;
import app.ui.settings.AccountProfilePage;
import framework.page.FeatureHost;

public class WrappedPageHandler implements DeepLinkHandler {
    private final PageNavigator navigator;

    public WrappedPageHandler(PageNavigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public String getPath() {
        return Strings.get("");
    }

    @Override
    public void handle(FeatureHost host, Uri uri, boolean smooth, Runnable onDone) {
        navigator.openPageAfterAccountCheck(new AccountProfilePage(host), smooth, onDone);
    }
}
