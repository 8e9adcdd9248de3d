/*
 * Drives deep-link handlers, PageNavigator, UriDispatcher and MainController.navigate on the main
 * screen after launch and consent, for a user who is not signed in. pushedBy runs a handler,
 * drains the main looper, requires that onDone ran exactly once and returns the page on top of the
 * slide controller. Pages that ask a guest to sign in open a ChooseLoginDialog, which
 * giveUpTheSignInAsked waits for and dismisses through AppLaunch.giveUpSignIn. Most tests compare
 * the pushed WebPage's URL with an AppConfig getter or check the class of the shown page.
 */
package app.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import app.api.book.AppConfig;
import app.bookshelf.explorer.ReadHistoryView;
import app.deeplink.handler.ActivityPageHandler;
import app.deeplink.handler.ContextTabOpener;
import app.deeplink.handler.PrivacyHandler;
import app.deeplink.handler.QueryRouteHandler;
import app.deeplink.handler.ReaderTabOpener;
import app.deeplink.handler.SearchPageHandler;
import app.deeplink.handler.SettingsHandler;
import app.deeplink.handler.TabbedTabOpener;
import app.deeplink.handler.ThumbnailTabOpener;
import app.deeplink.handler.TrackedTabOpener;
import app.deeplink.handler.WebOrContentTabOpener;
import app.deeplink.handler.WebOrErrorTabOpener;
import app.bookshelf.explorer.SignInStatusController;
import app.login.core.AccountKind;
import app.privacy.AppLaunch;
import app.privacy.MainController;
import app.privacy.PrivacyManager2;
import app.reader.core.ui.ReaderFeature;
import app.reader.res.R;
import app.store.search.WebPage;
import app.ui.settings.BookshelfStyleView;
import app.ui.settings.ConsentPage;
import app.ui.settings.ReadingNotesView;
import app.ui.swipeback.SlideController;
import framework.page.BasePage;
import framework.page.FeatureHost;

/** The deep-link handlers and their navigator, on the started main screen. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    private static void idle() {
        // Runs the tasks queued on the main looper, so posted page pushes and callbacks finish
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainController main(Activity activity) {
        // The main controller is the ReaderFeature registered with the activity's FeatureHost.
        return (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
    }

    /** Backs out of the sign-in chooser that a page asks for off the main thread. */
    private static void giveUpTheSignInAsked() throws InterruptedException {
        // The dialog appears after work off the main thread. The loop polls up to 100 times at 20
        // ms, about two seconds, and drains the looper each round so posted UI work runs.
        for (int i = 0; i < 100 && !ShadowDialog.getLatestDialog().getClass().getSimpleName().equals("ChooseLoginDialog"); i++) {
            Thread.sleep(20);
            idle();
        }
        // Fails the test if the chooser never became the latest dialog.
        assertEquals("ChooseLoginDialog", ShadowDialog.getLatestDialog().getClass().getSimpleName());
        AppLaunch.giveUpSignIn();
    }

    private static BasePage shown(MainController main) {
        // The home view's parent is the SlideController, whose current base page is the page on
        // top.
        return ((SlideController) main.getHome().getParent()).currentBasePage();
    }

    /** The page that the handler pushes for the link. */
    private static BasePage pushedBy(MainController main, DeepLinkHandler handler, String link) {
        AtomicInteger done = new AtomicInteger();
        // onDone increments the counter, so the assertion below can check that it ran exactly
        // once.
        handler.handle(main.getPageHost(), Uri.parse(link), false, done::incrementAndGet);
        idle();
        assertEquals(1, done.get());
        return shown(main);
    }

    @Test
    public void theStoreHandlersPushTheirStorePages() {
        MainController main = main(AppLaunch.launchAndAgree().get());
        PageNavigator navigator = new PageNavigator(main.getPageHost());
        AppConfig config = AppConfig.getInstance();
        // The same link goes to each handler, and the pushed web page's URL is compared with the
        // AppConfig address that handler is expected to load.
        assertEquals(config.getRecommendUrl(), ((WebPage) pushedBy(main, new ActivityPageHandler(navigator), "app://x")).getCurrentUrl());
        assertEquals(config.getRankUrl(), ((WebPage) pushedBy(main, new ContextTabOpener(navigator), "app://x")).getCurrentUrl());
        assertEquals(config.getWebUrl(), ((WebPage) pushedBy(main, new SearchPageHandler(navigator), "app://x")).getCurrentUrl());
        // A guest gets the store's home, not the tabs of favourites and recommendations.
        assertEquals(config.getStoreUrl(), ((WebPage) pushedBy(main, new TabbedTabOpener(navigator), "app://x")).getCurrentUrl());
    }

    @Test
    public void aRouteWithoutATypeOrWithAnUnmatchedOneOpensTheHelpPage() {
        MainController main = main(AppLaunch.launchAndAgree().get());
        QueryRouteHandler route = new QueryRouteHandler(new PageNavigator(main.getPageHost()));
        String help = AppConfig.getInstance().getHelpUrl();
        // A link with no query falls back to the help address.
        assertEquals(help, ((WebPage) pushedBy(main, route, "app://x")).getCurrentUrl());
        // The type names are hidden: "2" (whose hash picks the rank page's case) matches none.
        assertEquals(help, ((WebPage) pushedBy(main, route, "app://x?=2")).getCurrentUrl());
    }

    @Test
    public void aGuestsContentLinkOpensTheReadingNotes() throws InterruptedException {
        MainController main = main(AppLaunch.launchAndAgree().get());
        // For a guest, this handler pushes the reading notes view.
        assertTrue(pushedBy(main, new WebOrContentTabOpener(new PageNavigator(main.getPageHost())), "app://x") instanceof ReadingNotesView);
        // The notes page asks the guest to sign in.
        giveUpTheSignInAsked();
    }

    @Test
    public void theConsentPageTakesTheConsentBack() {
        Activity activity = AppLaunch.launchAndAgree().get();
        MainController main = main(activity);
        ConsentPage page = (ConsentPage) pushedBy(main, new PrivacyHandler(new PageNavigator(main.getPageHost())), "app://x");
        assertEquals(AppConfig.getInstance().getPrivacyUrl(), page.getCurrentUrl());
        ArrayList<View> found = new ArrayList<>();
        // Finds the withdraw control by its string resource and clicks the first view that shows
        // that text.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.settings__consent__withdraw), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
        // Withdrawing clears the stored consent and detaches the consent page.
        assertFalse(PrivacyManager2.getInstance().isPrivacyAgreed());
        assertFalse(page.isAttached());
    }

    @Test
    public void aHandlerPushesItsPageAndRunsOnDone() {
        Activity activity = AppLaunch.launchAndAgree().get();
        MainController main = main(activity);
        AtomicInteger done = new AtomicInteger();
        // The view with this id exists only once the bookshelf style page is shown, so its absence
        // before and presence after show the push.
        int shown = R.id.personal__bookshelf_style_view__first;
        assertNull(activity.findViewById(shown));
        new ReaderTabOpener(new PageNavigator(main.getPageHost()))
                .handle(main.getPageHost(), Uri.parse("app://x/y"), false, done::incrementAndGet);
        idle();
        assertNotNull(activity.findViewById(shown));
        assertEquals(1, done.get());
    }

    @Test
    public void navigateHandsAnAppLinkToTheHandlerOfItsPath() throws InterruptedException {
        MainController main = main(AppLaunch.launchAndAgree().get());
        AtomicInteger done = new AtomicInteger();
        // The paths are hidden (""): the last handler put in, the read history's, takes the empty path
        // (the history asks a guest to sign in).
        main.navigate("app://reader", null, false, done::incrementAndGet);
        idle();
        assertTrue(shown(main) instanceof ReadHistoryView);
        assertEquals(1, done.get());
        giveUpTheSignInAsked();

        // An unknown path makes dispatch return false without running onDone, so the count stays
        // 1.
        assertFalse(new UriDispatcher(main.getPageHost()).dispatch(Uri.parse("app://reader/unknown"), false, done::incrementAndGet));
        assertEquals(1, done.get());
    }

    @Test
    public void theShelfStylePagesHiddenLinkIsAnsweredByTheReadHistory() throws InterruptedException {
        Activity activity = AppLaunch.launchAndAgree().get();
        MainController main = main(activity);
        // The style page is pushed directly, then its receive view is clicked once the looper has
        // shown it.
        main.pushPage(new BookshelfStyleView(main.getPageHost()));
        idle();
        activity.findViewById(R.id.personal__bookshelf_style_view__receive).performClick();
        idle();
        assertTrue(shown(main) instanceof ReadHistoryView);
        giveUpTheSignInAsked();
    }

    @Test
    public void aGuestsNotificationsPageShowsTheEmptyHint() {
        Activity activity = AppLaunch.launchAndAgree().get();
        MainController main = main(activity);
        new ThumbnailTabOpener(new PageNavigator(main.getPageHost()))
                .handle(main.getPageHost(), Uri.parse("app://x/y"), false, () -> { });
        idle();
        String empty = activity.getString(R.string.general__notifications__empty);
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, empty, View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view shows the empty-notifications text.
        assertEquals(1, found.size());
    }

    @Test
    public void withNoAccountNoPageIsPushedAndOnDoneRuns() {
        MainController main = main(AppLaunch.launchAndAgree().get());
        AtomicInteger done = new AtomicInteger();
        BookshelfStyleView page = new BookshelfStyleView(main.getPageHost());
        new PageNavigator(main.getPageHost())
                .openPageIfLoggedIn(AccountKind.class, page, false, done::incrementAndGet);
        AppLaunch.giveUpSignIn();
        assertFalse(page.isAttached());
        assertEquals(1, done.get());
    }

    @Test
    public void aGuestsReadingTimeLinkOpensTheWebAndTheSignInLinksReachThePageThatItsHiddenColourStops() {
        MainController main = main(AppLaunch.launchAndAgree().get());
        PageNavigator navigator = new PageNavigator(main.getPageHost());
        // For a guest, this handler loads the web address.
        assertEquals(AppConfig.getInstance().getWebUrl(), ((WebPage) pushedBy(main, new WebOrErrorTabOpener(navigator), "app://x")).getCurrentUrl());
        for (DeepLinkHandler handler : new DeepLinkHandler[] {new SettingsHandler(navigator), new TrackedTabOpener(navigator)}) {
            // Both handlers must throw a RuntimeException while making the sign-in page; reaching
            // fail means one of them returned normally.
            try {
                handler.handle(main.getPageHost(), Uri.parse("app://x"), false, () -> { });
                fail("the sign-in page was made");
            } catch (RuntimeException e) {
                // Color.parseColor of the hidden title colour, in the page's constructor
                boolean inPage = false;
                for (StackTraceElement frame : e.getStackTrace()) {
                    // The exception counts only if some frame lies in SignInStatusController's
                    // constructor, and the or-assignment keeps the flag once any frame has
                    // matched.
                    inPage |= frame.getClassName().equals(SignInStatusController.class.getName()) && frame.getMethodName().equals("<init>");
                }
                assertTrue(inPage);
            }
        }
    }
}
