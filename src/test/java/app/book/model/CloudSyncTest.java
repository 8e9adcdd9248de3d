package app.book.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import account.login.MergeConfirmFlow;
import app.api.book.BookInfo;
import app.cache.store.Book;
import app.cloud.books.BookRegistry;
import app.cloud.books.PageRef;
import app.login.core.AccountManager;
import app.login.core.AccountSnapshot;
import app.login.core.SyncContext;
import app.privacy.AppLaunch;
import app.privacy.MainActivity;
import app.reader.core.auth.SessionToken;
import app.reader.ui.widget.ActionDialog;

/** The shelf's sync with the cloud: from a sign-in and from the shelf's refresh, and how the cloud's lists merge. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

    /**
     * 20 rounds: about 0.5 s of real time and 2 s of looper time, for work on other threads and
     * delayed posts alike.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Runs the main looper until the condition holds (at most some seconds). */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds: 10 s real, 40 s of looper time. It does not fail if the condition
        // never holds; callers assert afterwards.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Depth-first, exact text match; the first match wins, and null means no view has the text.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Signs u1 in (the merge refused, "not now": signed in unmerged). */
    private static void signIn(MainActivity main) {
        SyncContext xiaomi = AccountManager.getInstance().getService(SyncContext.class);
        xiaomi.execute(new SessionToken("u1", "t1"));
        new MergeConfirmFlow(main, xiaomi, new app.login.core.Account2.StatusCallback() {
            @Override
            public void onSuccess(app.login.core.Account2 account) {
            }

            @Override
            public void onFailure(app.login.core.Account2 account, String reason) {
            }
        }).onDecide(false);
        ActionDialog ask = (ActionDialog) ShadowDialog.getLatestDialog();
        // find returns null if the button's text is absent, and the click then throws.
        find(ask.getWindow().getDecorView(), main.getString(app.reader.res.R.string.account__merge__cancel)).performClick();
        assertTrue(AccountManager.getInstance().isLogin());
    }

    private static DrawableItem serial(String bookUuid, boolean hidden) {
        BookInfo info = new BookInfo();
        info.mBookUuid = bookUuid;
        info.mTitle = "Serial " + bookUuid;
        info.mIsHide = hidden;
        return new DrawableItem(new PageRef(info));
    }

    /** Nobody stays signed in for the tests that follow. */
    @After
    public void signOut() throws Exception {
        Field registry = AccountManager.class.getDeclaredField("registry");
        registry.setAccessible(true);
        // Setting the registry to null signs out. The field name must match AccountManager's
        // field.
        registry.set(AccountManager.getInstance(), null);
    }

    @Test
    public void theShelfsRefreshSyncsWhileSignedIn() throws Exception {
        MainActivity main = (MainActivity) AppLaunch.launchAndAgree().get();
        PageRange shelf = PageRange.getInstance();
        // Signed out the refresh (the shelf's timer, the app going to the background) does not start a sync;
        // one asked for stops at once.
        shelf.loadPage(0);
        assertFalse(shelf.isSyncing());
        shelf.syncWithCloud(true, false, 0);
        settle();
        // No sync started, so no listener is left on the selection.
        assertTrue(Selection.getInstance().getListeners().isEmpty());
        assertEquals("", shelf.getSyncError());
        assertFalse(shelf.isSyncing());

        signIn(main);
        shelf.loadPage(0);
        assertTrue(shelf.loginState.isLoggedIn());
        // Signed in, loading the page registers one listener; the sync's handler removes it when
        // done.
        assertEquals(1, Selection.getInstance().getListeners().size());
        settle();
        // Started: the handler is done and the bought books' list is asked of the cloud shelf
        // (CloudBookManager), which does not answer a signed-in user here: the sync waits on it.
        assertTrue(Selection.getInstance().getListeners().isEmpty());
        assertTrue(shelf.isSyncing());
    }

    @Test
    public void afterTheBoughtBooksTheSerialsAreReadAgainAndPutOnTheShelf() throws Exception {
        AppLaunch.launchAndAgree().get();
        PageRange shelf = PageRange.getInstance();
        BookRegistry.getInstance().add(serial("after-sign-in", false).book);
        // What a sign-in's refresh does once the bought books are read (CloudLoadListener).
        new LoadSession(new CloudLoadListener(shelf, shelf.loginState), shelf.loginState,
                Collections.emptyList(), null).open();
        // Waits for both conditions: the book on the shelf, and the sync finished.
        waitFor(() -> shelf.findBook("after-sign-in") != null && !shelf.isSyncing());
        BookItem book = shelf.findBook("after-sign-in");
        assertNotNull(book);
        assertEquals(BookContext.CLOUD_ONLY, book.getBookContext());
        assertEquals(BookSerialType.SERIAL, book.getSerialType());
        assertEquals("Serial after-sign-in", book.getTitle());
        assertFalse(shelf.isSyncing());
    }

    @Test
    public void theBoughtListGoesOnToTheSerialsThenTheImportAndTheCloudFiles() throws Exception {
        MainActivity main = (MainActivity) AppLaunch.launchAndAgree().get();
        PageRange shelf = PageRange.getInstance();
        AccountSnapshot nobody = shelf.loginState;
        File file = new File(main.getFilesDir(), "kept.txt");
        Files.write(file.toPath(), "kept in the cloud".getBytes("UTF-8"));
        BookItem own = shelf.loadBook(file);
        ItemResult kept = new ItemResult(new Book(new JSONObject().put("id", file.getPath()).put("name", "kept.txt")));
        Selection.getInstance().select(kept);
        BookRegistry.getInstance().add(serial("chain", false).book);
        try {
            // One token is shared by both callbacks, so cancelling it would stop every step.
            PageBase.CancelToken token = new PageBase.CancelToken();
            // An empty bought list; the chain goes on to the serials and the import.
            new FetchCallback(shelf, token, nobody, true, false, 0).onSuccess(new ArrayList<PageLinkItem>());
            // A sync error marks the end of the import step.
            waitFor(() -> shelf.getSyncError() != null);
            // The serials were read and put on the shelf; the cloud's books (the import) stop at its hidden SQL.
            assertNotNull(shelf.findBook("chain"));
            assertNotNull(shelf.getSyncError());
            // The local book is not yet matched to the cloud's file.
            assertNull(own.getResult());

            // Once the books and gifts are read: the shelf's own books are matched to the cloud's files.
            new ImportResultCallback(new ImportCallback(shelf, token, true, false, 0, nobody)).onSuccess(null);
            settle();
            assertSame(kept, own.getResult());
            assertFalse(shelf.isSyncing());
        } finally {
            Selection.getInstance().deselect(kept);
        }
    }

    @Test
    public void theCloudsListsMergeWithTheShelfAndAReplaceTakesOffWhatTheCloudDropped() throws Exception {
        MainActivity main = (MainActivity) AppLaunch.launchAndAgree().get();
        PageRange shelf = PageRange.getInstance();
        AccountSnapshot nobody = shelf.loginState;
        File file = new File(main.getFilesDir(), "local.txt");
        Files.write(file.toPath(), "local".getBytes("UTF-8"));
        BookItem local = shelf.loadBook(file);

        shelf.mergeCloudItems(nobody, Arrays.asList(serial("s-a", false), serial("s-b", false), serial("s-hidden", true)), false);
        BookItem a = shelf.findBook("s-a");
        assertNotNull(a);
        assertNotNull(shelf.findBook("s-b"));
        // A serial hidden in the cloud is not put on the shelf.
        assertNull(shelf.findBook("s-hidden"));
        // Listed again: the book on the shelf stays the same one.
        shelf.mergeCloudItems(nobody, Arrays.asList(serial("s-a", false)), false);
        assertSame(a, shelf.findBook("s-a"));
        // A merge that is not a replace keeps books the cloud no longer lists.
        assertNotNull(shelf.findBook("s-b"));

        // A replace takes off the cloud's serials no longer listed; the device's own books stay.
        shelf.mergeCloudItems(nobody, Arrays.asList(serial("s-a", false)), true);
        assertSame(a, shelf.findBook("s-a"));
        assertNull(shelf.findBook("s-b"));
        assertSame(local, shelf.getBookForFile(file));

        // Another account's lists do not reach this shelf.
        shelf.mergeCloudItems(new AccountSnapshot(AccountManager.getInstance().getAccount()) {
            @Override
            public boolean matches(AccountSnapshot other) {
                // Never matching makes this snapshot another account's.
                return false;
            }
        }, Arrays.asList(serial("s-other", false)), false);
        assertNull(shelf.findBook("s-other"));
    }

    @Test
    public void aCancelledSyncStopsBeforeItsNextStep() throws Exception {
        AppLaunch.launchAndAgree().get();
        PageRange shelf = PageRange.getInstance();
        BookRegistry.getInstance().add(serial("cancelled", false).book);
        PageBase.CancelToken token = new PageBase.CancelToken();
        // Cancelled before any step runs.
        token.cancel();
        new FetchCallback(shelf, token, shelf.loginState, false, false, 0).onSuccess(new ArrayList<PageLinkItem>());
        new ReloadCallback(shelf, token, shelf.loginState, false, false, 0).onSuccess(
                Collections.singletonList(serial("cancelled", false)));
        settle();
        // Neither callback put the serial on the shelf after the cancel.
        assertNull(shelf.findBook("cancelled"));
        assertFalse(shelf.isSyncing());
    }
}
