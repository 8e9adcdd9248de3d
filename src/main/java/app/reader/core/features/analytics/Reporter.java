/*
 * Logs how fetching the early-access settings ended, through the shared Logger under one tag: a
 * success as an EVENT line, a failure as a WARNING line that carries the given reason.
 */
package app.reader.core.features.analytics;

import app.reader.core.log.LogLevel;
import app.reader.core.log.Logger;

/** Reports how fetching the early-access settings went. */
public class Reporter {
    private static final Reporter instance = new Reporter();
    private static final String TAG = "early_access";

    public static Reporter getInstance() {
        return instance;
    }

    public void reportSuccess() {
        Logger.getInstance().log(LogLevel.EVENT, TAG, "settings fetched");
    }

    public void reportError(String reason) {
        Logger.getInstance().log(LogLevel.WARNING, TAG, "settings not fetched: %s", reason);
    }
}
