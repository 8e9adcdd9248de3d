package app.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import app.deeplink.handler.ReaderTabOpener;
import app.deeplink.handler.ThumbnailTabOpener;
import app.login.core.AccountKind;
import app.privacy.AppLaunch;
import app.privacy.MainController;
import app.reader.core.ui.ReaderFeature;
import app.reader.res.R;
import app.ui.settings.BookshelfStyleView;
import framework.page.FeatureHost;

/** The deep-link handlers and their navigator, on the started main screen. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainController main(Activity activity) {
        return (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
    }

    @Test
    public void aHandlerPushesItsPageAndRunsOnDone() {
        Activity activity = AppLaunch.launchAndAgree().get();
        MainController main = main(activity);
        AtomicInteger done = new AtomicInteger();
        int shown = R.id.personal__bookshelf_style_view__first;
        assertNull(activity.findViewById(shown));
        new ReaderTabOpener(new PageNavigator(main.getPageHost()))
                .handle(main.getPageHost(), Uri.parse("app://x/y"), false, done::incrementAndGet);
        idle();
        assertNotNull(activity.findViewById(shown));
        assertEquals(1, done.get());
    }

    @Test
    public void aGuestsNotificationsPageShowsTheEmptyHint() {
        Activity activity = AppLaunch.launchAndAgree().get();
        MainController main = main(activity);
        new ThumbnailTabOpener(new PageNavigator(main.getPageHost()))
                .handle(main.getPageHost(), Uri.parse("app://x/y"), false, () -> { });
        idle();
        String empty = activity.getString(R.string.general__notifications__empty);
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, empty, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    @Test
    public void withNoAccountNoPageIsPushedAndOnDoneRuns() {
        MainController main = main(AppLaunch.launchAndAgree().get());
        AtomicInteger done = new AtomicInteger();
        BookshelfStyleView page = new BookshelfStyleView(main.getPageHost());
        new PageNavigator(main.getPageHost())
                .openPageIfLoggedIn(AccountKind.class, page, false, done::incrementAndGet);
        AppLaunch.giveUpSignIn();
        assertFalse(page.isAttached());
        assertEquals(1, done.get());
    }
}
