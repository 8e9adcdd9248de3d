/*
 * Counts the WebViews under the activity's decor view before and after PageLauncher.openPage. It
 * then pushes a page from PageLauncher.createPage to show that a pushed page does add one to that
 * count.
 */
package store.comment.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.privacy.AppLaunch;
import app.privacy.MainController;
import app.reader.core.ui.ReaderFeature;
import framework.page.FeatureHost;

/** The comment launcher's store page, from the started main screen. */
@RunWith(RobolectricTestRunner.class)
public class CommentLauncherTest {

    /**
     * Counts every WebView in the subtree, nested ones included.
     */
    private static int webViews(View view) {
        int n = view instanceof WebView ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            n += webViews(((ViewGroup) view).getChildAt(i));
        }
        return n;
    }

    @Test
    public void aRefusedStoreCallPushesNothing() throws InterruptedException {
        Activity activity = AppLaunch.launchAndAgree().get();
        MainController main = (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
        View decor = activity.getWindow().getDecorView();
        int before = webViews(decor);
        PageLauncher.openPage(main.getPageHost(), "hash1");
        // A fixed 20 rounds with no early exit: about half a second of real time for the
        // background call, and 10 s of main-looper time for what it posts.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertEquals(before, webViews(decor));
        main.pushPage(PageLauncher.createPage(main.getPageHost(), 1, "b1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, webViews(decor));
    }
}
