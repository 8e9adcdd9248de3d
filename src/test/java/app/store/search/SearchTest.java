/*
 * Exercises the store's search. The first test opens the store tab, clicks its search bar, types
 * "dune" and sends the IME search action. It then walks the window's views to check that some web
 * view loaded the configured search URL for that word. The other tests check SearchHistory's order
 * and removal, the way ThrottleHandler runs a burst, and how BaseItem.parseSections groups
 * suggestion items by kind.
 */
package app.store.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.api.book.AppConfig;
import app.privacy.AppLaunch;
import app.privacy.MainController;
import app.reader.core.ui.ReaderFeature;
import app.reader.res.R;
import app.store.payment.PagedTabController;
import app.store.search.suggest.BaseItem;
import app.store.search.suggest.BookSugItem;
import app.store.search.suggest.SugItem;
import app.store.search.suggest.SugTitleItem;
import framework.page.FeatureHost;

/** The store's search: the page that the store tab's search bar opens, its history and suggestions. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainController main(Activity activity) {
        return (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
    }

    @Test
    public void theSearchBarOpensTheSearchPageWhoseSearchPushesTheResults() {
        Activity activity = AppLaunch.launchAndAgree().get();
        main(activity).getHome().setCurrentTab(1); // the store, after the shelf
        ((PagedTabController) main(activity).getHome().getCurrentPage()).getSearchBarView().performClick();
        idle();
        EditText input = activity.findViewById(R.id.store__search_view__input);
        assertNotNull(input);
        input.setText("dune");
        // Fires the action the keyboard's search key sends; idle then runs the work it posts.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        List<String> loaded = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), loaded);
        assertTrue(loaded.contains(AppConfig.get().getSearchUrl("dune")));
    }

    /**
     * Adds the last loaded URL of every WebView in the tree, depth first. A WebView's own children
     * are not searched.
     */
    private static void collect(android.view.View view, List<String> loaded) {
        if (view instanceof WebView) {
            loaded.add(shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), loaded);
            }
        }
    }

    @Test
    public void theHistoryIsNewestFirstWithoutDuplicatesAndItsCloseRemoves() throws Exception {
        SearchHost page = new SearchHost(main(AppLaunch.launchAndAgree().get()).getPageHost(), "");
        SearchHistory history = new SearchHistory(page, adapter -> { });
        // Searching "a" a second time moves it to the front instead of listing it twice, so a, b,
        // a gives ["a","b"].
        history.recordSearch("a");
        history.recordSearch("b");
        history.recordSearch("a");
        assertEquals("[\"a\",\"b\"]", history.toJson().toString());

        FrameLayout parent = new FrameLayout(page.getContext());
        // Child 1 of group 0 is the row for "b", the second entry. Clicking its close button
        // removes "b" and leaves ["a"].
        history.currentAdapter().getChildView(0, 1, null, parent)
                .findViewById(R.id.store__hot_word_item_view__close).performClick();
        assertEquals("[\"a\"]", history.toJson().toString());
    }

    @Test
    public void aBurstOfTypingRunsItsFirstAtOnceAndThenOnlyItsLast() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        List<String> ran = new ArrayList<>();
        ThrottleHandler throttle = new ThrottleHandler();
        // The first call runs at once. "du" is then replaced by "dun", so after one second of
        // looper time only "dun" follows.
        throttle.schedule(() -> ran.add("d"));
        throttle.schedule(() -> ran.add("du"));
        throttle.schedule(() -> ran.add("dun"));
        assertEquals(List.of("d"), ran);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("d", "dun"), ran);
    }

    @Test
    public void theSuggestionsAreGroupedByKind() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        // The answer's keys are hidden (""): the items' array and each item's kind share the key.
        JSONArray items = new JSONArray();
        // Kinds 1, 2, 3, 1 and 7 are expected to give three groups. The two kind-1 items share
        // group 0, kinds 2 and 3 start groups 1 and 2, and kind 7 starts no group of its own.
        for (int kind : new int[] {1, 2, 3, 1, 7}) {
            items.put(new JSONObject().put("", kind));
        }
        List<List<BaseItem>> groups = BaseItem.parseSections(activity, new JSONObject().put("", items));
        assertEquals(3, groups.size());
        assertEquals(2, groups.get(0).size());
        assertTrue(groups.get(0).get(0) instanceof SugItem);
        assertTrue(groups.get(1).get(0) instanceof BookSugItem);
        assertTrue(groups.get(2).get(0) instanceof SugTitleItem);
    }
}
