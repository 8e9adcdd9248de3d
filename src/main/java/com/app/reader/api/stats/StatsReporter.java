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

    /** A chapter listened to: the book, the chapter, for how long and where it stopped (in seconds). */
    public static void reportListen(int bookId, int chapterId, long seconds, int position) {
        // Sent as kind 0, with the values separated by spaces.
        instance.track("listen " + bookId + " " + chapterId + " " + seconds + " " + position, 0);
    }

    /** An event named by its category, action and label (the comics menu's tip); once: a page's view. */
    public void report(String category, String action, String label, boolean once) {
        // For example, once gives "1:category:action:label" at the tracker.
        track(category + ":" + action + ":" + label, once ? 1 : 0);
    }

    public void track(String event, int kind) {
        // Before the tracker has started, the event is dropped, not queued.
        EventTracker tracker = EventTracker.getInstance();
        if (tracker != null) {
            tracker.recordText(kind + ":" + event);
        }
    }
}
