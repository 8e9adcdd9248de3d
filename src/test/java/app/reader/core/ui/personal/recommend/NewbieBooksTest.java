/*
 * Tests the new user's book recommendation on the personal tab. openPersonalTab launches
 * MainActivity with the package's launch intent, taps "Agree" in the latest dialog and taps the
 * personal tab by its label. The recommendation shows only when ReaderEnv's newbie guide flag is
 * set, and skipping it clears that flag for good. Another test builds NewbieBooksRecommendView
 * directly to follow the case with no books: first a storage permission message, then a failed
 * book detail.
 */
package app.reader.core.ui.personal.recommend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duokan.reader.ReaderEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.privacy.MainActivity;
import app.privacy.MainController;
import app.privacy.PrivacyManager2;
import app.reader.core.ui.ReaderFeature;
import app.reader.res.R;

/** A new user's book recommendation over the personal tab. */
@RunWith(RobolectricTestRunner.class)
public class NewbieBooksTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Clears PrivacyManager2's static instance and creates it again with the app, so each test
        // starts from a new one.
        java.lang.reflect.Field instance = PrivacyManager2.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PrivacyManager2.init(com.duokan.reader.DkApp.get());
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string, or null if
     * there is none; contentEquals compares characters, so styled text also matches.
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

    /** Launches, agrees and opens the personal tab. */
    private MainActivity openPersonalTab() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The agree button is found by its literal text in the latest dialog's window.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Agree").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MainController.HomePage home = ((MainController) main.queryFeature(ReaderFeature.class)).getHome();
        // The personal tab is found by its label.
        find(home.getContentView(), context.getString(R.string.main__home__personal)).performClick();
        return main;
    }

    @Test
    public void theRecommendationShowsOnThePersonalTabUntilSkipped() {
        ReaderEnv.get().setShouldShowNewBieGuide(true);
        View screen = openPersonalTab().getWindow().getDecorView();
        View skip = find(screen, context.getString(R.string.surfing__newbie_books_recommend_view__skip));
        assertNotNull(skip);

        // the books' list is hidden (""): the pager cannot lay its first page out, so the screen is not laid out here
        skip.performClick();
        // Skipping clears the flag, and setting it to true again afterwards still reads false, so
        // the skip outlasts the setter.
        assertFalse(ReaderEnv.get().shouldShowNewbieGuide());
        ReaderEnv.get().setShouldShowNewBieGuide(true);
        assertFalse(ReaderEnv.get().shouldShowNewbieGuide());
    }

    @Test
    public void withoutItsBooksOpeningOneAsksForTheStorageThenGivesUp() throws Exception {
        MainController main = (MainController) openPersonalTab().queryFeature(ReaderFeature.class);
        shadowOf(Looper.getMainLooper()).idle();
        NewbieBooksRecommendView view = new NewbieBooksRecommendView(main.getPageHost(),
                R.layout.surfing__newbie_books_recommend_view, NewbieBooksRecommendView.GROUP_B, new android.widget.LinearLayout(context));
        ReaderEnv.get().setShouldShowNewBieGuide(true);

        // the books' archive is unpacked under a hidden name, which fails: no books
        view.prepareBooks(false);
        // prepareBooks finishes off the main thread and counts down the latch; after waiting up to
        // 5 s, the looper is idled so results posted to the main thread apply before mDkStoreItems
        // is checked.
        assertTrue(view.mCountDownLatch.await(5, java.util.concurrent.TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(view.mDkStoreItems);

        // the storage may not be written: the guide is given up with that message
        view.openBook();
        shadowOf(Looper.getMainLooper()).idle();
        // Without write access, openBook shows the permission message and clears the guide flag.
        assertEquals(context.getString(R.string.report_no_write_permission), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(ReaderEnv.get().shouldShowNewbieGuide());

        // a tap opens once; writable storage and still no books: the detail could not be had
        view.openBook();
        // The second openBook adds no toast, so the count stays at 1.
        assertEquals(1, org.robolectric.shadows.ShadowToast.shownToastCount());
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // With storage mounted and write permission granted, the storage check passes, and with no
        // books the detail request fails.
        shadowOf(com.duokan.reader.DkApp.get()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        view.openSelectedBook(view.mReaderFeature);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.get_book_detail_fail), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutTheAskTheTabShowsNoRecommendation() {
        View screen = openPersonalTab().getWindow().getDecorView();
        // The flag is never set here, so the skip text is nowhere on screen.
        assertNull(find(screen, context.getString(R.string.surfing__newbie_books_recommend_view__skip)));
    }
}
