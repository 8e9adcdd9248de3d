/*
 * Each test opens a SearchPage through open(): the app is launched past its consent step, and the
 * page is built on the main controller's page host. Its listener writes into heard; the page is
 * then pushed, and settle waits until the result list's adapter leaves LOADING. The tests find
 * views by their text, read the adapter's state, the heard list and isAttached, and idle the main
 * looper after each click so that posted work runs before the checks.
 */
package fenrivio.pdfc99c2a.p9b0a3007.pc009e4eb.p175b9c0f;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.privacy.AppLaunch;
import app.privacy.MainController;
import app.reader.core.store.api.BookInfo;
import app.reader.core.ui.ReaderFeature;
import app.reader.res.AppResources;
import app.reader.ui.widget.LoadState;
import framework.page.FeatureHost;

/** Picking a book by search: the page on the main screen, its failed search, a pick and a cancel. */
@RunWith(RobolectricTestRunner.class)
public class SearchPageTest {
    /**
     * Listener events in arrival order, as "cancel" or "select " plus the title; JUnit makes a new
     * instance for each test method, so each test starts with this list empty.
     */
    private final List<String> heard = new ArrayList<>();

    /**
     * Depth-first, in pre-order: returns the first TextView whose text has exactly these
     * characters, or null; callers call performClick on the result at once, so a text that is not
     * shown fails with a NullPointerException.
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

    /** The store's request runs off the main thread and is refused (after its retries): waits for the answer. */
    private static void settle(SearchPage page) throws InterruptedException {
        // At most 400 rounds; each sleeps 25 ms of real time and advances the main looper's clock
        // by 500 ms so that posted results and delays run, stopping once the state is not LOADING;
        // running out of rounds fails nothing here, the caller's checks do.
        for (int i = 0; i < 400 && ((LoadState.ListViewAdapter) page.resultList.getAdapter()).getState() == LoadState.Status.LOADING; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    private SearchPage open() throws InterruptedException {
        Activity activity = AppLaunch.launchAndAgree().get();
        MainController main = (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
        SearchPage page = new SearchPage(main.getPageHost(), new SearchListener() {
            @Override
            public void onCancel() {
                heard.add("cancel");
            }

            @Override
            public void onSelect(BookInfo book) {
                heard.add("select " + book.getTitle());
            }
        });
        main.pushPage(page);
        settle(page);
        return page;
    }

    @Test
    public void aRefusedSearchShowsTheErrorAgainForEachQueryAndCancelDetaches() throws Exception {
        SearchPage page = open();
        String error = page.getString(AppResources.StringRes.general__shared__network_error);
        assertNotNull(find(page.getContentView(), error));

        ((EditText) page.findViewById(AppResources.IdRes.discovery__edit_feed_search_view__title)).setText("sea");
        assertEquals(LoadState.Status.LOADING, ((LoadState.ListViewAdapter) page.resultList.getAdapter()).getState());
        settle(page);
        assertEquals(LoadState.Status.ERROR, ((LoadState.ListViewAdapter) page.resultList.getAdapter()).getState());
        assertNotNull(find(page.getContentView(), error));

        find(page.getContentView(), page.getString(AppResources.StringRes.general__shared__cancel)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(page.isAttached());
        assertEquals(List.of("cancel"), heard);
    }

    @Test
    public void aTappedResultGoesToTheListenerAndThePageDetaches() throws Exception {
        SearchPage page = open();
        BookInfo book = new BookInfo();
        book.mTitle = "The Sea";
        book.mAuthors = new String[] {"A. Writer"};
        page.results.add(book);
        ((LoadState.ListViewAdapter) page.resultList.getAdapter()).loadData(false);
        assertNotNull(find(page.getContentView(), "A. Writer"));

        page.resultList.getItemView(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("select The Sea"), heard);
        assertFalse(page.isAttached());
    }
}
