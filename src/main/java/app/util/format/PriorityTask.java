/*
 * Pairs a text with a numeric level and a flag, compares levels, and turns the text into a
 * name/values Entry for a request. Fields are final, so instances never change; create always sets
 * the flag to true, while createWithFlag lets the caller choose it.
 */
package app.util.format;

import app.reader.core.util.Strings;

public class PriorityTask {
    private final String text;
    private final int level;
    private final boolean flagged;

    private PriorityTask(String text, int level, boolean flagged) {
        this.text = text;
        this.level = level;
        this.flagged = flagged;
    }

    public static PriorityTask create(String v, int level) {
        return new PriorityTask(v, level, true);
    }

    public static PriorityTask createWithFlag(String v, int level, boolean flagged) {
        return new PriorityTask(v, level, flagged);
    }

    public boolean isFlagged() {
        return flagged;
    }

    /**
     * The comparison is strict, so neither of two tasks with equal levels counts as higher than
     * the other.
     */
    public boolean isHigherThan(PriorityTask o) {
        return level > o.level;
    }

    /**
     * Builds a new Entry on each call and puts the current time in milliseconds in the second
     * value, so payloads from separate calls can differ.
     */
    public Entry toRequestPayload() {
        Entry entry = new Entry();
        entry.name = Strings.decode("") + text;
        entry.values = new String[]{Strings.decode(""), "" + System.currentTimeMillis()};
        return entry;
    }

    public boolean isTopLevel() {
        // Only level 3 counts as top level; a higher level returns false.
        return level == 3;
    }
}
