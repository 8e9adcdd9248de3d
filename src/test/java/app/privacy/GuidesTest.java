/*
 * Checks behaviour around consent. A user-guide tip must appear only after the sixth book is
 * opened. The main activity must install a layout inflater that tags inflated layouts for auto
 * logging. A user who declined must be guided back, and agreeing must be recorded. Before each
 * test the PrivacyManager2 singleton is cleared and re-created from DkApp, so one test's consent
 * state does not carry into the next. Starting the activity and searching views go through
 * MainScreenTest helpers.
 */
package app.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duokan.reader.DkApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import app.book.model.PageRange;
import app.privacy.common.ResourceIds;
import app.reader.main.ui.welcome.UserGuides.UserGuideStep;
import app.reader.res.R;
import app.ui.welcome.ShakeFadeView;
import app.ui.welcome.UserGuideDisplayer;
import app.view.autolog.LogLayoutInflater;
import framework.page.FeatureHost;

@RunWith(RobolectricTestRunner.class)
public class GuidesTest {

    /**
     * Clearing instance before init makes each test work with a manager newly built from the app's
     * stored state.
     */
    @Before
    public void freshPrivacyState() {
        PrivacyManager2.instance = null;
        PrivacyManager2.init(DkApp.get());
    }

    /**
     * Counts the TextViews under the content view that are shown and whose text equals the given
     * text, which is the number of copies of the tip on screen.
     */
    private static int tips(MainActivity activity, String text) {
        return MainScreenTest.all(activity.findViewById(android.R.id.content), TextView.class).stream()
                .filter(view -> text.contentEquals(view.getText()) && view.isShown()).toArray().length;
    }

    @Test
    public void aReadingTipShowsOnceAfterTheSixthBookOpen() throws Exception {
        MainActivity activity = MainScreenTest.startAgreed();
        UserGuideDisplayer guides = FeatureHost.from(activity).queryFeature(UserGuideDisplayer.class);
        String tip = activity.getString(R.string.user_guide__create_book_category);
        // Restoring all guides first makes the test start from the guides' restored state.
        guides.show(activity, UserGuideStep.RESTORE_ALL_GUIDES);
        // Five opens, of files 0.txt to 4.txt, are one short of the threshold, so asking for the
        // tip afterwards shows nothing.
        for (int i = 0; i < 5; i++) {
            MainScreenTest.reader(activity).openBook(PageRange.getInstance().loadBook(new File(activity.getFilesDir(), i + ".txt")));
        }
        guides.show(activity, UserGuideStep.CREATE_BOOK_CATEGORY);
        assertEquals(0, tips(activity, tip));

        // The sixth open lets the tip show once, and asking for it again does not add a second
        // copy.
        MainScreenTest.reader(activity).openBook(PageRange.getInstance().loadBook(new File(activity.getFilesDir(), "5.txt")));
        guides.show(activity, UserGuideStep.CREATE_BOOK_CATEGORY);
        assertEquals(1, tips(activity, tip));
        guides.show(activity, UserGuideStep.CREATE_BOOK_CATEGORY);
        assertEquals(1, tips(activity, tip));

        // the tip stays to be read, past its fade in and a few tens of milliseconds
        for (int i = 0; i < 20; i++) {
            // Twenty rounds of 100 ms looper time plus 20 ms of sleep give about 2 s of looper
            // time, after which the tip must still be shown.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertEquals(1, tips(activity, tip));
        // Hides the tip's ShakeFadeView so it does not stay on screen after the test.
        MainScreenTest.all(activity.findViewById(android.R.id.content), ShakeFadeView.class).get(0).hide(true);
    }

    @Test
    public void theActivitysLayoutsAreInflatedThroughTheAutoLog() throws Exception {
        MainActivity activity = MainScreenTest.startAgreed();
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Layouts inflated through this inflater come back with their root tagged with the
        // layout's name and with the event-set flag set to TRUE.
        assertTrue(inflater instanceof LogLayoutInflater);
        View view = inflater.inflate(R.layout.general__edit_dialog_view, (ViewGroup) null);
        assertEquals("general__edit_dialog_view", view.getTag(R.id.tag_auto_log__layout_id));
        assertEquals(Boolean.TRUE, view.getTag(ResourceIds.AutoLogIds.tag_auto_log__event_set));
        // a themed context (a dialog's) clones the activity's inflater
        View themed = LayoutInflater.from(new ContextThemeWrapper(activity, 0)).inflate(R.layout.general__edit_dialog_view, null);
        assertEquals("general__edit_dialog_view", themed.getTag(R.id.tag_auto_log__layout_id));
    }

    @Test
    public void aUserWhoWithdrewIsGuidedBackAndAgreeingRecordsIt() throws Exception {
        // Web access is confirmed, the user then declines, and a new manager must read the decline
        // back.
        DkApp.get().setWebAccessConfirmed(true);
        PrivacyManager2.getInstance().decline();
        PrivacyManager2.instance = null;
        PrivacyManager2.init(DkApp.get());
        assertFalse(PrivacyManager2.getInstance().isPrivacyAgreed());

        // the guide's link colour is a hidden string: making the dialog stops there
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // setup must throw a StringIndexOutOfBoundsException with a PrivacyGuideDialog frame in
        // its stack. fail() catches a setup that completes, and the frame check rejects an
        // exception thrown from anywhere else.
        try {
            controller.setup();
            fail();
        } catch (StringIndexOutOfBoundsException hiddenColour) {
            assertTrue(java.util.Arrays.stream(hiddenColour.getStackTrace())
                    .anyMatch(frame -> frame.getClassName().equals("app.ui.welcome.PrivacyGuideDialog")));
        }
        MainActivity activity = controller.get();
        // The activity exists, but without agreement the main page host is never built.
        assertNull(activity.findViewById(R.id.main__page_host));

        // the user's choice, handed on as the dialog's agree button would
        activity.onOk();
        assertTrue(PrivacyManager2.getInstance().isPrivacyAgreed());
        assertNotNull(activity.findViewById(R.id.main__page_host));
        // A newly built manager still reports agreement, so the choice was stored and not just
        // held in memory.
        PrivacyManager2.instance = null;
        PrivacyManager2.init(DkApp.get());
        assertTrue(PrivacyManager2.getInstance().isPrivacyAgreed());
    }
}
