/*
 * Picks the rank page or the help page from one query parameter of the Uri. A missing or empty
 * parameter, and every value other than the one mapped to index 0, ends on the help page.
 */
package app.deeplink.handler;

import android.net.Uri;
import android.text.TextUtils;

import app.reader.core.util.Strings;
import app.deeplink.DeepLinkHandler;
import app.deeplink.PageNavigator;
import app.store.payment.PageLauncher;
import framework.page.BasePage;
import framework.page.FeatureHost;
import framework.page.PageHost;

public class QueryRouteHandler implements DeepLinkHandler {
    private final PageNavigator navigator;

    public QueryRouteHandler(PageNavigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public String getPath() {
        return Strings.get("");
    }

    @Override
    public void handle(FeatureHost host, Uri uri, boolean smooth, Runnable onDone) {
        // getQueryParameter yields null when the parameter is absent, which the isEmpty check
        // below treats the same as an empty value.
        String type = uri.getQueryParameter(Strings.get(""));
        BasePage page;
        if (TextUtils.isEmpty(type)) {
            page = PageLauncher.createHelpPage((PageHost) host);
        } else {
            // Stays -1 for any value that matches no candidate below.
            int typeIndex = -1;
            // The string hash narrows the value to one candidate, and equals confirms it. A value
            // whose hash is 50 and that equals that branch's string becomes index 0, while a hash
            // collision with unequal text keeps -1.
            int hashCode = type.hashCode();
            if (hashCode != 1567) {
                switch (hashCode) {
                    case 48:
                        if (type.equals(Strings.get(""))) {
                            typeIndex = 1;
                        }
                        break;
                    case 49:
                        if (type.equals(Strings.get(""))) {
                            typeIndex = 2;
                        }
                        break;
                    case 50:
                        if (type.equals(Strings.get(""))) {
                            typeIndex = 0;
                        }
                        break;
                    default:
                        break;
                }
            } else if (type.equals(Strings.get(""))) {
                typeIndex = 3;
            }
            // Index 0 opens the rank page; every other value falls back to the help page.
            page = typeIndex != 0 ? PageLauncher.createHelpPage((PageHost) host)
                    : PageLauncher.createRankPage((PageHost) host);
        }
        navigator.pushPage2(page, smooth, onDone);
    }
}
