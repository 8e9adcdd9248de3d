package app.client.reader.ui.settings;

import app.reader.core.domain.stats.ReadTimeTracker;

/**
 * The user's reading time as the shelf's header and the reading-time page show it: all the seconds
 * read, and their spread over the hours of the day.
 */
public class ReadingTime {
    /**
     * Both values are read from the tracker on each call; nothing is kept here.
     */
    public long getReadSeconds() {
        return ReadTimeTracker.getInstance().getTotalSeconds();
    }

    public int[] getHourlySeconds() {
        return ReadTimeTracker.getInstance().getHourlySeconds();
    }
}
