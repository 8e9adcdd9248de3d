/*
 * Checks the prompt shown when the reader leaves a book that is not on the shelf. The readAndLeave
 * helper opens a text file wrapped in an unshelved book through the reader feature and waits until
 * its first tile is ready. It then opens a second, shelved file, which brings up the prompt. Each
 * test taps a button in the latest dialog by its text. It polls until the first reader is released
 * and checks whether the first file is now on the shelf. The waitFor, tap and click helpers handle
 * background work by sleeping and idling the main looper until a condition holds.
 */
package app.reader.core.ui.reading;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import app.book.model.BookContainerType;
import app.book.model.BookContext;
import app.book.model.BookItem;
import app.book.model.BookSerialType;
import app.book.model.PageRange;
import app.book.model.TxtPageCache;
import app.privacy.AppLaunch;
import app.privacy.MainActivity;
import app.reader.core.ui.ReaderFeature;
import framework.page.FeatureHost;

/** Leaving a book that is not on the shelf asks to put it there: OK adds its file, Cancel leaves it off. */
@RunWith(RobolectricTestRunner.class)
public class LeaveBookTest {
    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Polls up to 500 times, 10 ms apart, so for about 5 seconds. Each pass idles the main looper
     * so results posted back from background threads are delivered. If the condition is still
     * false at the end, the final assertion fails the test.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void tap(Dialog dialog, String text) {
        // The search starts at the dialog window's decor view, so buttons anywhere in the dialog's
        // layout can be found.
        click(dialog.getWindow().getDecorView(), text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first walk that clicks every Button whose text matches exactly, not only the first
     * one. Views that are neither buttons nor groups are skipped.
     */
    private static void click(android.view.View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            view.performClick();
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                click(((android.view.ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Opens a text file that the shelf does not hold, then leaves it for a shelf book; the reader left. */
    private static BookReaderView readAndLeave(MainActivity activity, File file) throws Exception {
        Files.write(file.toPath(), "a book from elsewhere".getBytes());
        // The empty braces make an anonymous subclass of TxtPageCache. The book is created here
        // and not loaded through PageRange, so it is not on the shelf.
        BookItem outside = new TxtPageCache(PageRange.getInstance(), -1, BookContainerType.NONE, BookSerialType.NORMAL, BookContext.NORMAL, true, false) {
        };
        outside.setFileUri(Uri.fromFile(file).toString());
        ReaderFeature main = FeatureHost.from(activity).queryFeature(ReaderFeature.class);
        main.openBook(outside);
        // The first reader is kept before the second book opens, so the tests can later watch this
        // reader, not its successor, being released.
        final BookReaderView reader = activity.getContentController().getReader();
        // Leaving too early could find no page laid out yet, so the test waits for a ready tile
        // first.
        waitFor(() -> reader.getCurrentTile() != null && reader.getCurrentTile().isReady());
        File other = new File(activity.getFilesDir(), "other.txt");
        Files.write(other.toPath(), "on the shelf".getBytes());
        // This book comes from PageRange.loadBook, so it counts as shelved. Opening it is what
        // triggers the leave prompt for the first book.
        main.openBook(PageRange.getInstance().loadBook(other));
        return reader;
    }

    @Test
    public void okPutsTheBookOnTheShelfAndBackNoLongerQuits() throws Exception {
        MainActivity activity = (MainActivity) AppLaunch.launchAndAgree().get();
        File file = new File(activity.getFilesDir(), "outside.txt");
        BookReaderView reader = readAndLeave(activity, file);
        // While the prompt waits for an answer, the first reader must stay alive.
        assertFalse(reader.isReleased());
        // Quit-on-back is forced on so the test can see the OK path turn it off.
        activity.getContentController().setQuitOnBack(true);

        // The button is found by its literal English text, so this depends on the default string
        // for that button.
        tap(ShadowDialog.getLatestDialog(), "Add to shelf");
        waitFor(() -> PageRange.getInstance().getBookForFile(file) != null);
        // The file lookup is awaited first, then the release, so both must happen after the tap.
        waitFor(reader::isReleased);
        assertFalse(activity.getContentController().isQuitOnBack());
        // Releases the reader that took over, so it does not outlive the test.
        activity.getContentController().getReader().releaseResources();
    }

    @Test
    public void cancelLeavesTheBookOffTheShelf() throws Exception {
        MainActivity activity = (MainActivity) AppLaunch.launchAndAgree().get();
        File file = new File(activity.getFilesDir(), "elsewhere.txt");
        BookReaderView reader = readAndLeave(activity, file);

        tap(ShadowDialog.getLatestDialog(), "Cancel");
        waitFor(reader::isReleased);
        // After Cancel, no shelf entry exists for the file.
        assertNull(PageRange.getInstance().getBookForFile(file));
        // The second book's reader is still the current one after the first is released.
        assertNotNull(activity.getContentController().getReader());
        activity.getContentController().getReader().releaseResources();
    }
}
