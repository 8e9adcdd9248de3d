/*
 * Opens the link page created by PageLauncher, ignoring the Uri's contents.
 */
package app.deeplink.handler;

import android.net.Uri;

import app.reader.core.util.Strings;
import app.deeplink.DeepLinkHandler;
import app.deeplink.PageNavigator;
import app.store.payment.PageLauncher;
import framework.page.BasePage;
import framework.page.FeatureHost;
import framework.page.PageHost;

public class SearchPageHandler implements DeepLinkHandler {
    private final PageNavigator navigator;

    public SearchPageHandler(PageNavigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public String getPath() {
        return Strings.get("");
    }

    @Override
    public void handle(FeatureHost host, Uri uri, boolean smooth, Runnable onDone) {
        // The cast to PageHost throws ClassCastException for hosts that do not implement it.
        BasePage page = PageLauncher.createLinkPage((PageHost) host);
        navigator.pushPage2(page, smooth, onDone);
    }
}
