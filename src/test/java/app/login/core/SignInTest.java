/*
 * Follows the sign-in paths that callers reach through AccountManager: the login chooser for a
 * guest, the system account's sign-in and its merge prompts, the guest warning, loginWechat and
 * the receiver for the system's account-change broadcast. Singletons are reset by reflection
 * before and after each test, so no account or open chooser carries over. AccountManagerFacade's
 * instance and AccountManager's registry are nulled, and LoginDialogManager gets a new instance
 * from its private constructor. Before each test, PrivacyManager2 is also recreated and
 * initialised. Most tests launch MainActivity and press Agree on the consent dialog; the consent
 * test does not. Callers record results as strings, and choosers counts shown chooser dialogs.
 */
package app.login.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrerel.sdk.account.AccountProviderHolder;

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
import java.util.ArrayList;
import java.util.List;

import account.login.AccountStatus;
import account.login.AutoLoginMergeFlow;
import account.login.MergeConfirmFlow;
import app.account.visibility.AccountManagerFacade;
import app.login.core.chooser.LoginDialogManager;
import app.privacy.MainActivity;
import app.privacy.PrivacyManager2;
import app.reader.core.auth.SessionToken;
import app.reader.ui.widget.ActionDialog;

/** Signing in as the app's callers ask for it: the chooser, the Xiaomi account's flow, the merge. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // PrivacyManager2 is rebuilt from the app, so consent given in an earlier test does not
        // remain.
        reset(PrivacyManager2.class, "instance", null);
        PrivacyManager2.init(com.duokan.reader.DkApp.get());
        reset(AccountManagerFacade.class, "instance", null);
        // registry is an instance field, so the current AccountManager is passed as its owner.
        reset(AccountManager.class, "registry", AccountManager.getInstance(), null);
        Constructor<LoginDialogManager> make = LoginDialogManager.class.getDeclaredConstructor();
        make.setAccessible(true);
        // The private constructor is opened to replace the shared LoginDialogManager with a new
        // one.
        reset(LoginDialogManager.class, "INSTANCE", make.newInstance());
    }

    /** Nobody stays signed in, and no chooser stays open, for the tests that follow. */
    @org.junit.After
    public void signOut() throws Exception {
        reset(AccountManager.class, "registry", AccountManager.getInstance(), null);
        reset(AccountManagerFacade.class, "instance", null);
        Constructor<LoginDialogManager> make = LoginDialogManager.class.getDeclaredConstructor();
        make.setAccessible(true);
        reset(LoginDialogManager.class, "INSTANCE", make.newInstance());
    }

    /**
     * Static-field form: Field.set takes a null owner for static fields.
     */
    private static void reset(Class<?> cls, String name, Object value) throws Exception {
        reset(cls, name, null, value);
    }

    private static void reset(Class<?> cls, String name, Object owner, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    static void settle() throws InterruptedException {
        // Each round is 25 ms of real sleep plus 500 ms of looper time. Forty rounds give about 1
        // s real and 20 s of scheduled time, which covers delayed posts.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /**
     * Same depth-first text search as elsewhere. It returns null when nothing matches, and callers
     * click the result directly.
     */
    static View find(View view, String text) {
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

    private MainActivity launchAndAgree() {
        // Builds MainActivity from the package's launch intent. Clicking Agree on the dialog that
        // setup shows gives consent; the text must match exactly or find returns null.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Agree").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static final class Caller implements AccountManagerListener {
        final List<String> heard = new ArrayList<>();

        @Override
        public void onQueryAccountOk(Account2 account) {
            // The key names the signed-in user, for example "ok u1".
            heard.add("ok " + account.getKey());
        }

        @Override
        public void onQueryAccountError(Account2 account, String reason) {
            heard.add("error");
        }
    }

    private static int choosers() {
        int n = 0;
        // getShownDialogs keeps every dialog ever shown, dismissed ones included. Chooser dialogs
        // are matched by simple class name.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.getClass().getSimpleName().equals("ChooseLoginDialog")) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void aGuestSignsInFromTheMainScreenThroughTheChooser() throws Exception {
        MainActivity main = launchAndAgree();
        Caller caller = new Caller();
        // For a guest, queryAccount shows the chooser instead of answering.
        AccountManager.getInstance().queryAccount(AccountKind.class, caller);
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertEquals("ChooseLoginDialog", chooser.getClass().getSimpleName());

        // the Xiaomi account: the flow checks the system's accounts and asks its sign-in screen
        find(chooser.getWindow().getDecorView(), context.getString(app.reader.res.R.string.account__choose_login_dialog__local))
                .performClick();
        settle();
        // Choosing that account closes the chooser, and the waiting caller gets the error.
        assertFalse(chooser.isShowing());
        assertEquals(List.of("error"), caller.heard);
        // the system store answers with its sign-in screen's intent, which the flow reads under a
        // hidden key: the screen is not started, and the sign-in fails
        assertNull(shadowOf(main).getNextStartedActivity());

        // that screen's answer is read under a hidden key: the caller asks again, the test hands on
        // the token it gives, and the flow goes on from the account that has it (the merge check, then signed in)
        caller.heard.clear();
        // This second query waits for an answer. The token then goes to the service, and a
        // SyncTaskFactory task run with LoginDialogManager completes the sign-in for the waiting
        // caller.
        AccountManager.getInstance().queryAccount(AccountKind.class, caller);
        SyncContext xiaomi = AccountManager.getInstance().getService(SyncContext.class);
        xiaomi.execute(new SessionToken("u1", "t1"));
        new SyncTaskFactory().create(xiaomi, LoginDialogManager.getInstance()).start();
        // the merge check asks the account server, which the hidden request method keeps from answering
        for (int i = 0; i < 200 && caller.heard.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(List.of("ok u1"), caller.heard);
        assertTrue(AccountManager.getInstance().isLogin());
        // The account provider now returns a token whose user is u1.
        assertEquals("u1", AccountProviderHolder.get().getAccountToken(main, "mibi").getUserId());

        // signed in: a caller has the account at once
        Caller later = new Caller();
        // Signed in, queryAccount answers synchronously: there is no looper idle before this
        // assertion.
        AccountManager.getInstance().queryAccount(AccountKind.class, later);
        assertEquals(List.of("ok u1"), later.heard);
    }

    @Test
    public void theSystemAccountsSignInFailsWhenItsScreenCannotStartAndTheChooserOpensAgain() throws Exception {
        launchAndAgree();
        Caller caller = new Caller();
        AccountManager.getInstance().queryAccount(AccountKind.class, caller);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                context.getString(app.reader.res.R.string.account__choose_login_dialog__local)).performClick();
        settle();
        assertEquals(List.of("error"), caller.heard);
        AccountManager.getInstance().queryAccount(AccountKind.class, new Caller());
        // Two means the first, already closed chooser plus a new one, so a failed attempt lets the
        // chooser open again.
        assertEquals(2, choosers());
        // Backing out of the new chooser leaves no caller waiting.
        ShadowDialog.getLatestDialog().onBackPressed();
        settle();
    }

    @Test
    public void twoCallersShareOneChooserAndBackFailsBoth() throws Exception {
        launchAndAgree();
        Caller first = new Caller();
        Caller second = new Caller();
        AccountManager.getInstance().queryAccount(AccountKind.class, first);
        AccountManager.getInstance().queryAccount(AccountKind.class, second);
        // The second query joins the open chooser rather than showing another.
        assertEquals(1, choosers());
        // One back press fails both waiting callers, each exactly once.
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("error"), first.heard);
        assertEquals(List.of("error"), second.heard);
        assertFalse(AccountManager.getInstance().isLogin());
    }

    @Test
    public void beforeConsentTheXiaomiAccountCannotSignIn() throws Exception {
        final List<String> heard = new ArrayList<>();
        // There is no launch and no consent, so loginLocal fails synchronously.
        AccountManager.getInstance().loginLocal(new Account2.StatusCallback() {
            @Override
            public void onSuccess(Account2 account2) {
                heard.add("ok");
            }

            @Override
            public void onFailure(Account2 account2, String reason) {
                heard.add("failed");
            }
        });
        assertEquals(List.of("failed"), heard);
    }

    @Test
    public void theMergeStatusIsReadOnlyFromASuccess() {
        // A status of 1 is read as a success whose flag is the merge permission. A status of 0
        // throws IllegalStateException when it is asked.
        assertTrue(new AccountStatus(1, true).isMergeAllowed());
        assertFalse(new AccountStatus(1, false).isMergeAllowed());
        try {
            new AccountStatus(0, true).isMergeAllowed();
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    private static final class Outcome implements Account2.StatusCallback {
        final List<String> heard = new ArrayList<>();

        @Override
        public void onSuccess(Account2 account2) {
            heard.add("ok");
        }

        @Override
        public void onFailure(Account2 account2, String reason) {
            heard.add("failed");
        }
    }

    @Test
    public void aRefusedMergeAsksAndNoInAutoLoginSignsOut() throws Exception {
        MainActivity main = launchAndAgree();
        SyncContext xiaomi = AccountManager.getInstance().getService(SyncContext.class);
        xiaomi.execute(new SessionToken("u1", "t1"));

        // signing in: the server refuses the merge; the user is asked, and "not now" signs in unmerged
        Outcome confirm = new Outcome();
        // The refused merge shows an ActionDialog whose title names user u1; its cancel button
        // signs in without merging.
        new MergeConfirmFlow(main, xiaomi, confirm).onDecide(false);
        ActionDialog ask = (ActionDialog) ShadowDialog.getLatestDialog();
        assertNotNull(find(ask.getWindow().getDecorView(), context.getString(app.reader.res.R.string.account__merge__title, "u1")));
        find(ask.getWindow().getDecorView(), context.getString(app.reader.res.R.string.account__merge__cancel)).performClick();
        assertEquals(List.of("ok"), confirm.heard);
        assertTrue(AccountManager.getInstance().isLogin());

        // signed in by itself: "switch account" fails it, signs out and offers the chooser
        Outcome auto = new Outcome();
        // On an automatic sign-in, the refused merge offers to switch account. Choosing that fails
        // the callback, signs out and opens the chooser.
        new AutoLoginMergeFlow(main, xiaomi, auto).onDecide(false);
        ActionDialog switchAsk = (ActionDialog) ShadowDialog.getLatestDialog();
        find(switchAsk.getWindow().getDecorView(), context.getString(app.reader.res.R.string.account__merge__switch_auto_login)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("failed"), auto.heard);
        assertFalse(AccountManager.getInstance().isLogin());
        assertEquals("ChooseLoginDialog", ShadowDialog.getLatestDialog().getClass().getSimpleName());
    }

    @Test
    public void theGuestWarningOffersTheChooser() throws Exception {
        MainActivity main = launchAndAgree();
        app.reader.personal.AnonymousWarningDialog warning = new app.reader.personal.AnonymousWarningDialog(main);
        warning.show();
        assertTrue(warning.isShown());
        // The warning's login button dismisses it and opens exactly one chooser.
        warning.findViewById(app.reader.res.R.id.surfing__anonymous_warning_view__login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(warning.isShowing());
        assertEquals(1, choosers());
    }

    @Test
    public void weChatSignInFailsWithoutWeChat() throws Exception {
        launchAndAgree();
        Outcome wechat = new Outcome();
        // Fails synchronously and leaves the user a guest.
        AccountManager.getInstance().loginWechat(wechat);
        assertEquals(List.of("failed"), wechat.heard);
        assertFalse(AccountManager.getInstance().isLogin());
    }

    @Test
    public void theSystemsAccountBroadcastReachesTheReceiver() {
        Intent changed = new Intent(android.accounts.AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION).setPackage(context.getPackageName());
        List<android.content.pm.ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(changed, 0);
        // The manifest routes this action, for the app's own package, to AccountLoginReceiver as
        // the first match.
        assertEquals(AccountLoginReceiver.class.getName(), receivers.get(0).activityInfo.name);
        // a system sign-in (type 1, under the hidden key) refreshes the Xiaomi account: a guest stays a guest
        new AccountLoginReceiver().onReceive(context, changed.putExtra("", 1));
        // Handling the broadcast does not sign a guest in.
        assertFalse(AccountManager.getInstance().isLogin());
    }
}
