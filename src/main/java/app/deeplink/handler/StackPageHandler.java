/*
 * Pushes a MessagePage built with its flag set to false.
 */
package app.deeplink.handler;

import android.net.Uri;

import app.reader.core.util.Strings;
import app.deeplink.DeepLinkHandler;
import app.deeplink.PageNavigator;
import app.ui.settings.MessagePage;
import framework.page.FeatureHost;
import framework.page.PageHost;

public class StackPageHandler implements DeepLinkHandler {
    private final PageNavigator navigator;

    public StackPageHandler(PageNavigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public String getPath() {
        return Strings.get("");
    }

    @Override
    public void handle(FeatureHost host, Uri uri, boolean smooth, Runnable onDone) {
        // Differs from ReplacePageHandler only in this constructor flag.
        MessagePage page = new MessagePage((PageHost) host, false);
        navigator.pushPage2(page, smooth, onDone);
    }
}
