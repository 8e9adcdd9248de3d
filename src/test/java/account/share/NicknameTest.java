/*
 * Checks the nickname dialog and the account API behind it. The first test launches MainActivity,
 * accepts consent and signs in user u1 through SyncContext. It then opens NicknameDialog twice: a
 * name that differs only by surrounding spaces closes the dialog at once, while a new name leaves
 * it open with the stored nickname unchanged. The second test calls AccountApi inside a
 * SessionTask and polls the main looper until both answers or a failure arrive. signOut runs after
 * each test and clears the shared AccountManager and every system account, so no signed-in user
 * carries over.
 */
package account.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.xiaomi.passport.accountmanager.MiAccountManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import account.api.AccountApi;
import app.http.SessionTask;
import app.http.ValueHolder;
import app.login.core.AccountManager;
import app.login.core.AccountUser;
import app.login.core.SyncContext;
import app.privacy.MainActivity;
import app.privacy.MainController;
import app.reader.core.auth.SessionToken;
import app.reader.core.ui.ReaderFeature;
import app.reader.res.R;
import framework.page.FeatureHost;

/** Changing the nick name of the signed-in Xiaomi account. */
@RunWith(RobolectricTestRunner.class)
public class NicknameTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void signOut() throws Exception {
        // The private registry field of the AccountManager instance is set to null by reflection,
        // dropping the signed-in user held there.
        Field registry = AccountManager.class.getDeclaredField("registry");
        registry.setAccessible(true);
        registry.set(AccountManager.getInstance(), null);
        MiAccountManager store = MiAccountManager.get(context);
        // Every account in the MiAccountManager store is removed with no callback or handler,
        // including the reader1 account that the second test adds.
        for (Account account : store.getAccounts()) {
            store.removeAccount(account, null, null);
        }
    }

    /**
     * Depth-first search: a matching TextView wins over its children, and children are searched in
     * index order with the first hit returned; null when none matches.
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

    @Test
    public void theDialogShowsTheNickNameAndKeepingItIsDoneAtOnce() throws Exception {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Agree").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Executes a session token for u1 on the SyncContext service. The dialog reads the current
        // name from this user, which is why the edit field starts as u1.
        AccountManager.getInstance().getService(SyncContext.class).execute(new SessionToken("u1", "t1"));
        MainController main = (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);

        NicknameDialog dialog = new NicknameDialog(main.getPageHost());
        dialog.show();
        EditText edit = (EditText) dialog.findViewById(R.id.general__selection_view__edit);
        assertEquals("u1", edit.getText().toString());
        // Same name padded with spaces: the dialog treats it as kept and closes on OK right away.
        edit.setText("  u1 ");
        dialog.findViewById(R.id.general__selection_view__ok).performClick();
        assertFalse(dialog.isShowing());

        // a new name goes to the system's account, which is looked up by a hidden type: it waits there
        NicknameDialog again = new NicknameDialog(main.getPageHost());
        again.show();
        ((EditText) again.findViewById(R.id.general__selection_view__edit)).setText("Reader");
        again.findViewById(R.id.general__selection_view__ok).performClick();
        // Twenty rounds of a 25 ms sleep plus 200 ms of looper time give background work time to
        // run. The dialog is still showing afterwards and the stored nickname is still u1.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertTrue(again.isShowing());
        assertEquals("u1", AccountManager.getInstance().getService(SyncContext.class).getUser().detail.userInfo.mNickName);
    }

    @Test
    public void theProfileServiceTakesANewNameForTheSystemsAccount() throws Exception {
        // Adds a system account named reader1 of type com.xiaomi, so fetchUserInfo below has an
        // account to look up.
        MiAccountManager.get(context).addAccountExplicitly(new Account("reader1", "com.xiaomi"), "", null);
        // One-slot arrays act as holders the anonymous SessionTask can write into, since captured
        // locals must be effectively final.
        final ValueHolder<?>[] answers = new ValueHolder[2];
        final Exception[] failed = new Exception[1];
        SessionTask session = new SessionTask() {
            @Override
            protected void onSessionTry() throws Exception {
                AccountApi api = new AccountApi(this);
                answers[0] = api.updateNickName("Reader");
                answers[1] = api.fetchUserInfo(new Account("reader1", "com.xiaomi"));
            }

            @Override
            protected void onSessionFailed() {
                failed[0] = new Exception("failed");
            }
        };
        session.open();
        // At most 40 rounds of a 25 ms sleep plus 100 ms of looper time, stopping early once the
        // second answer or a failure is set.
        for (int i = 0; i < 40 && answers[1] == null && failed[0] == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Status code 0 marks the update as accepted. The fetched user then carries the account
        // name as id and the new nick name.
        assertEquals(0, answers[0].statusCode);
        AccountUser user = (AccountUser) answers[1].value;
        assertEquals("reader1", user.detail.userInfo.mUserId);
        assertEquals("Reader", user.detail.userInfo.mNickName);
    }
}
