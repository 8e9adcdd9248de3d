/*
 * Sends touch gestures to the pages frame of an opened text book and counts the bookmark notes the
 * book holds. Gestures are built from raw MotionEvents dispatched to the view, and each is
 * followed by two seconds of main-looper time so posted work finishes before counting. The steps
 * depend on their order: a shallow pull, then a near-full-height pull that adds one bookmark at
 * the current page's start, then two taps that turn forward and back without touching it, then a
 * second deep pull on the same page that removes it.
 */
package app.reader.core.ui.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import app.book.model.BookItem;
import app.book.model.BookmarkAnnotation;
import app.book.model.Note;
import app.book.model.PageRange;
import app.privacy.AppLaunch;
import app.privacy.MainActivity;
import app.reader.core.ui.ReaderFeature;
import framework.page.FeatureHost;

/**
 * Pulling a text book's page down far enough bookmarks it; pulling it down again takes the bookmark off;
 * a tap after a pull turns the page and leaves the bookmarks as they were.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkPullDownTest {
    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Polls up to 500 times with a 10 ms sleep and a main-looper idle between checks, about five
     * seconds at most, then fails through assertTrue if the condition never held.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A downward drag from the top of the pages to the given depth, in steps, then the release. */
    private static void pullDown(View pages, float depth) {
        long now = SystemClock.uptimeMillis();
        float x = pages.getWidth() / 2f;
        pages.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Moves start at y 30 and step by 20 while not past the depth, so a depth of 80 sends
        // moves at 30, 50 and 70; the release then lands at the exact depth.
        for (int y = 30; y <= depth; y += 20) {
            pages.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pages.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, x, depth, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Counts only BookmarkAnnotation notes; any other kind of note the book holds is ignored.
     */
    private static int bookmarks(BookItem book) {
        int count = 0;
        for (Note note : book.getNotes()) {
            if (note instanceof BookmarkAnnotation) {
                count++;
            }
        }
        return count;
    }

    /**
     * Down and up 50 ms apart at the view's vertical middle; the x position decides which side is
     * tapped.
     */
    private static void tap(View pages, float x) {
        long now = SystemClock.uptimeMillis();
        pages.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, pages.getHeight() / 2f, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, pages.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void aPullDownOverAPageBookmarksItATapBetweenOnlyTurnsThePageAndASecondPullTakesTheBookmarkOff() throws Exception {
        MainActivity activity = (MainActivity) AppLaunch.launchAndAgree().get();
        File file = new File(activity.getFilesDir(), "marks.txt");
        // Two lines of 999 characters give the text more than one page, so the tap to the right
        // has a second page to turn to.
        Files.write(file.toPath(), ("a".repeat(999) + "\n" + "b".repeat(999)).getBytes());
        BookItem book = PageRange.getInstance().loadBook(file);
        FeatureHost.from(activity).queryFeature(ReaderFeature.class).openBook(book);
        final BookReaderView reader = activity.getContentController().getReader();
        waitFor(() -> reader.getCurrentTile() != null && reader.getCurrentTile().isReady());
        View pages = reader.getPagesView().getPagesFrameView();

        // A short pull does not reach the bookmark.
        pullDown(pages, 80);
        assertEquals(0, bookmarks(book));

        // Pulling to 10 pixels above the bottom reaches the bookmark, which must start where the
        // page shown starts.
        pullDown(pages, pages.getHeight() - 10);
        assertEquals(1, bookmarks(book));
        BookmarkAnnotation mark = (BookmarkAnnotation) book.getNotes()[0];
        assertEquals(reader.getCurrentPage().getStart(), mark.getStartPoint());

        // A tap on the right turns to page 2 and ends no pull a second time.
        tap(pages, pages.getWidth() * 0.9f);
        waitFor(() -> reader.getCurrentPageIndex() == 1 && reader.getCurrentTile().isReady());
        assertEquals(1, bookmarks(book));
        // The bookmark keeps the first page's start point, so the tap neither removed it nor added
        // one for the new page.
        assertEquals(mark.getStartPoint(), ((BookmarkAnnotation) book.getNotes()[0]).getStartPoint());
        tap(pages, pages.getWidth() * 0.1f);
        waitFor(() -> reader.getCurrentPageIndex() == 0 && reader.getCurrentTile().isReady());
        assertEquals(1, bookmarks(book));

        // Back on the first page, the same deep pull removes the existing bookmark instead of
        // adding a second one.
        pullDown(pages, pages.getHeight() - 10);
        assertEquals(0, bookmarks(book));
    }
}
