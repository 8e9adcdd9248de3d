package app.books.reader.domain.stats;

import app.reader.core.log.LogLevel;
import app.reader.core.log.Logger;

/**
 * Records the reader's statistic events: each one a category, a label and an action.
 */
public class Tracker {
    private static final Tracker instance = new Tracker();
    private static final String TAG = "Tracker";

    /**
     * Private, so only the one instance exists.
     */
    private Tracker() {
    }

    public static Tracker getInstance() {
        return instance;
    }

    public void logEvent(String category, String label, String action) {
        // Logged at EVENT level in one line with the three values separated by spaces, so a value
        // that holds spaces cannot be split apart again.
        Logger.getInstance().log(LogLevel.EVENT, TAG, "%s %s %s", category, label, action);
    }
}
