/*
 * Opens a consent page, but only after the privacy check reports agreement. The page is built
 * lazily inside the callback, so nothing is created before the check answers.
 */
package app.deeplink.handler;

import android.net.Uri;

import app.reader.core.util.Strings;
import app.deeplink.DeepLinkHandler;
import app.deeplink.PageNavigator;
import app.privacy.PrivacyManager2;
import app.ui.settings.ConsentPage;
import framework.page.FeatureHost;
import framework.page.PageHost;

public class PrivacyHandler implements DeepLinkHandler {
    private final PageNavigator navigator;

    public PrivacyHandler(PageNavigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public String getPath() {
        return Strings.get("");
    }

    @Override
    public void handle(FeatureHost host, Uri uri, boolean smooth, Runnable onDone) {
        // Asynchronous check; handle returns before any page is pushed.
        PrivacyManager2.getInstance().checkPrivacyAgreed(new PrivacyManager2.PrivacyCallback() {
            @Override
            public void onOk() {
                // The false flag is passed to the ConsentPage constructor; ReplacePageHandler and
                // StackPageHandler differ from each other in the same kind of flag.
                ConsentPage page = new ConsentPage((PageHost) host, false);
                navigator.pushPage2(page, smooth, onDone);
            }

            @Override
            public void onNo() {
            }
        }, Strings.get(""));
    }
}
