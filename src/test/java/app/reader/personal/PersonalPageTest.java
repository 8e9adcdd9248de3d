/*
 * Drives the main screen's personal tab under Robolectric. setUp clears the privacy,
 * account-facade and login-dialog singletons by reflection and initialises the privacy manager
 * again, so each test starts like a first launch with no account. The After hook runs setUp again.
 * openPersonalTab starts the launcher activity, clicks Agree on the privacy dialog and switches
 * the home to the personal tab. One test walks a guest through the warning, the login chooser and
 * a session token handed to the sync context. Another checks the personal centre's web page and
 * its share-image bridge, and the last feeds stored results to CoinHintSession to see when the
 * expiring-coin hint shows.
 */
package app.reader.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;

import app.account.visibility.AccountManagerFacade;
import app.api.book.Category;
import app.http.ValueHolder;
import app.login.core.AccountManager;
import app.login.core.SyncContext;
import app.login.core.SyncTaskFactory;
import app.login.core.chooser.LoginDialogManager;
import app.privacy.MainActivity;
import app.privacy.MainController;
import app.privacy.PrivacyManager2;
import app.reader.core.auth.SessionToken;
import app.reader.core.ui.ReaderFeature;
import app.reader.res.R;

/** The main screen's personal tab: a guest's prompts and sign-in, the hint of expiring coins. */
@RunWith(RobolectricTestRunner.class)
public class PersonalPageTest {
    @Before
    public void setUp() throws Exception {
        set(PrivacyManager2.class, "instance", null, null);
        // The privacy instance is nulled just above, before init is called for the application, so
        // each test sees a newly initialised manager.
        PrivacyManager2.init(com.duokan.reader.DkApp.get());
        set(AccountManagerFacade.class, "instance", null, null);
        set(AccountManager.class, "registry", AccountManager.getInstance(), null);
        // The constructor is opened by reflection, and a new LoginDialogManager replaces INSTANCE,
        // so no two tests share one.
        Constructor<LoginDialogManager> make = LoginDialogManager.class.getDeclaredConstructor();
        make.setAccessible(true);
        set(LoginDialogManager.class, "INSTANCE", null, make.newInstance());
    }

    @After
    public void signOut() throws Exception {
        // Running setUp after each test clears the sign-in that the guest test makes, so the tests
        // do not depend on their order.
        setUp();
    }

    /**
     * Writes a field by reflection even when it is private. Owner is null for static fields, and
     * here only the account registry and the session's result are instance fields.
     */
    private static void set(Class<?> cls, String name, Object owner, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /**
     * Runs twenty rounds, each a 25 ms real sleep followed by 500 ms of looper time. That lets
     * background threads post back and runs delayed main-thread work, about ten seconds of looper
     * time in all.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /**
     * Depth-first search for the first TextView whose text equals the string exactly; it returns
     * null when none matches. A caller that clicks the result then throws NullPointerException.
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

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static PersonalPage openPersonalTab() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Builds the activity from the manifest's launch intent, the same intent the launcher
        // would send.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Right after setup the latest dialog is the privacy prompt. Agree is clicked and the
        // looper idled before the home page is read from the reader feature.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Agree").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MainController.HomePage home = ((MainController) main.queryFeature(ReaderFeature.class)).getHome();
        find(home.getContentView(), string(R.string.main__home__personal)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The cast expects the personal tab's page to be a PersonalPage; state, overlay and the
        // other fields read below are reached directly from this package.
        return (PersonalPage) home.getCurrentPage();
    }

    @Test
    public void aGuestOnThePersonalTabIsWarnedAndSignsIn() throws Exception {
        PersonalPage page = openPersonalTab();
        assertEquals(PersonalPage.STATE_GUEST, page.state);
        assertEquals(View.VISIBLE, page.overlay.getVisibility());
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning instanceof AnonymousWarningDialog);

        // the warning's button offers the ways to sign in
        warning.findViewById(R.id.surfing__anonymous_warning_view__login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the warning's login button closes the warning, and the chooser becomes the
        // latest dialog.
        assertFalse(warning.isShowing());
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertEquals("ChooseLoginDialog", chooser.getClass().getSimpleName());
        find(chooser.getWindow().getDecorView(), string(R.string.account__choose_login_dialog__local)).performClick();
        settle();

        // the system's sign-in screen is read under a hidden key: the test hands on its token
        SyncContext xiaomi = AccountManager.getInstance().getService(SyncContext.class);
        // Passes a session token for user "u1" with token "t1" to the sync context, then starts a
        // sync task built for that context and the login dialog manager.
        xiaomi.execute(new SessionToken("u1", "t1"));
        new SyncTaskFactory().create(xiaomi, LoginDialogManager.getInstance()).start();
        // Waits at most 200 rounds, each a 25 ms sleep plus 100 ms of looper time, for the account
        // manager to report a login.
        for (int i = 0; i < 200 && !AccountManager.getInstance().isLogin(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(AccountManager.getInstance().isLogin());

        // back on the tab, the page shows the account
        View tabs = page.getParent().getContentView();
        // Leaving for the store tab and coming back gives the personal page a fresh visit. After
        // it, the page is expected to be signed in with its overlay hidden.
        find(tabs, string(R.string.main__home__store)).performClick();
        find(tabs, string(R.string.main__home__personal)).performClick();
        settle();
        assertEquals(PersonalPage.STATE_SIGNED_IN, page.state);
        assertTrue(page.loggedIn);
        assertEquals(View.INVISIBLE, page.overlay.getVisibility());
    }

    @Test
    public void theMeTabShowsThePersonalCentre() throws Exception {
        PersonalPage page = openPersonalTab();
        assertTrue(page.centerPage.isActive());
        assertEquals(View.VISIBLE, page.centerPage.getContentView().getVisibility());
        // The centre's web view must have loaded exactly the personal-centre URL that AppConfig
        // gives.
        assertEquals(app.api.book.AppConfig.getInstance().getPersonalCenterUrl(),
                shadowOf(page.centerPage.getWebView()).getLastLoadedUrl());

        // the centre's script shares a picture; one it cannot read is answered as failed
        PersonalCenterPage.PersonalCenterJsInterface bridge = (PersonalCenterPage.PersonalCenterJsInterface)
                shadowOf(page.centerPage.getWebView()).getJavascriptInterface(app.store.search.WebPage.JS_BRIDGE);
        // "not*base64!" holds characters outside the Base64 alphabet, so it cannot decode. The
        // bridge is expected to call cb back with 2 as its first argument.
        bridge.shareImage(new JSONObject().put("callbackId", "cb").put("imageBase64", "not*base64!").toString());
        settle();
        assertTrue(shadowOf(page.centerPage.getWebView()).getLastEvaluatedJavascript().startsWith("cb(2,"));
    }

    /**
     * Builds a result holder that holds one Category for each remaining count given. For example,
     * coins(5, 2) gives two categories.
     */
    private static ValueHolder<Category[]> coins(int... remaining) throws Exception {
        Category[] categories = new Category[remaining.length];
        for (int i = 0; i < remaining.length; i++) {
            categories[i] = new Category(new JSONObject().put("", remaining[i]));
        }
        ValueHolder<Category[]> result = new ValueHolder<>();
        result.value = categories;
        return result;
    }

    /**
     * Puts the result into a new CoinHintSession's private field and calls onSessionSucceeded
     * directly, with no fetch, then reports whether the page's coin hint is visible.
     */
    private static boolean hintAfter(PersonalPage page, ValueHolder<Category[]> result) throws Exception {
        CoinHintSession session = new CoinHintSession(page);
        set(CoinHintSession.class, "result", session, result);
        session.onSessionSucceeded();
        return page.coinHintView.getVisibility() == View.VISIBLE;
    }

    @Test
    public void theCoinHintShowsWhenCoinsExpireInUnderThreeDays() throws Exception {
        PersonalPage page = openPersonalTab();
        page.state = PersonalPage.STATE_SIGNED_IN;
        // Counts of 3 and 5 give no hint, while 5 and 2 do, so one entry under three is enough.
        assertFalse(hintAfter(page, coins(3, 5)));
        assertTrue(hintAfter(page, coins(5, 2)));
        assertTrue(com.duokan.reader.ReaderEnv.get().isExpiringCoinHintShownToday());
        // a guest, a server error or no answer: no hint
        page.state = PersonalPage.STATE_GUEST;
        // Here the session is the same as in the previous step and only the page state changes to
        // guest.
        assertFalse(hintAfter(page, coins(0)));
        page.state = PersonalPage.STATE_SIGNED_IN;
        ValueHolder<Category[]> error = coins(0);
        error.statusCode = 1;
        assertFalse(hintAfter(page, error));
        // A null result stands for no answer at all.
        assertFalse(hintAfter(page, null));
    }
}
