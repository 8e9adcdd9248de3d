/*
 * Drives CloudNoteManager's cloud query as a signed-out guest after the app's launch and consent,
 * and records which callback fires. The query helper passes a callback that logs "error" or
 * "result" into a shared list. It then pumps the main looper until one of three things happens: an
 * event arrives, a dialog other than the given one is on top, or about four seconds pass. The
 * forced test dismisses the sign-in prompt afterwards and then reads the list. The unforced test
 * expects the error while the consent dialog stays on top.
 */
package app.cloud.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.privacy.AppLaunch;

/** The cloud notes as the app's start installs them. */
@RunWith(RobolectricTestRunner.class)
public class CloudNoteManagerTest {

    /** Asks a guest's notes of the cloud, until an answer or a dialog comes. */
    private static List<String> query(boolean forced, Dialog consent) throws InterruptedException {
        // Synchronized because the callback may run off the test thread while the loop below reads
        // the list.
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        CloudNoteManager.getInstance().queryCloud(forced, false, new CloudNoteManager.QueryCallback() {
            @Override
            public void onError(String str) {
                events.add("error");
            }

            @Override
            public void onResult(BookNote[] bookNoteArr, boolean z) {
                events.add("result");
            }
        });
        // Stops at the first of 200 rounds of 20 ms (about 4 s), a new dialog on top, or any
        // callback. Returning on a new dialog lets the caller dismiss it before checking.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == consent && events.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return events;
    }

    @Test
    public void signedOutTheNoteSyncFailsThroughItsCallback() throws Exception {
        AppLaunch.launchAndAgree();
        CloudNoteManager notes = CloudNoteManager.getInstance();
        assertNotNull(notes);
        assertEquals(0, notes.getNoteCount());
        // forced, the shelf's bought books load first, then the account is asked for: a guest gets the chooser
        List<String> events = query(true, ShadowDialog.getLatestDialog());
        // Giving up the sign-in is what delivers the error. The list is shared, so events added
        // after query returned are still seen here.
        AppLaunch.giveUpSignIn();
        assertEquals(Collections.singletonList("error"), events);
    }

    @Test
    public void signedOutASyncThatIsNotForcedFailsAtOnceWithoutTheChooser() throws Exception {
        AppLaunch.launchAndAgree();
        Dialog consent = ShadowDialog.getLatestDialog();
        assertEquals(Collections.singletonList("error"), query(false, consent));
        // The same dialog instance on top shows that the unforced query opened nothing.
        assertSame(consent, ShadowDialog.getLatestDialog());
    }
}
