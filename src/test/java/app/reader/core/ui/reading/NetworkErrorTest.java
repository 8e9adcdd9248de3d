/*
 * Checks how the reader reacts when an opened book's document reports a failure while the device
 * has no active network. The openAndFail helper wraps a small text file in a book of the given
 * serial type and opens it from the main screen. Once a document exists, it calls onStop on that
 * document to stand for the failure. For a serial book the tests expect a prompt whose OK leads
 * either to a network-down toast or, when web access was not confirmed, to the offline dialog that
 * enables web access. For a normal book they expect no new showing dialog and an invalid-book
 * toast.
 */
package app.reader.core.ui.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;

import com.duokan.reader.DkApp;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.book.model.BookContainerType;
import app.book.model.BookContext;
import app.book.model.BookItem;
import app.book.model.BookSerialType;
import app.book.model.PageRange;
import app.book.model.TxtPageCache;
import app.privacy.AppLaunch;
import app.privacy.MainActivity;
import app.reader.core.ui.ReaderFeature;
import app.reader.res.AppResources;
import framework.page.FeatureHost;

/**
 * A store book whose document fails while the device is off the network gets the network error
 * prompt: its OK offers the web in offline mode, else says the network is down; any other book
 * that fails is an invalid book.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkErrorTest {
    @Before
    public void mountStorage() {
        // External storage is reported as mounted before each test, as the book file setup
        // expects.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Polls up to 500 times, 10 ms apart, idling the main looper each pass. It fails through the
     * final assertion if the condition never holds.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void tap(Dialog dialog, String text) {
        // Searches the whole dialog window for the button, then runs the main-thread work its
        // click posts.
        click(dialog.getWindow().getDecorView(), text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Recursively clicks every Button in the tree whose text equals the given text exactly.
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

    private static void goOffNetwork(Context context) {
        // Clearing the active network info makes the connectivity service report no network, which
        // decides the prompt path.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Opens a book from the main screen, then its document reports that it could not open. */
    private static BookReaderView openAndFail(MainActivity activity, BookSerialType serialType) throws Exception {
        File file = new File(activity.getFilesDir(), "chapter.txt");
        Files.write(file.toPath(), "a chapter of a serial".getBytes());
        // The serial type is the only thing that differs between tests. It chooses between the
        // network prompt and the invalid-book path.
        BookItem book = new TxtPageCache(PageRange.getInstance(), -1, BookContainerType.NONE, serialType, BookContext.NORMAL, true, false) {
        };
        book.setFileUri(Uri.fromFile(file).toString());
        FeatureHost.from(activity).queryFeature(ReaderFeature.class).openBook(book);
        final BookReaderView reader = activity.getContentController().getReader();
        // onStop needs the reader's document, so the test waits until opening has produced one.
        waitFor(() -> reader.getDocument() != null);
        // Passing the reader its own document lets onStop handle the failure for the document it
        // holds.
        reader.onStop(reader.getDocument());
        // Runs the main-thread work that shows the prompt or toast, so callers can check it right
        // away.
        shadowOf(Looper.getMainLooper()).idle();
        return reader;
    }

    @Test
    public void okSaysTheNetworkIsDown() throws Exception {
        MainActivity activity = (MainActivity) AppLaunch.launchAndAgree().get();
        goOffNetwork(activity);
        BookReaderView reader = openAndFail(activity, BookSerialType.SERIAL);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());

        tap(prompt, activity.getString(AppResources.StringRes.general__shared__ok));
        // The latest dialog is still the prompt, so OK opened no new dialog on this path and
        // showed a toast instead.
        assertSame(prompt, ShadowDialog.getLatestDialog());
        assertEquals(activity.getString(AppResources.StringRes.general__shared__network_error), ShadowToast.getTextOfLatestToast());
        reader.releaseResources();
    }

    @Test
    public void okInOfflineModeOffersTheWeb() throws Exception {
        MainActivity activity = (MainActivity) AppLaunch.launchAndAgree().get();
        goOffNetwork(activity);
        // With web access left unconfirmed, the app counts as being in offline mode, which sends
        // the prompt's OK to the offline dialog.
        DkApp.get().setWebAccessConfirmed(false);
        BookReaderView reader = openAndFail(activity, BookSerialType.SERIAL);
        Dialog prompt = ShadowDialog.getLatestDialog();

        tap(prompt, activity.getString(AppResources.StringRes.general__shared__ok));
        // The newest dialog after OK must be the offline dialog, not the original prompt.
        Dialog offline = ShadowDialog.getLatestDialog();
        assertTrue(offline instanceof OfflineDialog);
        // The offline dialog's own OK string is different from the shared OK used on the prompt.
        tap(offline, activity.getString(AppResources.StringRes.welcome__web_access_view__ok));
        assertTrue(DkApp.get().isWebAccessEnabled());
        reader.releaseResources();
    }

    @Test
    public void aLocalBookThatFailsIsInvalidEvenOffTheNetwork() throws Exception {
        MainActivity activity = (MainActivity) AppLaunch.launchAndAgree().get();
        goOffNetwork(activity);
        // The latest dialog is recorded first so a dialog that was already showing is not mistaken
        // for a new prompt.
        Dialog before = ShadowDialog.getLatestDialog();
        BookReaderView reader = openAndFail(activity, BookSerialType.NORMAL);
        // This passes if no new dialog appeared, or if a new one did but is not showing.
        assertFalse(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        // The toast uses the invalid-book string even though the device is off the network.
        assertEquals(activity.getString(AppResources.StringRes.general__shared__invaild_book), ShadowToast.getTextOfLatestToast());
        reader.releaseResources();
    }
}
