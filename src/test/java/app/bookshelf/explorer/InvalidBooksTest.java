/*
 * Drives the shelf tab of a launched main activity, using books imported from small text files
 * whose files are then deleted or left out of the cloud list. The first test clicks a book whose
 * file was deleted. Its option dialog keeps the book on button 1 and removes it from PageRange and
 * the shelf on button 0. The second test runs InvalidBookCleaner and checks that no dialog appears
 * after a cloud-list change and a registry refresh, but one does after a further book load. It
 * then checks that only the cloud-directory book and its file are gone and that the registry's
 * listener count is back where it was.
 */
package app.bookshelf.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.duokan.reader.ReaderEnv;

import app.book.model.BookItem;
import app.book.model.PageRange;
import app.cloud.books.BookRegistry;
import app.cloud.books.CloudBookManager;
import app.main.core.common.async.callback.Callback;
import app.privacy.AppLaunch;
import app.privacy.MainActivity;
import app.privacy.MainController;
import app.reader.core.ui.ReaderFeature;
import app.reader.main.ui.dialog.OptionDialog;
import framework.page.FeatureHost;

/** Books whose files are gone: the shelf tab asks to take one off; the cleaning checks the whole shelf. */
@RunWith(RobolectricTestRunner.class)
public class InvalidBooksTest {

    /**
     * Creates the directory if needed, writes a one-line UTF-8 text file and loads it through the
     * PageRange singleton, which returns the registered BookItem.
     */
    private static BookItem book(File dir, String name) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), "A line.\n".getBytes(StandardCharsets.UTF_8));
        return PageRange.getInstance().loadBook(file);
    }

    /**
     * Right after launch the home's current page is expected to be the shelf.
     */
    private static BookshelfPage shelf(MainActivity activity) {
        MainController main = (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
        return (BookshelfPage) main.getHome().getCurrentPage();
    }

    @Test
    public void aBookWhoseFileIsGoneAsksToBeTakenOffTheShelf() throws Exception {
        MainActivity activity = (MainActivity) AppLaunch.launchAndAgree().get();
        BookshelfPage shelf = shelf(activity);
        BookItem gone = book(activity.getFilesDir(), "gone.txt");
        // Idling lets the shelf list the new book before its file is deleted, so the cell exists
        // but points to a missing file.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gone.getBookFile().delete());
        // The first DownloadStore view in the shelf content, found by the helper in
        // ImportBooksTest. The first child of its first child is the only book's cell.
        DownloadStore list = ImportBooksTest.all(shelf.getContentView(), DownloadStore.class).get(0);

        ((ViewGroup) list.getChildAt(0)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        OptionDialog dialog = (OptionDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The click shows the dialog instead of opening the book, so the content controller is not
        // a BookDocument.
        assertFalse(activity.getContentController() instanceof app.privacy.BookDocument);

        // Button 1 keeps the book: the same instance is still found by id. The second click then
        // uses button 0, which removes it.
        dialog.getButton(1).performClick();
        assertSame(gone, PageRange.getInstance().findBookById(gone.getId()));
        ((ViewGroup) list.getChildAt(0)).getChildAt(0).performClick();
        ((OptionDialog) ShadowDialog.getLatestDialog()).getButton(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(PageRange.getInstance().findBookById(gone.getId()));
        assertTrue(shelf.getBooks().isEmpty());
    }

    @Test
    public void cleaningWaitsForAllThreeSourcesThenTakesOffTheBooksNoCloudListHolds() throws Exception {
        MainActivity activity = (MainActivity) AppLaunch.launchAndAgree().get();
        // Runs AsyncTask work inline on the calling thread, so the cleaner's background steps
        // finish within the calls below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Reports external storage as mounted so the cloud book directory can be used.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        BookItem own = book(activity.getFilesDir(), "own.txt");
        BookItem bought = book(ReaderEnv.get().getCloudBookDirectory(), "bought.txt");
        shadowOf(Looper.getMainLooper()).idle();
        // Remembers the latest dialog so the test can later show that no new one appeared while
        // the cleaner still waits.
        Dialog before = ShadowDialog.getLatestDialog();
        // The file in the cloud book directory loads with type 0 and the one in the files
        // directory with type -1.
        assertEquals(0, bought.getType());
        assertEquals(-1, own.getType());

        // Reads the registry's private listener list by reflection, to check that the cleaner
        // leaves behind no listener it added.
        Field registered = BookRegistry.class.getDeclaredField("registered");
        registered.setAccessible(true);
        List<?> heard = (List<?>) registered.get(BookRegistry.getInstance());
        int listeners = heard.size();
        new InvalidBookCleaner(shelf(activity).getContext()).cleanInvalidBooks();
        // Fires the cloud-book change notification directly through its private method.
        Method changed = CloudBookManager.class.getDeclaredMethod("notifyCloudBooksChanged");
        changed.setAccessible(true);
        changed.invoke(CloudBookManager.getInstance());
        // The callback is empty because only the refresh event itself matters here.
        BookRegistry.getInstance().refreshRegistry(new Callback<Void>() {
            @Override
            public void onSucceeded(Void result) {
            }

            @Override
            public void onFailed(int code, String message) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // After the cloud change and the refresh, still no new dialog has been shown.
        assertSame(before, ShadowDialog.getLatestDialog());

        // Loading one more book supplies the last change the cleaner is waiting for, and its
        // dialog appears.
        book(activity.getFilesDir(), "third.txt");
        shadowOf(Looper.getMainLooper()).idle();
        OptionDialog dialog = (OptionDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The cloud-directory book, which no cloud list holds, is removed and its file deleted.
        // The type -1 own book stays.
        assertNull(PageRange.getInstance().findBookById(bought.getId()));
        assertSame(own, PageRange.getInstance().findBookById(own.getId()));
        assertFalse(bought.getBookFile().exists());
        assertEquals("Done", ((android.widget.TextView) dialog.findViewById(
                app.reader.res.R.id.bookroom__clear_invalid_book_view__scanning)).getText().toString());
        // The registry has as many listeners as before the cleaner was created.
        assertEquals(listeners, heard.size());
        dialog.getButton(0).performClick();
        assertFalse(dialog.isShowing());
    }
}
