package app.reader.core.domain.stats;

import java.util.HashMap;
import java.util.Map;

import app.book.model.BookItem;

/**
 * The time spent reading, by book and chapter, in whole seconds, as the readers report it when a
 * book is left. It is kept for the run of the app.
 */
public class ReadTimeTracker {
    private static final ReadTimeTracker instance = new ReadTimeTracker();
    /**
     * Seconds by book id, then by chapter index.
     */
    private final Map<String, Map<Integer, Integer>> seconds = new HashMap<>();
    /**
     * One slot for each hour of the day, indexed by Calendar.HOUR_OF_DAY.
     */
    private final int[] hourly = new int[24];

    public static ReadTimeTracker getInstance() {
        return instance;
    }

    /** Adds the seconds read in the chapter of the book. */
    public synchronized void recordReading(BookItem book, int chapterIndex, int readSeconds) {
        // A book met for the first time gets its own chapter map.
        Map<Integer, Integer> chapters = seconds.get(book.getBookUuid());
        if (chapters == null) {
            chapters = new HashMap<>();
            seconds.put(book.getBookUuid(), chapters);
        }
        Integer before = chapters.get(chapterIndex);
        chapters.put(chapterIndex, (before == null ? 0 : before) + readSeconds);
        // All the seconds go to the hour of the report: 90 seconds reported at 14:00 all count in
        // hour 14, even if reading began at 13:59.
        hourly[java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)] += readSeconds;
    }

    /** The seconds read in each hour of the day (0 to 23), counted at the hour a book is left. */
    public synchronized int[] getHourlySeconds() {
        // A copy, so callers can't change the counts.
        return hourly.clone();
    }

    /** All the seconds read in every book. */
    public synchronized long getTotalSeconds() {
        // The hours receive the same seconds as the chapters, so their sum is every book's total.
        long total = 0;
        for (int value : hourly) {
            total += value;
        }
        return total;
    }

    /** All the seconds read in the book. */
    public synchronized int getReadingSeconds(BookItem book) {
        Map<Integer, Integer> chapters = seconds.get(book.getBookUuid());
        int total = 0;
        if (chapters != null) {
            for (int value : chapters.values()) {
                total += value;
            }
        }
        return total;
    }
}
