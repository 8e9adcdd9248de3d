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
    private final Map<String, Map<Integer, Integer>> seconds = new HashMap<>();

    public static ReadTimeTracker getInstance() {
        return instance;
    }

    /** Adds the seconds read in the chapter of the book. */
    public synchronized void recordReading(BookItem book, int chapterIndex, int readSeconds) {
        Map<Integer, Integer> chapters = seconds.get(book.getBookUuid());
        if (chapters == null) {
            chapters = new HashMap<>();
            seconds.put(book.getBookUuid(), chapters);
        }
        Integer before = chapters.get(chapterIndex);
        chapters.put(chapterIndex, (before == null ? 0 : before) + readSeconds);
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
