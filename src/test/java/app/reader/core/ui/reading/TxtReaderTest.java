package app.reader.core.ui.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.book.model.BookItem;
import app.book.model.PageRange;
import app.privacy.AppLaunch;
import framework.page.PageHost;

@RunWith(RobolectricTestRunner.class)
public class TxtReaderTest {
    /** Runs the main looper until the condition holds (the engine lays out on its own threads). */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void aTextBookShowsItsFirstPage() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        File file = new File(activity.getFilesDir(), "tale.txt");
        Files.write(file.toPath(), "Once upon a time.\nThe end.\n".getBytes(StandardCharsets.UTF_8));
        BookItem book = PageRange.getInstance().loadBook(file);

        final ReadingProgressController reader = new ReadingProgressController(new PageHost(activity), book, null);
        activity.setContentView(reader.getContentView());
        reader.open();
        waitFor(() -> reader.getCurrentTile() != null && reader.getCurrentTile().isReady());
        assertEquals("Once upon a time.\nThe end.\n", reader.getCurrentTile().getText().toString());
        assertEquals(0, reader.getCurrentPageIndex());
        reader.releaseResources();
    }

    private static void tap(android.view.View view, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aRightMarginTapTurnsThePageAndACentreTapShowsTheMenu() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        File file = new File(activity.getFilesDir(), "long.txt");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            text.append(String.valueOf((char) ('a' + i)).repeat(999)).append('\n');
        }
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        BookItem book = PageRange.getInstance().loadBook(file);
        final ReadingProgressController reader = new ReadingProgressController(new PageHost(activity), book, null);
        activity.setContentView(reader.getContentView());
        reader.open();
        waitFor(() -> reader.getCurrentTile() != null && reader.getCurrentTile().isReady() && reader.getPageCount() == 10);
        // Ten pages: the first is 10% of the book.
        assertEquals(10f, reader.getProgress(), 0.01f);

        android.view.View pages = reader.getPagesView().getPagesFrameView();
        assertTrue(pages.getWidth() > 0);
        tap(pages, pages.getWidth() * 0.9f, pages.getHeight() / 2f);
        waitFor(() -> reader.getCurrentTile().isReady());
        assertEquals(1, reader.getCurrentPageIndex());
        assertTrue(reader.getCurrentTile().getText().toString().startsWith("bbb"));
        assertEquals(20f, reader.getProgress(), 0.01f);

        assertFalse(reader.isMenuShowing());
        tap(pages, pages.getWidth() / 2f, pages.getHeight() / 2f);
        assertTrue(reader.isMenuShowing());
        assertNotNull(reader.getMenu().getContentView().getParent());
        reader.releaseResources();
    }
}
