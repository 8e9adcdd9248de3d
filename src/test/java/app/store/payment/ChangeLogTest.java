/*
 * Checks that the change log page shows the error when its fetch fails. The test launches the app
 * and pushes a ChangeLogController for book "b1" onto the main controller's page host. It polls
 * until the page shows the network error string. It then expects the page to stay active, show its
 * "Change log" title and that error, and list no items.
 */
package app.store.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.privacy.AppLaunch;
import app.privacy.MainController;
import app.reader.core.ui.ReaderFeature;
import app.reader.ui.widget.LoadState;
import framework.page.FeatureHost;

/** A book's change log, pushed on the main screen: its fetch is refused and the page says so. */
@RunWith(RobolectricTestRunner.class)
public class ChangeLogTest {

    /**
     * Returns the first TextView, in depth-first order, whose text equals the string, or null.
     * contentEquals compares against any CharSequence, so styled text matches too.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void theChangeLogShowsTheErrorWhenItsFetchFails() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        MainController main = (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
        ChangeLogController log = new ChangeLogController(main.getPageHost(), "b1");
        main.pushPage(log);
        // Runs at most 400 rounds of a 20 ms sleep plus 200 ms of looper time, ending as soon as
        // the error text appears, so the failed fetch has time to post back.
        for (int i = 0; i < 400 && find(log.getContentView(), activity.getString(app.reader.res.R.string.general__shared__network_error)) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertTrue(log.isActive());
        assertNotNull(find(log.getContentView(), "Change log"));
        assertNotNull(find(log.getContentView(), activity.getString(app.reader.res.R.string.general__shared__network_error)));
        // The content view itself is the LoadState list, and zero items means nothing from the
        // failed fetch was listed.
        assertEquals(0, ((LoadState) log.getContentView()).getItemCount());
    }
}
