/*
 * Drives the settings pages through a real launch under Robolectric. openSettings starts the app
 * with consent, then clicks the personal tab and its settings entry by their visible text. Each
 * test then taps views by id and checks what is shown, stored, logged or toasted, idling the main
 * looper after every click so posted work and page changes finish before the next check. The find,
 * walletBridge and redeemPage helpers share one depth-first walk that returns the first match. The
 * @Before and @After methods reset the sign-in chooser singleton and the signed-in accounts
 * between tests.
 */
package app.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.duokan.reader.ReaderEnv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import com.xiaomi.passport.accountmanager.MiAccountManager;

import app.client.reader.ui.personal.MiCenterPage;
import app.login.core.AccountManager;
import app.login.core.SyncContext;
import app.login.core.chooser.LoginDialogManager;
import app.main.reader.common.config.personal.Settings;
import app.reader.core.auth.SessionToken;
import app.privacy.AppLaunch;
import app.privacy.MainController;
import app.reader.core.ui.ReaderFeature;
import app.reader.res.R;
import app.store.search.WebPage;
import framework.page.FeatureHost;

/** The settings list and its pages, from the main screen that the start shows. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static void idle() {
        // Runs every task already queued on the main looper. Without it, a page change posted by a
        // click would not yet be in the view tree when the next lookup runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainController main(Activity activity) {
        // The main controller is the feature registered for ReaderFeature on the activity's host,
        // and the cast requires that feature to be a MainController.
        return (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
    }

    /** The settings list, from the started main screen's personal tab and its settings entry. */
    private static Activity openSettings() {
        Activity activity = AppLaunch.launchAndAgree().get();
        MainController.HomePage home = main(activity).getHome();
        // The tab is looked up by its displayed string. If no view shows that text, find returns
        // null and the click throws a NullPointerException.
        find(home.getContentView(), activity.getString(R.string.main__home__personal)).performClick();
        idle();
        // getCurrentPage is read only after the idle, so it returns the personal page that the tab
        // click switched to.
        find(home.getCurrentPage().getContentView(), activity.getString(R.string.personal__personal_settings_view__title)).performClick();
        idle();
        return activity;
    }

    private static View find(View view, String text) {
        // contentEquals compares characters with any CharSequence, so a styled text with the same
        // characters also matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The loop condition also serves as the ViewGroup check, so leaf views skip the loop.
        // Children are searched in order and the first match wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View shown(Activity activity, int id) {
        // The lookup runs from the window's decor view, so a view on any page or overlay in the
        // window counts. A null result means the view is not in the hierarchy at the moment.
        return activity.getWindow().getDecorView().findViewById(id);
    }

    private static void tap(Activity activity, int id) {
        // Idling after the click means the click's effects are in place by the time tap returns.
        shown(activity, id).performClick();
        idle();
    }

    @Test
    public void theSettingsListOpensEachPage() {
        Activity activity = openSettings();
        // Each pair holds a settings row id and the id of a view that only that row's page shows.
        int[][] rows = {
                {R.id.personal__personal_settings_view__accounts, R.id.account_yingxiang},
                {R.id.personal__personal_settings_view__personalise, R.id.personal__personalise_ad},
                {R.id.personal__personal_settings_view__storage, R.id.personal__book_storage_view__content},
                {R.id.personal__personal_settings_view__feedback, R.id.personal__feedback_view__create},
                {R.id.personal__personal_settings_view__about, R.id.general__about_view__current_version},
        };
        for (int[] row : rows) {
            // This absence check also proves that the previous back press removed the page opened
            // before it.
            assertNull(shown(activity, row[1]));
            tap(activity, row[0]);
            assertNotNull(shown(activity, row[1]));
            // Backing out must close the page, or the next row's absence check would fail.
            activity.onBackPressed();
            idle();
        }
    }

    @Test
    public void theProfileShowsTheSignedInUserAndLogsOff() {
        Activity activity = openSettings();
        // The user is signed in by executing a session token for u1 on the sync service, without
        // going through the login screens. The user-id assertion below depends on this.
        AccountManager.getInstance().getService(SyncContext.class).execute(new SessionToken("u1", "t1"));
        tap(activity, R.id.personal__personal_settings_view__profile);
        assertEquals("u1", ((TextView) shown(activity, R.id.personal__miaccount_profile_settings_view__user_id)).getText().toString());
        // The e-mail row is expected to stay hidden for a session made of only a user id and a
        // token.
        assertEquals(View.GONE, shown(activity, R.id.personal__miaccount_profile_settings_view__email_container).getVisibility());

        tap(activity, R.id.personal__personal_settings_view__logoff_container);
        // Logging off is expected both to end the session and to close the profile page, so its
        // user-id view leaves the window.
        assertFalse(AccountManager.getInstance().isLoggedIn());
        assertNull(shown(activity, R.id.personal__miaccount_profile_settings_view__user_id));
    }

    private static MiCenterPage.WalletBridge walletBridge(View view) {
        // Matches a WebView whose JavaScript interface registered under WebPage.JS_BRIDGE is a
        // WalletBridge. The shadow keeps the added interfaces, so the test can call the bridge
        // directly.
        if (view instanceof WebView && shadowOf((WebView) view).getJavascriptInterface(WebPage.JS_BRIDGE) instanceof MiCenterPage.WalletBridge) {
            return (MiCenterPage.WalletBridge) shadowOf((WebView) view).getJavascriptInterface(WebPage.JS_BRIDGE);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            MiCenterPage.WalletBridge found = walletBridge(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void theProfilesCentreOpensThePaymentCentreFromItsWalletEntry() {
        Activity activity = openSettings();
        AccountManager.getInstance().getService(SyncContext.class).execute(new SessionToken("u1", "t1"));
        tap(activity, R.id.personal__personal_settings_view__profile);
        // No bridge exists before the centre entry is tapped, which proves the bridge found later
        // comes from that tap.
        assertNull(walletBridge(activity.getWindow().getDecorView()));
        tap(activity, R.id.personal__personal_settings_view__mi_milicenter);
        MiCenterPage.WalletBridge bridge = walletBridge(activity.getWindow().getDecorView());
        assertNotNull(bridge);
        // Clearing the started-activity queue first means the check below sees only the intent
        // started by openWallet.
        shadowOf(activity).clearNextStartedActivities();
        bridge.openWallet();
        idle();
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aSignatureThatTheServerDoesNotTakeShowsTheFailure() throws InterruptedException {
        Activity activity = openSettings();
        AccountManager.getInstance().getService(SyncContext.class).execute(new SessionToken("u1", "t1"));
        tap(activity, R.id.personal__personal_settings_view__profile);
        tap(activity, R.id.personal__miaccount_profile_settings_view__signature_container);
        // The latest dialog is the signature editor that the tap just opened.
        Dialog editor = ShadowDialog.getLatestDialog();
        ((TextView) editor.findViewById(R.id.general__selection_view__edit)).setText("Reading every night");
        editor.findViewById(R.id.general__selection_view__ok).performClick();
        TextView error = (TextView) editor.findViewById(R.id.general__selection_view__error);
        // The result of the save arrives asynchronously, so the test polls up to 500 times at 10
        // ms, about five seconds, and idles the looper each time so the posted failure can show.
        for (int i = 0; i < 500 && error.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(activity.getString(R.string.personal__miaccount_change_signature_view__failed), error.getText().toString());
        // A rejected save must leave the stored profile signature empty.
        assertEquals("", AccountManager.getInstance().getService(SyncContext.class).getProfile().getSignature());
    }

    @Test
    public void anAvatarFromAPhotoNeedsAnAppThatGivesIt() {
        Activity activity = openSettings();
        AccountManager.getInstance().getService(SyncContext.class).execute(new SessionToken("u1", "t1"));
        tap(activity, R.id.personal__personal_settings_view__profile);
        tap(activity, R.id.personal__miaccount_profile_settings_view__avatar);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The photo option is searched for in the sheet dialog's own window, not in the activity's
        // window.
        find(sheet.getWindow().getDecorView(), activity.getString(R.string.personal__miaccount_profile_settings_view__pick_photo)).performClick();
        idle();
        // No installed app answers the pick-photo intent in the test environment, so the
        // unsupported-intent toast is expected.
        assertEquals(activity.getString(R.string.general__unsupported_intent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void redeemShowsItsTitledList() {
        Activity activity = openSettings();
        tap(activity, R.id.personal__personal_settings_view__redeem);
        RedeemPage redeem = redeemPage(activity.getWindow().getDecorView());
        // The page's header must be the same object as its title view, and it must show the redeem
        // title text.
        assertEquals(redeem.getHeaderView(), redeem.getTitleView());
        assertNotNull(find(redeem.getHeaderView(), activity.getString(R.string.personal__personal_redeems_view__title)));
    }

    private static RedeemPage redeemPage(View view) {
        // The same depth-first walk as find, but it matches by type instead of by text.
        if (view instanceof RedeemPage) {
            return (RedeemPage) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RedeemPage found = redeemPage(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void feedbackNeedsAnAccountThenANetworkAndAutoOpensOnce() {
        Activity activity = openSettings();
        tap(activity, R.id.personal__personal_settings_view__feedback);
        // a guest is offered to sign in; backing out is the no-account toast
        tap(activity, R.id.personal__feedback_view__create);
        // A guest's tap opens the sign-in chooser, and giving the chooser up is what produces the
        // no-account toast.
        AppLaunch.giveUpSignIn();
        assertEquals(activity.getString(R.string.personal__create_feedback_view__no_account), ShadowToast.getTextOfLatestToast());

        // signed in but offline: the network toast and no dialog
        AccountManager.getInstance().getService(SyncContext.class).execute(new SessionToken("u1", "t1"));
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info makes the device appear offline to the page.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ShadowToast.reset();
        // The latest dialog is kept so that assertSame can prove the offline tap opened no new
        // dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        tap(activity, R.id.personal__feedback_view__create);
        assertEquals(activity.getString(R.string.general__shared__network_error), ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowDialog.getLatestDialog());

        // opened to create at once, the page clicks its button on its first showing only
        ShadowToast.reset();
        MainController main = main(activity);
        // Passing true asks the page to start creating at once. With the network still off, its
        // automatic click shows exactly one toast.
        main.pushPage(new FeedbackView(main.getPageHost(), true));
        idle();
        assertEquals(1, ShadowToast.shownToastCount());
        main.pushPage(new AboutView(main.getPageHost()));
        idle();
        // Backing out of the About page shows the feedback page again. The count staying at 1
        // proves the automatic click runs only on the first showing.
        activity.onBackPressed();
        idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /** No sign-in left waiting by an earlier test: each starts with a fresh chooser. */
    @Before
    public void freshSignIn() throws Exception {
        // The private constructor and the static INSTANCE field are reached by reflection so a
        // freshly made chooser replaces any state an earlier test left behind.
        Constructor<LoginDialogManager> make = LoginDialogManager.class.getDeclaredConstructor();
        make.setAccessible(true);
        Field instance = LoginDialogManager.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, make.newInstance());
    }

    @After
    public void signOut() throws Exception {
        // Clears the private registry field on the account manager singleton, dropping whatever
        // sign-in state it held.
        Field registry = AccountManager.class.getDeclaredField("registry");
        registry.setAccessible(true);
        registry.set(AccountManager.getInstance(), null);
        // Every account in the platform account store is removed too, so no account carries over
        // to the next launch.
        MiAccountManager store = MiAccountManager.get(RuntimeEnvironment.getApplication());
        for (android.accounts.Account account : store.getAccounts()) {
            store.removeAccount(account, null, null);
        }
    }

    @Test
    public void eachPersonaliseToggleFlipsItsOwnSetting() {
        Activity activity = openSettings();
        tap(activity, R.id.personal__personal_settings_view__personalise);
        // The ad toggle starts selected, matching ads being enabled by default.
        assertTrue(shown(activity, R.id.personal__personalise_ad).isSelected());

        // Tapping the ad toggle flips only the ad setting; recommendations stay on.
        tap(activity, R.id.personal__personalise_ad);
        assertFalse(Settings.getInstance().isAdEnabled());
        assertTrue(Settings.getInstance().isRecommendEnabled());
        assertFalse(shown(activity, R.id.personal__personalise_ad).isSelected());

        // Recommendations are turned off and ads turned back on, so each setting must follow only
        // its own toggle's taps.
        tap(activity, R.id.personal__personalise_recommend);
        tap(activity, R.id.personal__personalise_ad);
        assertTrue(Settings.getInstance().isAdEnabled());
        assertFalse(Settings.getInstance().isRecommendEnabled());
        assertFalse(shown(activity, R.id.personal__personalise_recommend).isSelected());
    }

    @Test
    public void aStoragePickIsSavedAndSelectedWhenThePageOpensAgain() {
        Activity activity = openSettings();
        tap(activity, R.id.personal__personal_settings_view__storage);
        ViewGroup rows = (ViewGroup) shown(activity, R.id.personal__book_storage_view__content);
        // The page is expected to list two storage rows, with the phone's own storage first.
        assertEquals(2, rows.getChildCount());
        // before any pick the phone's own storage is selected
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.personal__storage_item_view__select).getVisibility());
        // Before any pick, no secondary storage directory is stored.
        assertNull(ReaderEnv.get().getSecondaryStorageDirectory());

        // Each row's tag holds its StorageItem, whose path is what a pick must store.
        StorageSettingsPage.StorageItem second = (StorageSettingsPage.StorageItem) rows.getChildAt(1).getTag();
        rows.getChildAt(1).performClick();
        idle();
        assertEquals(second.path, ReaderEnv.get().getSecondaryStorageDirectory().getAbsolutePath());
        // Picking the second row hides the first row's selected mark.
        assertEquals(View.INVISIBLE, rows.getChildAt(0).findViewById(R.id.personal__storage_item_view__select).getVisibility());

        activity.onBackPressed();
        idle();
        tap(activity, R.id.personal__personal_settings_view__storage);
        ViewGroup again = (ViewGroup) shown(activity, R.id.personal__book_storage_view__content);
        // Reopening the page reads the stored pick, so the second row's mark shows again.
        assertEquals(View.VISIBLE, again.getChildAt(1).findViewById(R.id.personal__storage_item_view__select).getVisibility());
    }

    @Test
    public void aboutShowsTheUpdateOnlyWhenANewerVersionIsKnown() {
        Activity activity = openSettings();
        tap(activity, R.id.personal__personal_settings_view__about);
        // With no newer version code stored, the page shows the already-latest note and hides the
        // update entry.
        assertEquals(View.VISIBLE, shown(activity, R.id.general__about_view__already_latest).getVisibility());
        assertEquals(View.GONE, shown(activity, R.id.general__about_view__update).getVisibility());
        activity.onBackPressed();
        idle();

        // Storing a new_version_code one above the running version code makes a newer version
        // known to the page.
        ReaderEnv.get().setPrefInt(ReaderEnv.PrivatePref.GLOBAL, "new_version_code", ReaderEnv.get().getVersionCode() + 1);
        tap(activity, R.id.personal__personal_settings_view__about);
        assertEquals(View.GONE, shown(activity, R.id.general__about_view__already_latest).getVisibility());
        assertEquals(View.VISIBLE, shown(activity, R.id.general__about_view__update).getVisibility());
        tap(activity, R.id.general__about_view__update);
        String version = String.valueOf(ReaderEnv.get().getVersionCode() + 1);
        // The update tap is expected to log, under the Tracker tag, a message ending in " update "
        // followed by that newer version code.
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(log -> log.msg.endsWith(" update " + version)));
    }

    @Test
    public void aShelfStyleIsKeptOnlyWhenTheUserTakesIt() {
        Activity activity = AppLaunch.launchAndAgree().get();
        MainController main = main(activity);
        main.pushPage(new BookshelfStyleView(main.getPageHost()));
        idle();
        // Opening the style page alone leaves the stored shelf type at Tradition.
        assertEquals(ReaderEnv.BookShelfType.Tradition, ReaderEnv.get().getBookShelfType());

        // Tapping the styles on this page only previews them, so the stored type is still
        // Tradition after both taps.
        tap(activity, R.id.personal__bookshelf_style_view__second);
        tap(activity, R.id.personal__bookshelf_style_view__first);
        assertEquals(ReaderEnv.BookShelfType.Tradition, ReaderEnv.get().getBookShelfType());

        // The receive view is held before the tap so its clickable state can be checked
        // afterwards.
        View take = shown(activity, R.id.personal__bookshelf_style_view__receive);
        tap(activity, R.id.personal__bookshelf_style_view__receive);
        // Receiving stores List, the last style previewed before the first one was tapped back,
        // and the receive view then stops taking clicks.
        assertEquals(ReaderEnv.BookShelfType.List, ReaderEnv.get().getBookShelfType());
        assertFalse(take.isClickable());
    }

    @Test
    public void theStyleMenuKeepsAPickAtOnceAndFlipsTheReadingProgress() {
        Activity activity = AppLaunch.launchAndAgree().get();
        MainController main = main(activity);
        main.showPopup(new BookshelfStyleView.Popup(main.getPageHost()));
        idle();
        View progress = shown(activity, R.id.personal__bookshelf_popup_style_view__show_read_progress);
        // The reading-progress option starts selected.
        assertTrue(progress.isSelected());

        tap(activity, R.id.personal__bookshelf_popup_style_view__simple);
        // Unlike the page, the popup stores a pick as soon as it is tapped.
        assertEquals(ReaderEnv.BookShelfType.Simple, ReaderEnv.get().getBookShelfType());

        tap(activity, R.id.personal__bookshelf_popup_style_view__show_read_progress);
        // Turning progress off switches the item style to SIMPLE, and turning it on again switches
        // it back to TRADITIONAL.
        assertEquals(ReaderEnv.BookshelfItemStyle.SIMPLE, ReaderEnv.get().getBookshelfItemStyle());
        assertFalse(progress.isSelected());
        tap(activity, R.id.personal__bookshelf_popup_style_view__show_read_progress);
        assertEquals(ReaderEnv.BookshelfItemStyle.TRADITIONAL, ReaderEnv.get().getBookshelfItemStyle());
    }
}
