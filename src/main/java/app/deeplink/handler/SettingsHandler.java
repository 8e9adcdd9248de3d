/*
 * Pushes a SignInStatusController page built directly from the host, ignoring the Uri.
 */
package app.deeplink.handler;

import android.net.Uri;

import app.bookshelf.explorer.SignInStatusController;
import app.reader.core.util.Strings;
import app.deeplink.DeepLinkHandler;
import app.deeplink.PageNavigator;
import framework.page.FeatureHost;
import framework.page.PageHost;

public class SettingsHandler implements DeepLinkHandler {
    private final PageNavigator navigator;

    public SettingsHandler(PageNavigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public String getPath() {
        return Strings.get("");
    }

    @Override
    public void handle(FeatureHost host, Uri uri, boolean smooth, Runnable onDone) {
        // The controller is pushed like any page, which requires the host to be a PageHost.
        SignInStatusController page = new SignInStatusController((PageHost) host);
        navigator.pushPage2(page, smooth, onDone);
    }
}
