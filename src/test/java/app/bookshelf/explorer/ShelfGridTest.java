/*
 * Tests the shelf grid's helpers in GridLayoutUtils and the layout of the shelf menu under
 * Robolectric. Column counts are checked in two ways: as a clamp on a requested number, and as a
 * count derived from a pixel width. Item lists are compared by identity and order, and the menu
 * layout is inflated so that its rows can be looked up. The last three tests first launch the app
 * through AppLaunch.launchAndAgree, because they need a real Activity for resources, files and dp
 * conversion.
 */
package app.bookshelf.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.book.model.DbRecord;
import app.book.model.PageRange;
import app.privacy.AppLaunch;
import app.reader.res.AppResources;
import app.reader.util.CommonUtils;

/** The shelf grid's columns and its item comparison, and the shelf menu's layout. */
@RunWith(RobolectricTestRunner.class)
public class ShelfGridTest {

    @Test
    public void columnsOutsideOneToNineFallBackToFive() {
        // Only values from 1 to 9 pass through unchanged. 0 and 10 sit just outside that range and
        // both come back as 5, while 1 and 9 confirm that the two ends are inclusive.
        assertEquals(5, GridLayoutUtils.clampColumns(0));
        assertEquals(5, GridLayoutUtils.clampColumns(10));
        assertEquals(1, GridLayoutUtils.clampColumns(1));
        assertEquals(9, GridLayoutUtils.clampColumns(9));
    }

    @Test
    public void aNarrowShelfStillShowsThreeColumnsAWideOneMore() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        // By the sizes in the comment below, a column needs 90 + 2 × 15 = 120 dp and the shelf
        // keeps 30 dp. 100 dp therefore leaves room for no whole column, yet 3 is asserted as the
        // least the grid shows.
        assertEquals(3, GridLayoutUtils.columnsForWidth(activity, CommonUtils.dpToPx(activity, 100)));
        // a column takes its 90 dp cover and two 15 dp margins; the shelf keeps 15 dp at either side
        assertEquals(4, GridLayoutUtils.columnsForWidth(activity, CommonUtils.dpToPx(activity, 560)));
        // 680 − 30 = 650 dp holds five 120 dp columns with 50 dp left over, just as 560 − 30 = 530
        // dp holds four.
        assertEquals(5, GridLayoutUtils.columnsForWidth(activity, CommonUtils.dpToPx(activity, 680)));
    }

    @Test
    public void twoItemListsAreTheSameWhenTheirIdsMatchInOrder() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        PageRange shelf = PageRange.getInstance();
        DbRecord a = shelf.loadBook(new File(activity.getFilesDir(), "a.txt"));
        DbRecord b = shelf.loadBook(new File(activity.getFilesDir(), "b.txt"));
        // Two null lists count as the same, but an empty list and null do not. After that, the
        // same books in swapped order differ, and so does a list that is only a prefix of the
        // other.
        assertTrue(GridLayoutUtils.sameItems(null, null));
        assertFalse(GridLayoutUtils.sameItems(Collections.<DbRecord>emptyList(), null));
        assertTrue(GridLayoutUtils.sameItems(Arrays.asList(a, b), Arrays.asList(a, b)));
        assertFalse(GridLayoutUtils.sameItems(Arrays.asList(a, b), Arrays.asList(b, a)));
        assertFalse(GridLayoutUtils.sameItems(Arrays.asList(a, b), Arrays.asList(a)));
    }

    @Test
    public void theShelfMenusLayoutHoldsItsItems() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        // The layout is inflated with a null parent, so the view stands alone and findViewById
        // searches only this layout.
        View menu = LayoutInflater.from(activity).inflate(new BookshelfMenuIdProvider().getLayoutId(), null);
        List<Integer> items = Arrays.asList(AppResources.IdRes.bookshelf__bookshelf_menu_view__show_books,
                AppResources.IdRes.bookshelf__bookshelf_menu_view__purchased_books,
                AppResources.IdRes.bookshelf__bookshelf_menu_view__import_local_books,
                AppResources.IdRes.bookshelf__bookshelf_menu_view__show_wifi,
                AppResources.IdRes.bookshelf__bookshelf_menu_view__read_history,
                AppResources.IdRes.bookshelf__bookshelf_menu_view__bookshelf_style);
        for (int id : items) {
            // Each of the six ids must be present; the test does not check order or visibility.
            assertTrue(menu.findViewById(id) != null);
        }
    }
}
