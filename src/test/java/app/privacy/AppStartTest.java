/*
 * Covers the first start of the app. The launcher activity shows a consent dialog before any main
 * screen. Agreeing builds the main screen and records consent, so the next start skips the dialog,
 * and quitting finishes the activity. Each test resets the privacy manager singleton, so no test
 * sees consent given in another. The last test builds the reader and main activities directly and
 * checks their content controllers and how the router treats an intent without a link.
 */
package app.privacy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.duokan.reader.DkApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.reader.res.R;
import app.ui.welcome.WebAccessConfirmDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void freshPrivacyState() {
        // the manager is made once a process; each test's app starts it anew
        PrivacyManager2.instance = null;
        PrivacyManager2.init(DkApp.get());
    }

    private Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher class is taken from the launch intent, so the test builds whatever activity
        // the app declares for launch.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /**
     * Depth-first search of a view tree for a button whose text equals the given text; returns the
     * first match in child order, or null.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Dialog consentDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The consent dialog must be the latest dialog and still showing.
        assertTrue(dialog instanceof WebAccessConfirmDialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void agreeingShowsTheMainScreenAndIsRemembered() throws Exception {
        Activity activity = launch();
        // Before agreeing there is no page host, so the main screen is not built behind the
        // dialog.
        assertNull(activity.findViewById(R.id.main__page_host));
        Dialog dialog = consentDialog();

        button(dialog.getWindow().getDecorView(), "Agree").performClick();
        // The click's handling is posted to the main looper, and idling runs it before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertNotNull(activity.findViewById(R.id.main__page_host));
        assertFalse(activity.isFinishing());
        assertTrue(PrivacyManager2.getInstance().isPrivacyAgreed());
        assertTrue(DkApp.get().isWebAccessConfirmed());

        // the next start goes straight to the main screen
        PrivacyManager2.instance = null;
        PrivacyManager2.init(DkApp.get());
        // Clearing the record of shown dialogs lets the final null check prove that the second
        // start showed none.
        ShadowDialog.reset();
        assertNotNull(launch().findViewById(R.id.main__page_host));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void decliningClosesTheApp() throws Exception {
        Activity activity = launch();

        button(consentDialog().getWindow().getDecorView(), "Quit").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        // Quitting must leave consent unrecorded.
        assertFalse(PrivacyManager2.getInstance().isPrivacyAgreed());
    }

    @Test
    public void theReaderOpensOnTheReadingBookAndTheRouterIgnoresAnIntentWithoutLink() throws Exception {
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class).setup().get();
        assertTrue(reader.getContentController() instanceof BookDocument);
        // The content controller points back to the very reader instance that holds it.
        assertTrue(reader.getContentController().getActivity() == reader);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An empty intent carries no link, so route returns false and no content controller is
        // set.
        assertFalse(IntentRouter.create(main).route(new Intent()));
        assertNull(main.getContentController());
    }
}
