/*
 * Checks the read-books page. It is reached by clicking the shelf header's read time and then the
 * reading-time page's row. Records are appended to the view's readBooks list by reflection, and
 * rows and group headers are read back as space-joined texts. The tests cover a guest's sync
 * prompt and network error, groups by year and month with their counts, and the single group that
 * holds the oldest records. They also cover picking, which needs confirmation, and a guest's
 * removal, which removes nothing.
 */
package app.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import app.cloud.books.BookShelf;
import app.login.core.AppHolder;
import app.privacy.AppLaunch;
import app.reader.res.R;
import app.reader.ui.widget.mode.BookshelfMode;

/** The books read: from the shelf header's read time, the reading-time page opens them; picked ones are removed. */
@RunWith(RobolectricTestRunner.class)
public class ReadBooksTest {

    /**
     * Runs only the tasks already due on the main looper, without advancing its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects every view of the type in depth-first order; an id of 0 accepts any id.
     */
    private static <T extends View> List<T> all(View view, Class<T> type, int id) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view) && (id == 0 || view.getId() == id)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(all(((ViewGroup) view).getChildAt(i), type, id));
        }
        return found;
    }

    private static String texts(View root, int id) {
        StringBuilder text = new StringBuilder();
        for (TextView view : all(root, TextView.class, id)) {
            // A hidden view adds "-", so each position stays visible in the string; two hidden
            // labels then a shown one read as "- - " plus its text.
            text.append(view.getVisibility() == View.VISIBLE ? view.getText() : "-").append(' ');
        }
        return text.toString().trim();
    }

    /** The started main screen's shelf header: its read time opens the reading-time page, whose row opens the books read. */
    private static ReadedBooksView open(Activity activity) {
        activity.findViewById(R.id.bookshelf__bookshelf_pull_down_view__read_time_view).performClick();
        idle();
        for (TextView row : all(activity.getWindow().getDecorView(), TextView.class, 0)) {
            if (activity.getString(R.string.personal__readed_books_view__read_books).contentEquals(row.getText())) {
                // Clicks each text view whose text equals the read-books label.
                row.performClick();
            }
        }
        idle();
        // The first ReadedBooksView in the window; get(0) throws if the page did not open.
        return all(activity.getWindow().getDecorView(), ReadedBooksView.class, 0).get(0);
    }

    private static BookShelf.ReadRecord record(String title, int year, int month) {
        BookShelf.ReadRecord record = new BookShelf.ReadRecord();
        record.mBookUuid = title;
        record.mTitle = title;
        // Calendar months start at 0, hence month - 1; the day is fixed at 10.
        record.mReadTime.set(year, month - 1, 10);
        return record;
    }

    /** The cloud's page of records (its request is hidden) handed to the list, newest first. */
    @SuppressWarnings("unchecked")
    private static void hand(ReadedBooksView view, BookShelf.ReadRecord... records) throws Exception {
        Field field = ReadedBooksView.class.getDeclaredField("readBooks");
        field.setAccessible(true);
        ((LinkedList<BookShelf.ReadRecord>) field.get(view)).addAll(java.util.Arrays.asList(records));
        // An empty removal removes nothing; the assertions that follow rely on this call showing
        // the appended records.
        view.removeBooks(new ArrayList<BookShelf.ReadRecord>());
        idle();
    }

    @Test
    public void theReadingTimePageOpensTheBooksReadGroupedByMonthAndOlderOnesUnderJuly2015() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        ReadedBooksView view = open(activity);
        // a guest's history cannot be had: the list says so under the sync prompt
        assertEquals(View.VISIBLE, view.findViewById(R.id.personal__readed_books_view__sync).getVisibility());
        // Exactly one text view shows the network-error text.
        assertEquals(1, all(view, TextView.class, 0).stream()
                .filter(t -> activity.getString(R.string.general__shared__network_error).contentEquals(t.getText())).count());

        hand(view, record("A", 2026, 3), record("B", 2026, 3), record("C", 2026, 1), record("D", 2014, 5), record("E", 2013, 1));
        assertEquals("A B C D E", texts(view, R.id.personal__readed_books_item_view__title));
        // Headers appear only on each group's first row: A (2026, 3), C (2026, 1) and D, whose
        // 2014 record shares one group, labelled 2015 and 7, with E's 2013 record.
        assertEquals("2026 2026 2015", texts(view, R.id.personal__readed_books_item_view__group_year));
        assertEquals("3 1 7", texts(view, R.id.personal__readed_books_item_view__group_month));
        // The size text is not pluralised, so one record reads "1 books".
        assertEquals("2 books 1 books 2 books", texts(view, R.id.personal__readed_books_item_view__group_size));
        // Only the third group shows the "before" label; the first two hide it and read as dashes.
        assertEquals("- - " + activity.getString(R.string.personal__readed_books_group_view__before),
                texts(view, R.id.personal__readed_books_item_view__group_before));

        // the prompt's switch turns the shelf's sync on; a guest does not sync, so the prompt stays
        boolean on = AppHolder.getSettings().isSyncEnabled();
        // The starting value was saved just above, so the toggle is checked whatever it was.
        view.findViewById(R.id.personal__readed_books_view__sync_switcher).performClick();
        assertEquals(!on, AppHolder.getSettings().isSyncEnabled());
        // The sync prompt stays visible after the toggle.
        assertEquals(View.VISIBLE, view.findViewById(R.id.personal__readed_books_view__sync).getVisibility());
    }

    @Test
    public void removingAsksFirstNonePickedIsToldAndAGuestsRemovalRemovesNone() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        ReadedBooksView view = open(activity);
        hand(view, record("A", 2026, 3), record("B", 2026, 1));

        // a long press starts picking with the book checked; a tap takes the check away
        View first = (View) all(view, TextView.class, R.id.personal__readed_books_item_view__title).get(0).getParent().getParent();
        // A long press on A enters Edit mode with one book picked and shows the edit bar.
        first.performLongClick();
        idle();
        assertEquals(BookshelfMode.Edit, view.getViewMode());
        assertEquals(1, view.getSelectedCount());
        assertEquals(View.VISIBLE, view.editBar.getVisibility());
        // The row is looked up again after the idle before it is tapped.
        first = (View) all(view, TextView.class, R.id.personal__readed_books_item_view__title).get(0).getParent().getParent();
        first.performClick();
        assertEquals(0, view.getSelectedCount());

        // The edit bar asks for confirmation even with nothing picked; confirming then only shows
        // the toast and keeps Edit mode.
        view.editBar.performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertNotNull(ask);
        all(ask.getWindow().getDecorView(), TextView.class, 0).stream()
                .filter(t -> activity.getString(R.string.general__shared__remove).contentEquals(t.getText())).findFirst().get().performClick();
        assertEquals(activity.getString(R.string.bookshelf__shared__unselect_any_books), ShadowToast.getTextOfLatestToast());
        assertEquals(BookshelfMode.Edit, view.getViewMode());

        // picked again: the guest's removal fails, none is removed, and picking ends
        ((View) all(view, TextView.class, R.id.personal__readed_books_item_view__title).get(1).getParent().getParent()).performClick();
        // B, the second row, is now the single pick.
        view.editBar.performClick();
        all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, 0).stream()
                .filter(t -> activity.getString(R.string.general__shared__remove).contentEquals(t.getText())).findFirst().get().performClick();
        idle();
        // The deleted-count text formatted with 0: nothing was removed.
        assertEquals(activity.getString(R.string.bookshelf__shared__delete_files_num, 0), ShadowToast.getTextOfLatestToast());
        // Picking ends back in Normal mode, and both titles are still listed.
        assertEquals(BookshelfMode.Normal, view.getViewMode());
        assertEquals("A B", texts(view, R.id.personal__readed_books_item_view__title));
    }
}
