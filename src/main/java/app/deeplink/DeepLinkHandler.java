/*
 * Contract for a handler that serves one deep-link path.
 */
package app.deeplink;

import android.net.Uri;

import framework.page.FeatureHost;

public interface DeepLinkHandler {
    String getPath();

    void handle(FeatureHost host, Uri uri, boolean smooth, Runnable onDone);
}
