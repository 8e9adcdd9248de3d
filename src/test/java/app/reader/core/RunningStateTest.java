package app.reader.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.duokan.reader.DkApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.login.core.AccountKind;
import app.login.core.AccountManager;
import app.login.core.AccountSnapshot;
import app.reader.core.lifecycle.AppState;

/**
 * The states that the early-access flags and the event reports go by: the app in the background
 * with its activity still alive, then with none left; and the account they report for while nobody
 * is signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class RunningStateTest {

    @Test
    public void leavingTheLastActivityGoesBackgroundThenUnderground() {
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(DkApp.get().getMainActivityClass()).setup();
        assertEquals(AppState.RunningState.FOREGROUND, DkApp.get().getRunningState());

        // Stopped but not destroyed: the activity is still alive, so the app is only in the
        // background.
        controller.pause().stop();
        assertEquals(AppState.RunningState.BACKGROUND, DkApp.get().getRunningState());

        // Once no activity is left alive, the state drops to UNDERGROUND.
        controller.destroy();
        assertEquals(AppState.RunningState.UNDERGROUND, DkApp.get().getRunningState());
    }

    @Test
    public void nobodySignedInIsTheEmptyAccount() {
        // Nobody is signed in, so the snapshot wraps the current empty account and matches EMPTY.
        AccountSnapshot local = new AccountSnapshot(AccountManager.getInstance().getAccount(AccountKind.class));

        assertFalse(AccountManager.getInstance().isLogin());
        assertTrue(local.isEmpty());
        assertTrue(local.isSameAccount(AccountSnapshot.EMPTY));
    }
}
