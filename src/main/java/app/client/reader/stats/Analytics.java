package app.client.reader.stats;

import android.content.Context;

import com.duokan.reader.ReaderEnv;
import com.xiaomi.stat.MiStatParams;

import app.books.reader.domain.stats.Tracker;
import app.http.HttpResponse;
import app.http.Metadata;
import app.reader.core.log.LogLevel;
import app.reader.core.log.Logger;

/**
 * Records how the store's calls went (each failed call is logged with its status) and the app's
 * statistic values and events, which go to the {@link Tracker}.
 */
public final class Analytics {
    private static final Analytics instance = new Analytics();

    private Analytics() {
    }

    public static Analytics get() {
        return getInstance();
    }

    public static Analytics getInstance() {
        return instance;
    }

    public void record(HttpResponse response, Metadata result) {
        // A null result or a status of 0 logs nothing; any other status logs a warning with its
        // reason.
        if (result != null && result.statusCode != 0) {
            Logger.getInstance().log(LogLevel.WARNING, "store", "call failed: %d %s",
                    result.statusCode, result.reason);
        }
    }

    /** A named value, such as a duration's range. */
    public void recordValue(String name, String value) {
        Tracker.getInstance().logEvent(name, value, "");
    }

    /** An event of a category, with its parameters. */
    public void recordEvent(String category, String key, MiStatParams params) {
        // The parameters go as their string form, "null" when none are given.
        Tracker.getInstance().logEvent(category, key, String.valueOf(params));
    }

    /** A tap on the newer version that the about page offers, with that version. */
    public void report(Context context) {
        // Logged with the app's package name as category and the newer version as its label.
        Tracker.getInstance().logEvent(context.getPackageName(), "update", String.valueOf(ReaderEnv.get().getNewVersion()));
    }

    /** An event of a category, with its label. */
    public void log(String category, String action, String label) {
        Tracker.getInstance().logEvent(category, action, label);
    }

    public void track(String category, String action) {
        logEvent(category, action);
    }

    public void logEvent(String category, String action) {
        // The action goes in the label's place and the action slot stays empty, so this differs
        // from log(category, action, label).
        Tracker.getInstance().logEvent(category, "", action);
    }

    /** An event of a category with its values: each name and value as a label and action. */
    public void logEventMap(String category, java.util.Map<String, String> values) {
        // One tracker event per entry; an empty map logs nothing.
        for (java.util.Map.Entry<String, String> value : values.entrySet()) {
            Tracker.getInstance().logEvent(category, value.getKey(), value.getValue());
        }
    }
}
