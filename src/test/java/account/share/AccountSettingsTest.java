/*
 * Drives the account settings page inside a launched MainActivity. launchAndAgree starts the app
 * from its launcher intent and accepts the consent dialog. open pushes an AccountSettingsView onto
 * the main controller and drains the main looper, and the test then clicks views by id and checks
 * their selected state. The Evernote sync switch is checked before and after an access token is
 * stored on the SinaAccount singleton, so the order of those steps matters.
 */
package account.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.core.reader.domain.account.oauth.EvernoteService;
import app.core.reader.domain.account.oauth.SinaAccount;
import app.privacy.MainActivity;
import app.privacy.MainController;
import app.reader.core.ui.ReaderFeature;
import app.reader.res.R;
import framework.page.FeatureHost;

/** The other accounts (Weibo, Evernote) and their settings, as the profile opens them. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Depth-first search for a view by its text. A TextView whose text matches exactly is returned
     * before its children are searched. Otherwise children are tried in index order and the first
     * hit wins, so with two equal labels the one earlier in tree order is returned. Null when
     * nothing matches.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The instanceof test in the loop condition keeps plain views from being cast to
        // ViewGroup; for them the loop body never runs.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private AccountSettingsView open(MainActivity activity) {
        // The reader feature is cast to MainController, which supplies both the page host the new
        // view is built on and the pushPage call.
        MainController main = (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
        AccountSettingsView settings = new AccountSettingsView(main.getPageHost());
        main.pushPage(settings);
        // Runs whatever the push left queued on the main looper, so the page is in place before
        // the test reads its views.
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    private MainActivity launchAndAgree() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        View agree = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Agree");
        // The click is skipped when no Agree label is found, so a launch without the consent text
        // still returns an activity.
        if (agree != null) {
            agree.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void evernoteSyncNeedsABindingAndTheOtherReaderOpensItsSettings() {
        MainActivity activity = launchAndAgree();
        AccountSettingsView settings = open(activity);
        // Before any binding, the Evernote row shows the bind prompt.
        assertEquals(context.getString(R.string.account_bind_yingxiang),
                ((TextView) settings.findViewById(R.id.account_yingxiang)).getText().toString());

        // no Evernote app to sign in with: sync stays off
        View sync = settings.findViewById(R.id.personal__personal_settings_view__sync_evernote);
        sync.performClick();
        // Without a stored token, a click on the sync switch leaves it unselected.
        assertFalse(sync.isSelected());

        // once bound, sync turns on and off
        SinaAccount.getInstance().setAccessToken(context, EvernoteService.PROVIDER, "token", "reader");
        // With a token stored for the Evernote provider, the same click now selects the switch,
        // and a second click clears it.
        sync.performClick();
        assertTrue(sync.isSelected());
        sync.performClick();
        assertFalse(sync.isSelected());

        View wifiOnly = settings.findViewById(R.id.personal__personal_settings_view__wifi_sync_evernote);
        // Wi-Fi-only sync starts selected, and one click turns it off.
        assertTrue(wifiOnly.isSelected());
        wifiOnly.performClick();
        assertFalse(wifiOnly.isSelected());

        // The other reader's row opens its own settings. After the looper runs, the bind label
        // must appear somewhere in the activity's window.
        settings.findViewById(R.id.personal__account_cmreader_ll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(activity.getWindow().getDecorView(), context.getString(R.string.personal__cmread_settings_view__bind)));
    }
}
