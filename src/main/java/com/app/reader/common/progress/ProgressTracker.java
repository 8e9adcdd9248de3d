package com.app.reader.common.progress;

import java.util.HashMap;
import java.util.Map;

import app.book.model.BookItem;

/**
 * The reading progress of serial books: for each book, the last chapter read (by the number its
 * chapter cache keeps) and the place in it where the page read ends.
 */
public class ProgressTracker {
    private static final ProgressTracker INSTANCE = new ProgressTracker();

    /**
     * Keyed by book UUID. Each array holds the chapter, then the place. Guarded by the
     * synchronized record.
     */
    private final Map<String, long[]> progress = new HashMap<>();

    public static ProgressTracker getInstance() {
        return INSTANCE;
    }

    /** Records that the book was read in the chapter up to the place. */
    public synchronized void record(BookItem book, int chapter, int place) {
        // A later record for the same book replaces the earlier one.
        progress.put(book.getBookUuid(), new long[] { chapter, place });
    }
}
