/*
 * Opens the profile page only after the navigator's account query succeeds.
 */
package app.deeplink.handler;

import android.net.Uri;

import app.reader.core.util.Strings;
import app.deeplink.DeepLinkHandler;
import app.deeplink.PageNavigator;
import app.ui.settings.MiAccountProfilePage;
import framework.page.FeatureHost;
import framework.page.PageHost;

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
        // The page is constructed before the query runs, so it is built even when the query fails
        // and nothing is pushed.
        navigator.openPageAfterAccountCheck(new MiAccountProfilePage((PageHost) host), smooth, onDone);
    }
}
