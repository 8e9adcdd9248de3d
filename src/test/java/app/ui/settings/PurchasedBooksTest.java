/*
 * Checks the bought-books page on the launched main screen. Books are built as PurchasedBook data
 * wrapped in BookRef, put into a BookCache made by reflection, and installed as CloudBookManager's
 * cache. The page is then pushed on the main page host. Rows are read back as the texts of visible
 * views with chosen ids, in tree order, and the helper polls until the expected number shows
 * because the list fills on later looper turns. The tests cover the newest-first order, name sort,
 * search, the gift and category groups, the updates group for books on the device, and opening
 * such a book in the reader.
 */
package app.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.api.book.PurchaseType;
import app.book.model.PageRange;
import app.api.book.PurchasedBook;
import app.cloud.books.BookRef;
import app.cloud.books.CloudBookManager;
import app.main.reader.ui.store.CloudDownloadManager;
import app.privacy.AppLaunch;
import app.privacy.MainActivity;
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
        // Each author is "Author of " plus the title, which the search test matches against; the
        // purchase time in seconds drives the default order.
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
        // The cache is built by its class name and filled through putBooks, and its loaded and
        // cleared flags are set directly.
        Object cache = ReflectionHelpers.callConstructor(Class.forName("app.cloud.books.BookCache"));
        ReflectionHelpers.callInstanceMethod(cache, "putBooks", ClassParameter.from(List.class, Arrays.asList(books)));
        ReflectionHelpers.setField(cache, "loaded", true);
        ReflectionHelpers.setField(cache, "cleared", true);
        // Installing the cache into the manager's field must happen before open(), which builds
        // the list from it.
        ReflectionHelpers.setField(CloudBookManager.getInstance(), "cache", cache);
    }

    /** The texts of the views of the ids, in the list's order. */
    private static void collect(View view, List<String> texts, List<Integer> ids) {
        // Only visible views count, so hidden headers and lines drop out; the depth-first walk
        // gives the list's top-to-bottom order.
        if (view instanceof TextView && ids.contains(view.getId()) && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts, ids);
        }
    }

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

    /**
     * Finds the first PurchasedBookListView in the tree, the page a category opens.
     */
    private static PurchasedBookListView listView(View view) {
        if (view instanceof PurchasedBookListView) {
            return (PurchasedBookListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            PurchasedBookListView found = listView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The titles the list shows, in order, once it shows count of them. */
    private static List<String> listed(View page, int count) throws InterruptedException {
        return listed(page, count, R.id.bookshelf__purchased_book_item_view__first_line);
    }

    private static List<String> listed(View page, int count, Integer... ids) throws InterruptedException {
        List<String> titles = new ArrayList<>();
        // Up to 500 rounds, each a 20 ms sleep and a 50 ms looper advance, ending once exactly
        // count texts show. The last collection is returned either way, so a shortfall shows up in
        // the caller's assertion.
        for (int i = 0; i < 500 && titles.size() != count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // A forced refresh asks for the account: a guest backs out of signing in.
            Dialog signIn = ShadowDialog.getLatestDialog();
            if (signIn != null && signIn.isShowing()) {
                AppLaunch.giveUpSignIn();
            }
            // Each round collects afresh, so only the current state of the views counts.
            titles.clear();
            collect(page, titles, Arrays.asList(ids));
        }
        return titles;
    }

    private static PurchasedController open(Activity activity) {
        MainController main = (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
        PurchasedController page = new PurchasedController(main.getPageHost());
        // Pushing the page is what builds its content, which reads the cache installed by
        // boughtBooks.
        main.pushPage(page);
        return page;
    }

    @Test
    public void theBoughtBooksListShowsTheCloudsBooksLatestFirst() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        // Purchase times of 100 and 300, so Newer Book must list before Older Book.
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
        // Default order is by purchase time: Gamma (300), Beta (200), Alpha (100).
        assertEquals(Arrays.asList("Gamma", "Beta", "Alpha"), listed(content, 3));

        // The name tab sets the state to NAME and re-sorts the list alphabetically.
        content.findViewById(R.id.bookshelf__purchased_sort_group_view__name).performClick();
        assertEquals(SortMode.NAME, page.getState());
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), listed(content, 3));

        // The search over the same books: a title's part, any case; an author's part; then none.
        EditText search = ((PurchasedBooksView) content).searchBar;
        assertNotNull(search.getHint());
        // "ALP" matches Alpha's title whatever the case; "author of g" matches only Gamma's
        // author, "Author of Gamma".
        search.setText("ALP");
        assertEquals(Arrays.asList("Alpha"), listed(content, 1));
        search.setText("author of g");
        assertEquals(Arrays.asList("Gamma"), listed(content, 1));
        // An empty query brings back all three, still in name order.
        search.setText("");
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), listed(content, 3));
    }

    @Test
    public void aGiftNotOnTheDeviceIsListedApartAndByCategoryGroupsTheRest() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        BookRef novel = bought("c-1", "Novel", 100);
        // Each label row is a category path: Novel falls under Fiction with the sub-category
        // Novels, Essay under Essays, and Plain has none.
        novel.mBook.mLabels = new String[][] {{"Fiction", "Novels"}};
        BookRef essay = bought("c-2", "Essay", 200);
        essay.mBook.mLabels = new String[][] {{"Essays"}};
        BookRef plain = bought("c-3", "Plain", 300);
        BookRef gift = bought("c-4", "Given", 50);
        gift.setBookSourceType(PurchaseType.GIFT);
        boughtBooks(novel, essay, plain, gift);
        PurchasedController page = open(activity);
        View content = page.getContentView();
        // The gift header text, formatted with a count of 1.
        String gifts = activity.getString(R.string.bookshelf__shared__gift_book_count, 1);
        Integer[] shown = {R.id.bookshelf__purchased_book_item_view__first_line,
                R.id.bookshelf__gift_book_group_title_view__text, R.id.bookshelf__purchased_category_title_view__title};
        // The gift group leads even though Given is the oldest (50); the rest follow by time:
        // Plain 300, Essay 200, Novel 100.
        assertEquals(Arrays.asList(gifts, "Given", "Plain", "Essay", "Novel"), listed(content, 5, shown));

        content.findViewById(R.id.bookshelf__purchased_sort_group_view__group).performClick();
        assertEquals(SortMode.GROUP, page.getState());
        // In group mode the other books appear as category titles sorted by name, Essays before
        // Fiction; Plain, with no label, shows no row here.
        assertEquals(Arrays.asList(gifts, "Given", "Essays", "Fiction"), listed(content, 4, shown));

        // A category opens its books, under its sub-categories.
        View fiction = find(content, "Fiction");
        ((View) fiction.getParent()).performClick();
        // Clicking the row holding the Fiction title opens the category page.
        shadowOf(Looper.getMainLooper()).idle();
        // The category page is searched from the window's decor view, not from the bought-books
        // page's content.
        PurchasedBookListView books = listView(activity.getWindow().getDecorView());
        assertNotNull(find(books, "Fiction"));
        // The sub-category Novels shows as a header, followed by its book Novel.
        assertEquals(Arrays.asList("Novels", "Novel"), listed(books, 2,
                R.id.bookshelf__purchased_second_category_group_title_view__title, R.id.bookshelf__purchased_book_item_view__first_line));
    }

    @Test
    public void aTapOnABoughtBookThatTheShelfHasOpensItInTheReader() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = (MainActivity) AppLaunch.launchAndAgree().get();
        File file = new File(activity.getFilesDir(), "bought.txt");
        Files.write(file.toPath(), "A line.\n".getBytes(StandardCharsets.UTF_8));
        // Loading the file puts a book on the shelf; its uuid becomes a bought book's id, which
        // ties the two together.
        app.book.model.BookItem onShelf = PageRange.getInstance().loadBook(file);
        boughtBooks(bought(onShelf.getBookUuid(), "Bought Here", 100), bought("elsewhere", "Not Here", 200));
        PurchasedController page = open(activity);
        View content = page.getContentView();

        // The book on the device is listed first, under the updates' header.
        String updates = activity.getString(R.string.bookshelf__shared__update_book_count, 1);
        // The updates header with a count of 1 leads, then Bought Here, then Not Here, although
        // Not Here's time (200) is later.
        assertEquals(Arrays.asList(updates, "Bought Here", "Not Here"), listed(content, 3,
                R.id.bookshelf__update_book_group_title_view__count, R.id.bookshelf__purchased_book_item_view__first_line));
        View notHere = find(content, "Not Here");
        // Climbs from the title to its row view, which is the view that takes the click.
        while (!(notHere instanceof PurchasedBookItemView)) {
            notHere = (View) notHere.getParent();
        }
        notHere.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A bought book that the shelf lacks opens no reader, so the content controller stays
        // null.
        assertNull(activity.getContentController());

        View row = find(content, "Bought Here");
        while (!(row instanceof PurchasedBookItemView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getContentController().getReader());
        // The reader holds the same shelf book object that loadBook returned.
        assertEquals(onShelf, activity.getContentController().getReader().getBook());
        // Frees the reader once the checks are done.
        activity.getContentController().getReader().releaseResources();
    }
}
