/*
 * Tests the read-history page against the records that reading leaves in the PageRange registry.
 * Books are written to the app's files folder and opened through the main controller, and then a
 * ReadHistoryView is pushed as a page. The view's package-visible adapter is polled until its
 * records load. Dialogs are then driven by button text, either to remove one entry whose file was
 * deleted or to clear all, and the registry's read records must end up empty.
 */
package app.bookshelf.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.book.model.BookItem;
import app.book.model.PageRange;
import app.privacy.AppLaunch;
import app.privacy.MainActivity;
import app.privacy.MainController;
import app.reader.core.ui.ReaderFeature;
import app.reader.ui.widget.ActionDialog;
import app.reader.ui.widget.ItemListView;
import framework.page.FeatureHost;

/** The read history: a book left in the reader is listed; an entry whose file is gone asks to be taken off. */
@RunWith(RobolectricTestRunner.class)
public class ReadHistoryTest {

    /**
     * Writes a one-line text file and loads it; unlike the shelf tests' helper, it does not idle
     * the main looper afterwards.
     */
    private static BookItem book(MainActivity activity, String name) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        Files.write(file.toPath(), "A line.\n".getBytes(StandardCharsets.UTF_8));
        return PageRange.getInstance().loadBook(file);
    }

    /**
     * Up to 500 turns, 10 ms apart (about 5 s), running main-looper work each turn; the final
     * assert fails the test if the condition never held.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void aBookLeftInTheReaderIsListedAndAGoneFilesEntryIsTakenOffOnConfirm() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        MainActivity activity = (MainActivity) AppLaunch.launchAndAgree().get();
        MainController main = (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
        BookshelfPage shelf = (BookshelfPage) main.getHome().getCurrentPage();
        BookItem first = book(activity, "first.txt");
        BookItem second = book(activity, "second.txt");

        // reading the first book, then the second, leaves the first
        main.openBook(first);
        app.reader.core.ui.reading.BookReaderView reader = activity.getContentController().getReader();
        // The first reader is kept before the second replaces it in the content controller, so
        // both can be released.
        main.openBook(second);
        reader.releaseResources();
        activity.getContentController().getReader().releaseResources();

        ReadHistoryView history = new ReadHistoryView(shelf.getContext(), true);
        main.pushPage(history);
        // One entry is listed, the first book; the second, opened last, is not among the entries.
        waitFor(() -> history.adapter.getItems().size() == 1);
        ItemListView list = (ItemListView) history.findViewById(app.reader.res.R.id.personal__read_history_view__list);
        TextView title = (TextView) list.getItemView(0).findViewById(app.reader.res.R.id.personal__read_history_item_view__name);
        // The entry's name is the file name without its .txt extension.
        assertEquals("first", title.getText().toString());

        // its file gone, a tap on the entry asks; OK takes it off the list and the history
        first.getBookFile().delete();
        list.getItemView(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ActionDialog ask = (ActionDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        for (android.widget.Button button : ImportBooksTest.all(ask.getWindow().getDecorView(), android.widget.Button.class)) {
            if ("OK".contentEquals(button.getText())) {
                button.performClick();
            }
        }
        // The removal is awaited in the registry; only then are the adapter and the list checked.
        waitFor(() -> PageRange.getInstance().getReadRecords().isEmpty());
        assertEquals(0, history.adapter.getItems().size());
        assertEquals(0, list.getItemCount());
    }

    /**
     * Clicks every button in the dialog whose text matches; nothing happens if none does.
     */
    private static void tapButton(android.app.Dialog dialog, String text) {
        for (android.widget.Button button : ImportBooksTest.all(dialog.getWindow().getDecorView(), android.widget.Button.class)) {
            if (text.contentEquals(button.getText())) {
                button.performClick();
            }
        }
    }

    @Test
    public void clearAllAsksThenEmptiesTheList() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        MainActivity activity = (MainActivity) AppLaunch.launchAndAgree().get();
        MainController main = (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
        BookshelfPage shelf = (BookshelfPage) main.getHome().getCurrentPage();
        main.openBook(book(activity, "one.txt"));
        activity.getContentController().getReader().releaseResources();
        // With the reader released, the content controller is set to null, so no reader stays in
        // place while the history loads.
        activity.setContentController(null);

        ReadHistoryView history = new ReadHistoryView(shelf.getContext(), true);
        main.pushPage(history);
        waitFor(() -> history.adapter.getItems().size() == 1);
        for (TextView view : ImportBooksTest.all(history.getContentView(), TextView.class)) {
            if ("Clear".contentEquals(view.getText())) {
                view.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog ask = ShadowDialog.getLatestDialog();
        // Cancel leaves the one entry in place; the same dialog is then shown again to reach its
        // Clear button.
        tapButton(ask, "Cancel");
        assertEquals(1, history.adapter.getItems().size());
        ask.show();
        tapButton(ask, "Clear");
        // Clear empties the registry's read records first, and the adapter after that.
        waitFor(() -> PageRange.getInstance().getReadRecords().isEmpty());
        assertEquals(0, history.adapter.getItems().size());
    }
}
