package app.client.reader.stats;

import app.http.HttpResponse;
import app.http.Metadata;
import app.reader.core.log.LogLevel;
import app.reader.core.log.Logger;

/**
 * Records how the store's calls went: each failed call is logged with its status.
 */
public final class Analytics {
    private static final Analytics instance = new Analytics();

    private Analytics() {
    }

    public static Analytics getInstance() {
        return instance;
    }

    public void record(HttpResponse response, Metadata result) {
        if (result != null && result.statusCode != 0) {
            Logger.getInstance().log(LogLevel.WARNING, "store", "call failed: %d %s",
                    result.statusCode, result.reason);
        }
    }
}
