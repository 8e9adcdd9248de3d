/*
 * Routes an incoming Uri to the handler registered for its exact path. The constructor builds one
 * PageNavigator over the host, builds every handler with it, and keys each handler by its own
 * getPath value. dispatch only looks up and delegates, so all page creation and completion timing
 * live in the handlers and the navigator.
 */
package app.deeplink;

import android.net.Uri;

import java.util.HashMap;

import app.deeplink.handler.ActivityPageHandler;
import app.deeplink.handler.ConditionalTabOpener;
import app.deeplink.handler.ContentTabOpener;
import app.deeplink.handler.ContextTabOpener;
import app.deeplink.handler.PrivacyHandler;
import app.deeplink.handler.QueryRouteHandler;
import app.deeplink.handler.ReaderTabOpener;
import app.deeplink.handler.ReplacePageHandler;
import app.deeplink.handler.SearchPageHandler;
import app.deeplink.handler.SettingsHandler;
import app.deeplink.handler.StackPageHandler;
import app.deeplink.handler.TabbedTabOpener;
import app.deeplink.handler.ThumbnailTabOpener;
import app.deeplink.handler.TrackedTabOpener;
import app.deeplink.handler.WebOrContentTabOpener;
import app.deeplink.handler.WebOrErrorTabOpener;
import app.deeplink.handler.WrappedPageHandler;
import framework.page.FeatureHost;

public class UriDispatcher {
    /**
     * Keyed by the handler's path. HashMap.put replaces any entry with an equal key, so if two
     * handlers return the same path, the one registered later wins.
     */
    private final HashMap<String, DeepLinkHandler> handlers = new HashMap<>();
    private final FeatureHost host;
    private final PageNavigator navigator;

    public UriDispatcher(FeatureHost host) {
        this.host = host;
        // Built before the handlers because each handler constructor receives it.
        this.navigator = new PageNavigator(host);

        DeepLinkHandler handler;

        handler = new ThumbnailTabOpener(navigator);
        handlers.put(handler.getPath(), handler);

        handler = new ReplacePageHandler(navigator);
        handlers.put(handler.getPath(), handler);

        handler = new StackPageHandler(navigator);
        handlers.put(handler.getPath(), handler);

        handler = new ActivityPageHandler(navigator);
        handlers.put(handler.getPath(), handler);

        handler = new QueryRouteHandler(navigator);
        handlers.put(handler.getPath(), handler);

        handler = new ContextTabOpener(navigator);
        handlers.put(handler.getPath(), handler);

        handler = new PrivacyHandler(navigator);
        handlers.put(handler.getPath(), handler);

        handler = new ConditionalTabOpener(navigator);
        handlers.put(handler.getPath(), handler);

        handler = new SearchPageHandler(navigator);
        handlers.put(handler.getPath(), handler);

        handler = new SettingsHandler(navigator);
        handlers.put(handler.getPath(), handler);

        handler = new WebOrContentTabOpener(navigator);
        handlers.put(handler.getPath(), handler);

        handler = new ReaderTabOpener(navigator);
        handlers.put(handler.getPath(), handler);

        handler = new TrackedTabOpener(navigator);
        handlers.put(handler.getPath(), handler);

        handler = new WrappedPageHandler(navigator);
        handlers.put(handler.getPath(), handler);

        handler = new WebOrErrorTabOpener(navigator);
        handlers.put(handler.getPath(), handler);

        handler = new TabbedTabOpener(navigator);
        handlers.put(handler.getPath(), handler);

        handler = new ContentTabOpener(navigator);
        handlers.put(handler.getPath(), handler);
    }

    /**
     * The lookup uses uri.getPath() as an exact key, with no prefix or pattern matching. It
     * returns false without touching onDone when nothing matches, so the caller must finish that
     * case itself. True only means a handler was found; that handler decides when onDone runs.
     */
    public boolean dispatch(Uri uri, boolean smooth, Runnable onDone) {
        DeepLinkHandler handler = handlers.get(uri.getPath());
        if (handler == null) return false;

        handler.handle(host, uri, smooth, onDone);
        return true;
    }
}
