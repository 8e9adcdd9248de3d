package app.reader.core.ui.reading;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import app.book.model.BookItem;
import app.book.model.PageRange;
import app.privacy.AppLaunch;
import app.privacy.MainActivity;
import app.reader.core.ui.ReaderFeature;
import framework.page.FeatureHost;

/** Selecting an annotation on a book's page redraws the pages once the main thread is idle, off it. */
@RunWith(RobolectricTestRunner.class)
public class AnnotationRedrawTest {
    /**
     * Waits at most 500 × 10 ms = 5 s, idling the main looper each round. The final assert fails
     * the test if the condition never held.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void aSelectionIsRedrawnWhenIdleByTheSelectorsThreadOnly() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = (MainActivity) AppLaunch.launchAndAgree().get();
        File file = new File(activity.getFilesDir(), "frames.txt");
        Files.write(file.toPath(), "a page with a frame".getBytes());
        BookItem book = PageRange.getInstance().loadBook(file);
        FeatureHost.from(activity).queryFeature(ReaderFeature.class).openBook(book);
        final BookReaderView reader = activity.getContentController().getReader();
        // The selection needs a ready tile to take its range from.
        waitFor(() -> reader.getCurrentTile() != null && reader.getCurrentTile().isReady());
        final AnnotationSelector.SelectionHandler selection = reader.annotationSelector.selection;

        reader.selectAnnotation(reader.getCurrentTile().getRange(), true);
        // Selecting only marks a redraw as pending; the redraw itself runs later.
        assertTrue(selection.redrawPending);
        // the redraw runs on the selector's thread: the pages view scrolls to its page count (one page shown)
        // (it clears the flag before it scrolls: wait for the scroll)
        waitFor(() -> reader.getPagesView().getFlowPagesView().getScrollY() == 1);
        assertFalse(selection.redrawPending);

        // run on the main thread, a redraw does nothing
        selection.redrawPending = true;
        new RedrawRunnable(new IdleCallback(selection)).run();
        assertTrue(selection.redrawPending);
    }
}
