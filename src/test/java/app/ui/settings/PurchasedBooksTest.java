package app.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.api.book.PurchaseType;
import app.api.book.PurchasedBook;
import app.cloud.books.BookRef;
import app.cloud.books.CloudBookManager;
import app.main.reader.ui.store.CloudDownloadManager;
import app.privacy.AppLaunch;
import app.privacy.MainController;
import app.reader.core.ui.ReaderFeature;
import app.reader.res.R;
import framework.page.FeatureHost;

/** The bought books' list (PurchasedController), pushed on the started main screen. */
@RunWith(RobolectricTestRunner.class)
public class PurchasedBooksTest {

    private static BookRef bought(String id, String title, long purchasedSeconds) {
        PurchasedBook data = new PurchasedBook();
        data.mBookUuid = id;
        data.mTitle = title;
        data.mAuthors = new String[] {"Author of " + title};
        data.setPurchaseTimeInSeconds(purchasedSeconds);
        return new BookRef(data);
    }

    /**
     * The cloud's bought books, as CloudBookManager keeps them once loaded. Each is being ordered: a
     * row's action button takes the colour of its other states from a hidden string.
     */
    private static void boughtBooks(BookRef... books) throws Exception {
        for (BookRef book : books) {
            CloudDownloadManager.getInstance().prepareDownload(book.getBookUuid());
        }
        Object cache = ReflectionHelpers.callConstructor(Class.forName("app.cloud.books.BookCache"));
        ReflectionHelpers.callInstanceMethod(cache, "putBooks", ClassParameter.from(List.class, Arrays.asList(books)));
        ReflectionHelpers.setField(cache, "loaded", true);
        ReflectionHelpers.setField(cache, "cleared", true);
        ReflectionHelpers.setField(CloudBookManager.getInstance(), "cache", cache);
    }

    /** The texts of the views of the ids, in the list's order. */
    private static void collect(View view, List<String> texts, List<Integer> ids) {
        if (view instanceof TextView && ids.contains(view.getId()) && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts, ids);
        }
    }

    /** The titles the list shows, in order, once it shows count of them. */
    private static List<String> listed(View page, int count) throws InterruptedException {
        return listed(page, count, R.id.bookshelf__purchased_book_item_view__first_line);
    }

    private static List<String> listed(View page, int count, Integer... ids) throws InterruptedException {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 500 && titles.size() != count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // A forced refresh asks for the account: a guest backs out of signing in.
            Dialog signIn = ShadowDialog.getLatestDialog();
            if (signIn != null && signIn.isShowing()) {
                AppLaunch.giveUpSignIn();
            }
            titles.clear();
            collect(page, titles, Arrays.asList(ids));
        }
        return titles;
    }

    private static PurchasedController open(Activity activity) {
        MainController main = (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
        PurchasedController page = new PurchasedController(main.getPageHost());
        main.pushPage(page);
        return page;
    }

    @Test
    public void theBoughtBooksListShowsTheCloudsBooksLatestFirst() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        boughtBooks(bought("b-1", "Older Book", 100), bought("b-2", "Newer Book", 300));

        PurchasedController page = open(activity);
        assertEquals(Arrays.asList("Newer Book", "Older Book"), listed(page.getContentView(), 2));
        assertTrue(page.isReady());
    }

    @Test
    public void byNameSortsTheTitlesAndTheSearchKeepsTheMatches() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        boughtBooks(bought("n-1", "Alpha", 100), bought("n-2", "Gamma", 300), bought("n-3", "Beta", 200));
        PurchasedController page = open(activity);
        View content = page.getContentView();
        assertEquals(Arrays.asList("Gamma", "Beta", "Alpha"), listed(content, 3));

        content.findViewById(R.id.bookshelf__purchased_sort_group_view__name).performClick();
        assertEquals(SortMode.NAME, page.getState());
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), listed(content, 3));

        // The search over the same books: a title's part, any case; an author's part; then none.
        EditText search = ((PurchasedBooksView) content).searchBar;
        assertNotNull(search.getHint());
        search.setText("ALP");
        assertEquals(Arrays.asList("Alpha"), listed(content, 1));
        search.setText("author of g");
        assertEquals(Arrays.asList("Gamma"), listed(content, 1));
        search.setText("");
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), listed(content, 3));
    }

    @Test
    public void aGiftNotOnTheDeviceIsListedApartAndByCategoryGroupsTheRest() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        BookRef novel = bought("c-1", "Novel", 100);
        novel.mBook.mLabels = new String[][] {{"Fiction", "Novels"}};
        BookRef essay = bought("c-2", "Essay", 200);
        essay.mBook.mLabels = new String[][] {{"Essays"}};
        BookRef plain = bought("c-3", "Plain", 300);
        BookRef gift = bought("c-4", "Given", 50);
        gift.setBookSourceType(PurchaseType.GIFT);
        boughtBooks(novel, essay, plain, gift);
        PurchasedController page = open(activity);
        View content = page.getContentView();
        String gifts = activity.getString(R.string.bookshelf__shared__gift_book_count, 1);
        Integer[] shown = {R.id.bookshelf__purchased_book_item_view__first_line,
                R.id.bookshelf__gift_book_group_title_view__text, R.id.bookshelf__purchased_category_title_view__title};
        assertEquals(Arrays.asList(gifts, "Given", "Plain", "Essay", "Novel"), listed(content, 5, shown));

        content.findViewById(R.id.bookshelf__purchased_sort_group_view__group).performClick();
        assertEquals(SortMode.GROUP, page.getState());
        assertEquals(Arrays.asList(gifts, "Given", "Essays", "Essay", "Fiction", "Novel", "", "Plain"), listed(content, 8, shown));
    }
}
