package app.main.domain.common.request;

import java.util.Map;
import java.util.concurrent.Future;

import app.book.model.AbstractBookState;
import app.pdf.core.callback.ResultCallback;
import app.privacy.storage.io.DiskCache;

/**
 * Where a serial's page requests could be served before they go to the chapter servers; this app
 * serves none there, so every request goes on to the servers.
 */
public class PageRequestInterceptor {
    /**
     * One shared instance, since the class keeps no state.
     */
    private static final PageRequestInterceptor instance = new PageRequestInterceptor();

    public static PageRequestInterceptor get() {
        return instance;
    }

    /** The answer to the request if it is served here, else null: the request goes on. */
    public Future intercept(AbstractBookState book, String pageKey, DiskCache cache, String cloudId, Map params,
                            ResultCallback callback) {
        // Always null here, so callers must read null as "send it on" and never wait on a Future.
        return null;
    }
}
