/*
 * Launches the app with consent given and asks the shelf's sync controller for one book. It then
 * waits for either callback and checks that the only event recorded is the shared network-error
 * text.
 */
package app.ui.bookshelf.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.privacy.AppLaunch;

/** The shelf's sync, made by the app at its start. */
@RunWith(RobolectricTestRunner.class)
public class BookSyncTest {

    @Test
    public void requestBookReportsTheNetworkError() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        // Synchronized because the callback may fire on a worker thread while the loop below reads
        // the list. Both outcomes write here, so the assertion sees whichever came.
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        BookSyncController.getInstance().requestBook("0123456789abcdef", new BookSyncController.SyncResultCallback() {
            @Override
            public void onSuccess(int count) {
                events.add("count " + count);
            }

            @Override
            public void onFailure(String errorMessage) {
                events.add(errorMessage);
            }
        });
        // At most 300 rounds, 50 ms apart (about 15 seconds). Each round idles the main looper so
        // posted callbacks run, and the loop exits as soon as any event lands.
        for (int i = 0; i < 300 && events.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Expects exactly one entry, the failure text; a success would have added "count N" and
        // fail the comparison.
        assertEquals(Arrays.asList(activity.getString(app.main.res.R.string.general__shared__network_error)), events);
    }
}
