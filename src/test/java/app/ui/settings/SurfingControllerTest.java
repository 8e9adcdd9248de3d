/*
 * Opens the bought and cloud books' tabs in a launched app, and checks both the guest sign-in path
 * of the bought-books link and the rows of the cloud tab. Two helpers walk the view tree
 * depth-first, one matching a view type and one matching the drawable an ImageView holds. idle
 * advances the main looper's clock, so delayed posts also run. The bought tab asks a guest to sign
 * in while it loads, so each test backs out of that chooser, and the @After method gives up any
 * chooser still showing.
 */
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
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.book.model.BookItem;
import app.book.model.ItemResult;
import app.book.model.PageRange;
import app.bookshelf.explorer.LoadingDrawable;
import app.cache.store.DownloadTask;
import app.core.reader.data.bookshelf.DownloadManager;
import app.book.model.Selection;
import app.cache.store.Book;
import app.deeplink.PageNavigator;
import app.deeplink.handler.ConditionalTabOpener;
import app.login.core.chooser.LoginDialogManager;
import app.privacy.AppLaunch;
import app.privacy.MainController;
import app.reader.core.ui.ReaderFeature;
import app.reader.res.R;
import app.reader.ui.widget.LoadState;
import app.reader.ui.widget.TabHostView;
import app.reader.ui.widget.mode.BookshelfMode;
import app.ui.swipeback.SlideController;
import framework.page.FeatureHost;

/** The bought and cloud books' tabs (SurfingController), which the bought-books link opens for a guest. */
@RunWith(RobolectricTestRunner.class)
public class SurfingControllerTest {

    /** The bought list that the page makes loads at once and asks a guest to sign in too: back out of it. */
    @After
    public void giveUpASignInLeftOpen() {
        // Idles first so that a chooser whose showing is still queued is up before the flag is
        // read.
        idle();
        if (ReflectionHelpers.<Boolean>getField(LoginDialogManager.getInstance(), "dialogShowing")) {
            AppLaunch.giveUpSignIn();
        }
    }

    private static void idle() {
        // idleFor moves the looper clock two seconds ahead, running tasks posted with delays up to
        // that long as well as those already due.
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
        // Polls up to 100 times with a 20 ms sleep and an idle in between, matching the dialog
        // class by its simple name.
        for (int i = 0; i < 100 && !ShadowDialog.getLatestDialog().getClass().getSimpleName().equals("ChooseLoginDialog"); i++) {
            Thread.sleep(20);
            idle();
        }
        // Fails here if the chooser never appeared during the polls.
        assertEquals("ChooseLoginDialog", ShadowDialog.getLatestDialog().getClass().getSimpleName());
        AppLaunch.giveUpSignIn();
    }

    @Test
    public void aGuestsBoughtBooksLinkAsksToSignInAndGivenUpOpensNothing() throws InterruptedException {
        Activity activity = AppLaunch.launchAndAgree().get();
        MainController main = (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
        AtomicInteger done = new AtomicInteger();
        // The completion callback counts its calls, so the test can check that handle finishes
        // exactly once even when sign-in is given up.
        new ConditionalTabOpener(new PageNavigator(main.getPageHost()))
                .handle(main.getPageHost(), Uri.parse("app://x"), false, done::incrementAndGet);
        giveUpTheSignInAsked();
        idle();
        assertEquals(1, done.get());
        // The home page is still the slide controller's base page, so nothing was opened over it.
        assertSame(main.getHome(), ((SlideController) main.getHome().getParent()).currentBasePage());
    }

    /** The ImageView that shows the drawable of the given class, under the view. */
    private static android.graphics.drawable.Drawable shown(View view, Class<?> type) {
        // Matches an ImageView whose current drawable is an instance of the given type.
        if (view instanceof android.widget.ImageView && type.isInstance(((android.widget.ImageView) view).getDrawable())) {
            return ((android.widget.ImageView) view).getDrawable();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            android.graphics.drawable.Drawable found = shown(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The cloud tab shows the uploads and the cloud's files through CloudBookAdapter. Its rows' action
     * colours are hidden, so the rows are made only while picking (edit mode), which the test sets.
     */
    @Test
    public void theCloudTabShowsTheUploadsAndTheCloudsFilesAndBackCloses() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        MainController main = (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
        File local = new File(activity.getFilesDir(), "novel.txt");
        Files.write(local.toPath(), "A line.\n".getBytes(StandardCharsets.UTF_8));
        // A real text file is loaded onto the shelf so a cloud item with the same id can be paired
        // with that shelf book.
        BookItem onShelf = PageRange.getInstance().loadBook(local);
        // This item's id is the local file's path and it is expected to map to onShelf, while
        // cloudOnly has no local file behind it.
        ItemResult here = new ItemResult(new Book(new JSONObject().put("id", local.getPath()).put("name", "novel.txt")));
        ItemResult cloudOnly = new ItemResult(new Book(new JSONObject().put("id", "/cloud/other.epub").put("name", "other.epub")));
        DownloadTask upload = new DownloadTask("uploads", "draft", "Draft", "/sdcard/draft.txt", "", "draft.txt", 0);
        upload.setDownloadInfo(1000, 400, null, null);
        DownloadManager.get().add(upload);
        // Both cloud items are added to the shared Selection before the page is built, and the
        // finally block removes them again.
        Selection.getInstance().select(here);
        Selection.getInstance().select(cloudOnly);
        try {
            SurfingController page = new SurfingController(main.getPageHost());
            main.pushPage(page);
            // the bought tab's refresh asks a guest to sign in
            giveUpTheSignInAsked();
            idle();
            TabHostView tabs = find(page.getContentView(), TabHostView.class);
            // The page opens on the bought tab, index 0.
            assertEquals(0, tabs.getCurrentPageIndex());
            CloudController cloud = (CloudController) page.getSubControllers().get(1);
            // Edit mode is set before the cloud tab is selected, so its rows are built in picking
            // mode.
            cloud.getAdapter().setMode(BookshelfMode.Edit);
            tabs.selectTab(1);
            idle();
            LoadState list = find(cloud.getContentView(), LoadState.class);
            // the uploads first (another test's too), then the cloud's files
            int uploads = DownloadManager.get().getUploads().size();
            int up = DownloadManager.get().getUploads().indexOf(upload);
            assertEquals(uploads + 2, list.count());
            CloudBookAdapter adapter = cloud.getAdapter();
            assertEquals(CloudItem.CloudKind.LOCAL_UPLOADING, adapter.getItemAt(up).kind());
            assertSame(onShelf, adapter.getItemAt(uploads).book());
            assertEquals(CloudItem.CloudKind.CLOUD_DOWNLOADED, adapter.getItemAt(uploads).kind());
            assertEquals(CloudItem.CloudKind.CLOUD_ONLY, adapter.getItemAt(uploads + 1).kind());

            // the upload's row: how far it went, and the upload mark filled as far, its arrow running
            assertEquals("Uploaded 40", ((TextView) list.childAt(up).findViewById(R.id.bookshelf__custom_cloud_item_view__left_attr)).getText().toString());
            LoadingDrawable mark = (LoadingDrawable) shown(list.childAt(up), LoadingDrawable.class);
            // The same ratio gives 4000 on the drawable level scale of 0 to 10000.
            assertEquals(4000, mark.getLevel());
            assertTrue(mark.isRunning());

            // a tap picks a row
            list.childAt(uploads + 1).performClick();
            idle();
            // The tapped cloud-only row is checked while the downloaded row before it stays
            // unchecked, so a tap picks only its own row.
            assertTrue(((CheckBox) list.childAt(uploads + 1).findViewById(R.id.bookshelf__book_action_view__edit)).isChecked());
            assertFalse(((CheckBox) list.childAt(uploads).findViewById(R.id.bookshelf__book_action_view__edit)).isChecked());

            // a stopped upload's mark stops
            DownloadManager.get().cancel(upload);
            idle();
            assertFalse(mark.isRunning());

            // The tab host's left view acts as back, so after the click the page is no longer
            // attached.
            tabs.getLeftLayout().performClick();
            idle();
            assertFalse(page.isAttached());
        } finally {
            // Deselecting here keeps the two items out of the shared Selection for later tests,
            // even if an assertion fails.
            Selection.getInstance().deselect(here);
            Selection.getInstance().deselect(cloudOnly);
        }
    }
}
