/*
 * The first test walks from the main screen's personal tab to its settings and then the auto-buy
 * list, finds a serial's row by its title, and turns auto-buy off through the confirm dialog. The
 * second test pushes the auto-buy page directly and checks that the loaded books reach the page
 * only once the main looper runs. Both tests force SDK_INT to 28 and restoreSdk puts back the
 * captured value after each test, so the forced level never leaks into later tests. Serials are
 * created and saved through serial(), with auto-pay switched on by an event when asked for.
 */
package app.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import app.book.model.AudioBooks;
import app.book.model.CloudChapterBook;
import app.privacy.AppLaunch;
import app.privacy.MainController;
import app.reader.common.event.AutoPayEvent;
import app.reader.core.ui.ReaderFeature;
import app.reader.res.R;
import framework.page.FeatureHost;

/** The auto-buy list, from the started main screen's settings list. */
@RunWith(RobolectricTestRunner.class)
public class AutoBuyTest {
    /**
     * Captured when the class loads, before any test overrides it, so this is the real level that
     * restoreSdk puts back.
     */
    private static final int SDK = Build.VERSION.SDK_INT;

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", SDK);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string; returns null
     * when none matches.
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

    /** The auto-buy list's title of the book, once it shows. */
    private static View listed(Activity activity, String title) throws InterruptedException {
        // Polls up to 200 times, each sleeping 10 ms and moving the main looper on by 50 ms,
        // scanning the touchable views for a title with this id; returns null if it never shows
        // up.
        View found = null;
        for (int i = 0; i < 200 && found == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (View view : activity.getWindow().getDecorView().findViewById(android.R.id.content).getTouchables()) {
                View text = view.findViewById(R.id.personal__auto_buy_item_view__title);
                if (text != null && title.contentEquals(((TextView) text).getText())) {
                    found = text;
                }
            }
        }
        return found;
    }

    private static CloudChapterBook serial(String uuid, boolean autoPay) {
        // The title is set to "Serial " plus the uuid, which is the text that listed and find look
        // for.
        CloudChapterBook book = AudioBooks.create(uuid, uuid, "");
        book.setTitle("Serial " + uuid);
        // Auto-pay is only switched on through an AutoPayEvent carrying true; save() is what keeps
        // either setting.
        if (autoPay) {
            AutoPayEvent<Boolean> on = new AutoPayEvent<>();
            on.set(true);
            book.onAutoPayEvent(on);
        }
        book.save();
        return book;
    }

    @Test
    public void theListShowsTheSerialsWithAutoBuyAndTurnsItOff() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        // Before Android 10 the app buys a serial's chapters itself (from 10 on it never does).
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        CloudChapterBook on = serial("auto-on", true);
        serial("auto-off", false);
        assertTrue(on.isAutoPayEnabled(true));

        MainController.HomePage home = ((MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class)).getHome();
        // Each tap is followed by idle() so that the next page is shown before the next search
        // runs.
        find(home.getContentView(), activity.getString(R.string.main__home__personal)).performClick();
        idle();
        find(home.getCurrentPage().getContentView(), activity.getString(R.string.personal__personal_settings_view__title)).performClick();
        idle();
        activity.getWindow().getDecorView().findViewById(R.id.personal__personal_settings_view__auto_buy).performClick();

        View row = listed(activity, "Serial auto-on");
        assertNotNull(row);
        // The title's grandparent is the clickable list item, and that item's parent is the list
        // that the later checks search.
        View item = (View) row.getParent().getParent();
        ViewGroup list = (ViewGroup) item.getParent();
        // A saved serial without auto-pay must not be listed.
        assertNull(find(list, "Serial auto-off"));

        // Tapping the item opens a confirm dialog; pressing OK turns auto-pay off, shows a toast,
        // drops the row and shows the empty text.
        item.performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.personal__auto_buy_view__delete_single),
                ((TextView) find(ask.getWindow().getDecorView(), activity.getString(R.string.personal__auto_buy_view__delete_single))).getText().toString());
        find(ask.getWindow().getDecorView(), activity.getString(R.string.general__shared__ok)).performClick();
        idle();

        assertFalse(on.isAutoPayEnabled(true));
        assertEquals(activity.getString(R.string.personal__auto_buy_view__delete_succeed), ShadowToast.getTextOfLatestToast());
        assertNull(find(list, "Serial auto-on"));
        assertNotNull(find(list, activity.getString(R.string.personal__auto_buy_view__empty)));
    }

    @Test
    public void theListTakesItsLoadedBooksOnTheMainThread() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        serial("auto-later", true);
        MainController main = (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
        AutoBuyPage page = new AutoBuyPage(main.getPageHost());
        main.pushPage(page);
        assertTrue(page.isActive());
        // the load runs in the background; until the main thread runs, the list the page reads stays as it was
        for (int i = 0; i < 100 && page.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertTrue(page.isEmpty());
        // listed() runs the main looper, which lets the loaded book reach the page.
        assertNotNull(listed(activity, "Serial auto-later"));
        assertFalse(page.isEmpty());
    }
}
