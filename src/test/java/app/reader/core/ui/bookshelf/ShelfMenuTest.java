/*
 * Tests the rows of the shelf menu on a launched app whose user has agreed. tapMenuRow finds the
 * main controller, clicks the shelf tab's menu button, taps a row by id and idles after each
 * click, then returns the controller. shown reads the page on top of the SlideController that
 * holds the home page, which is what a row pushes. After each test the account is logged out, so
 * the sign-in from the bought-books test does not carry into the next test.
 */
package app.reader.core.ui.bookshelf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.bookshelf.explorer.BookshelfPage;
import app.bookshelf.explorer.FileOpenPage;
import app.bookshelf.explorer.ReadHistoryView;
import app.login.core.AccountManager;
import app.reader.core.auth.SessionToken;
import app.login.core.SyncContext;
import app.privacy.AppLaunch;
import app.privacy.MainController;
import app.reader.core.ui.ReaderFeature;
import app.reader.res.R;
import app.ui.settings.PurchasedController;
import app.ui.swipeback.SlideController;
import framework.page.BasePage;
import framework.page.FeatureHost;

/** The shelf menu, opened by the shelf tab's menu button: its rows open their pages. */
@RunWith(RobolectricTestRunner.class)
public class ShelfMenuTest {

    @After
    public void signOut() {
        AccountManager.getInstance().logout(null);
    }

    private static void idle() {
        // Advances the main looper's clock by 2 s, so delayed posts due in that window run as well
        // as the immediate ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static BasePage shown(MainController main) {
        // The home page's parent is cast to SlideController; its current page is the last one
        // pushed.
        return ((SlideController) main.getHome().getParent()).currentBasePage();
    }

    /** From the started main screen: the shelf tab's menu button opens the menu, whose row is tapped. */
    private static MainController tapMenuRow(Activity activity, int row) {
        MainController main = (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
        BookshelfPage shelf = (BookshelfPage) main.getHome().getCurrentPage();
        shelf.findViewById(R.id.bookshelf__bookshelf_tab_view__menu).performClick();
        idle();
        // The menu is looked up from the activity, not the shelf page, after the first idle has
        // shown it.
        View menuRow = activity.findViewById(row);
        menuRow.performClick();
        idle();
        return main;
    }

    @Test
    public void theBoughtBooksRowOpensTheBoughtBooksOfTheSignedInUser() {
        Activity activity = AppLaunch.launchAndAgree().get();
        SyncContext xiaomi = AccountManager.getInstance().getService(SyncContext.class);
        // Executing a SessionToken through the SyncContext service signs in as u1, which isLogin
        // confirms before the menu is opened.
        xiaomi.execute(new SessionToken("u1", "t1"));
        assertTrue(AccountManager.getInstance().isLogin());
        MainController main = tapMenuRow(activity, R.id.bookshelf__bookshelf_menu_view__purchased_books);
        assertTrue(shown(main) instanceof PurchasedController);
        // Opening the bought books also clears the purchased dot flag in the settings.
        assertFalse(app.login.core.AppHolder.getSettings().isPurchasedDotVisible());
    }

    @Test
    public void theImportAndHistoryRowsPushTheirPages() throws InterruptedException {
        Activity activity = AppLaunch.launchAndAgree().get();
        MainController main = tapMenuRow(activity, R.id.bookshelf__bookshelf_menu_view__import_local_books);
        assertTrue(shown(main) instanceof FileOpenPage);
        // Closing the import page returns to the shelf, so the next tapMenuRow finds a
        // BookshelfPage again.
        shown(main).requestDetach();
        idle();
        main = tapMenuRow(activity, R.id.bookshelf__bookshelf_menu_view__read_history);
        assertTrue(shown(main) instanceof ReadHistoryView);
        // the history asks a guest to sign in, off the main thread
        for (int i = 0; i < 100 && !ShadowDialog.getLatestDialog().getClass().getSimpleName().equals("ChooseLoginDialog"); i++) {
            Thread.sleep(20);
            idle();
        }
        AppLaunch.giveUpSignIn();
    }

    @Test
    public void theLocalOnlyRowTogglesTheTabsFilter() {
        Activity activity = AppLaunch.launchAndAgree().get();
        MainController main = tapMenuRow(activity, R.id.bookshelf__bookshelf_menu_view__show_books);
        assertTrue(((BookshelfPage) main.getHome().getCurrentPage()).isShowLocal());
        // The row is tapped again with no idle in between, and the second tap turns the filter
        // back off.
        activity.findViewById(R.id.bookshelf__bookshelf_menu_view__show_books).performClick();
        assertFalse(((BookshelfPage) main.getHome().getCurrentPage()).isShowLocal());
    }

    @Test
    public void theStyleRowPushesTheShelfStyle() {
        Activity activity = AppLaunch.launchAndAgree().get();
        tapMenuRow(activity, R.id.bookshelf__bookshelf_menu_view__bookshelf_style);
        // The style view's first option is visible once the row has been tapped.
        assertTrue(activity.findViewById(R.id.personal__bookshelf_style_view__first).isShown());
    }
}
