package com.app.reader.api.stats;

import app.analytics.event.EventTracker;

/**
 * The store tabs' tracker: it hands each event, with the kind of view that saw it, to the app's
 * event tracker once that has started.
 */
public class StatsReporter {
    private static final StatsReporter instance = new StatsReporter();

    public static StatsReporter getInstance() {
        return instance;
    }

    public void track(String event, int kind) {
        EventTracker tracker = EventTracker.getInstance();
        if (tracker != null) {
            tracker.recordText(kind + ":" + event);
        }
    }
}
