/*
 * Checks that closing a reader records reading time in whole seconds. The test opens a one-word
 * text book in a ReadingProgressController and moves the reader's start time 4500 ms into the
 * past. It then closes the reader and expects the callback to run, the reader to be released and
 * the tracker to show 4 seconds. A second close, once the book stops counting as being read, must
 * leave the 4 seconds unchanged.
 */
package app.reader.core.ui.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.book.model.BookItem;
import app.book.model.PageRange;
import app.privacy.AppLaunch;
import app.reader.core.domain.stats.ReadTimeTracker;
import framework.page.PageHost;

/** Leaving a book records the time read in whole seconds. */
@RunWith(RobolectricTestRunner.class)
public class ReadTimeTest {
    @Test
    public void leavingABookAfter4500msRecords4Seconds() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        File file = new File(activity.getFilesDir(), "timed.txt");
        Files.write(file.toPath(), "text".getBytes());
        BookItem book = PageRange.getInstance().loadBook(file);
        BookReaderView reader = new ReadingProgressController(new PageHost(activity), book, null);
        // Opening is what marks the book as being read, which the close path needs before it
        // records time.
        reader.open();
        assertTrue(book.isReading());
        // Moves the start time back so the reader looks 4.5 s old. The 4 s expected below shows
        // the time is truncated, not rounded.
        reader.startTime = System.currentTimeMillis() - 4500;
        // A one-element array lets the lambda set a flag that the test can read afterwards.
        final boolean[] next = {false};
        reader.close(() -> next[0] = true);
        // Runs the main-thread work that close posts, including the callback.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(next[0]);
        assertTrue(reader.isReleased());
        assertEquals(4, ReadTimeTracker.getInstance().getReadingSeconds(book));
        // Once closed, the book is not being read: leaving again records nothing.
        for (int i = 0; i < 100 && book.isReading(); i++) {
            // Polls for up to about a second, idling the main looper each time, until the book
            // stops counting as being read.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(book.isReading());
        // A second close with a null callback must not add time or fail.
        reader.close(null);
        assertEquals(4, ReadTimeTracker.getInstance().getReadingSeconds(book));
    }
}
