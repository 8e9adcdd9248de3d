package app.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.book.model.ItemResult;
import app.book.model.Selection;
import app.cache.store.Book;
import app.deeplink.PageNavigator;
import app.deeplink.handler.ConditionalTabOpener;
import app.login.core.chooser.LoginDialogManager;
import app.privacy.AppLaunch;
import app.privacy.MainController;
import app.reader.core.ui.ReaderFeature;
import app.reader.ui.widget.TabHostView;
import app.ui.swipeback.SlideController;
import framework.page.FeatureHost;

/** The bought and cloud books' tabs (SurfingController), which the bought-books link opens for a guest. */
@RunWith(RobolectricTestRunner.class)
public class SurfingControllerTest {

    /** The bought list that the page makes loads at once and asks a guest to sign in too: back out of it. */
    @After
    public void giveUpASignInLeftOpen() {
        idle();
        if (ReflectionHelpers.<Boolean>getField(LoginDialogManager.getInstance(), "dialogShowing")) {
            AppLaunch.giveUpSignIn();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Backs out of the sign-in chooser that a guest is asked, off the main thread. */
    private static void giveUpTheSignInAsked() throws InterruptedException {
        for (int i = 0; i < 100 && !ShadowDialog.getLatestDialog().getClass().getSimpleName().equals("ChooseLoginDialog"); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("ChooseLoginDialog", ShadowDialog.getLatestDialog().getClass().getSimpleName());
        AppLaunch.giveUpSignIn();
    }

    @Test
    public void aGuestsBoughtBooksLinkAsksToSignInAndGivenUpOpensNothing() throws InterruptedException {
        Activity activity = AppLaunch.launchAndAgree().get();
        MainController main = (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
        AtomicInteger done = new AtomicInteger();
        new ConditionalTabOpener(new PageNavigator(main.getPageHost()))
                .handle(main.getPageHost(), Uri.parse("app://x"), false, done::incrementAndGet);
        giveUpTheSignInAsked();
        idle();
        assertEquals(1, done.get());
        assertSame(main.getHome(), ((SlideController) main.getHome().getParent()).currentBasePage());
    }

    @Test
    public void theCloudTabListsTheCloudsFilesAndBackCloses() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        MainController main = (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
        ItemResult file = new ItemResult(new Book(new JSONObject().put("id", "/cloud/novel.epub").put("name", "novel.epub")));
        Selection.getInstance().select(file);
        try {
            SurfingController page = new SurfingController(main.getPageHost());
            main.pushPage(page);
            // the bought tab's refresh asks a guest to sign in
            giveUpTheSignInAsked();
            idle();
            TabHostView tabs = find(page.getContentView(), TabHostView.class);
            assertEquals(0, tabs.getCurrentPageIndex());
            tabs.selectTab(1);
            idle();
            ListView list = find(page.getSubControllers().get(1).getContentView(), ListView.class);
            assertEquals(1, list.getAdapter().getCount());
            assertEquals("novel.epub", list.getAdapter().getItem(0));
            tabs.getLeftLayout().performClick();
            idle();
            assertFalse(page.isAttached());
        } finally {
            Selection.getInstance().deselect(file);
        }
    }
}
