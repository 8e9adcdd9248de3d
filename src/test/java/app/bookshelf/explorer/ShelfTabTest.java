/*
 * Drives the home screen's first page, a BookshelfPage, through the shelf singleton PageRange, and
 * checks the DownloadStore list that shows it. Each test launches with consent and reaches the
 * page through the MainController found as the ReaderFeature. It adds books by writing small text
 * files and loading them, then idles the main looper so the page's posted updates reach the list
 * before asserting. Rows are reached as children of the list's first child, in the same order as
 * getItems. The menus and dialogs opened by a long press are worked through tapText, which clicks
 * the view whose text matches.
 */
package app.bookshelf.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.book.model.BookItem;
import app.book.model.PageRange;
import app.book.model.ShelfCategory;
import app.privacy.AppLaunch;
import app.privacy.BookDocument;
import app.privacy.MainActivity;
import app.privacy.MainController;
import app.reader.core.ui.ReaderFeature;
import framework.page.FeatureHost;

/** The shelf tab, the home's first: the shelf's books, kept up as the shelf changes, and a book opened from it. */
@RunWith(RobolectricTestRunner.class)
public class ShelfTabTest {

    /**
     * Writes a one-line UTF-8 file under the app's files folder and loads it onto the shared
     * shelf. The title asserted later is the file name without ".txt".
     */
    private static BookItem book(MainActivity activity, String name) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        Files.write(file.toPath(), "A line.\n".getBytes(StandardCharsets.UTF_8));
        return PageRange.getInstance().loadBook(file);
    }

    /**
     * Reads titles from the list's own items rather than from its views, so the order is the order
     * of the list's data.
     */
    private static List<String> titles(DownloadStore list) {
        List<String> titles = new ArrayList<>();
        for (BookItem book : list.getItems()) {
            titles.add(book.getTitle());
        }
        return titles;
    }

    @Test
    public void afterConsentTheFirstTabShowsTheShelfsBooksAndOpensOne() throws Exception {
        MainActivity activity = (MainActivity) AppLaunch.launchAndAgree().get();
        MainController main = (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
        BookshelfPage shelf = (BookshelfPage) main.getHome().getCurrentPage();
        assertTrue(shelf.isActive());
        View container = shelf.getContentView();
        DownloadStore list = ImportBooksTest.all(container, DownloadStore.class).get(0);
        // With no books yet, the list is kept invisible rather than gone, so INVISIBLE is the
        // exact state checked.
        assertEquals(View.INVISIBLE, list.getVisibility());

        book(activity, "first.txt");
        BookItem second = book(activity, "second.txt");
        // The two loads only reach the list after the looper runs the queued work. Asserting
        // before this idle would still see the empty, invisible list.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, titles(list).size());
        assertTrue(titles(list).contains("first") && titles(list).contains("second"));

        // The row's position is looked up by title, because this test does not fix the shelf's
        // order of the two books.
        View row = ((android.view.ViewGroup) list.getChildAt(0)).getChildAt(titles(list).indexOf("second"));
        row.performClick();
        assertTrue(activity.getContentController() instanceof BookDocument);
        // The opened document holds the very BookItem returned by loadBook, not an equal one.
        assertSame(second, activity.getContentController().getBook());
    }

    @Test
    public void aBookTakenOffTheShelfLeavesTheListAndAnEmptyShelfShowsTheEmptyView() throws Exception {
        MainActivity activity = (MainActivity) AppLaunch.launchAndAgree().get();
        MainController main = (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
        BookshelfPage shelf = (BookshelfPage) main.getHome().getCurrentPage();
        BookItem only = book(activity, "only.txt");
        shadowOf(Looper.getMainLooper()).idle();
        DownloadStore list = ImportBooksTest.all(shelf.getContentView(), DownloadStore.class).get(0);
        assertEquals(1, list.getItems().size());

        // Removing the last book empties both the list and the page's own book list, and hides the
        // list again.
        PageRange.getInstance().removeBook(only);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, list.getVisibility());
        assertEquals(0, shelf.getBooks().size());
    }

    /**
     * Finds the first TextView in the dialog's window whose text equals the given string. It then
     * climbs to the nearest ancestor with a click listener, since rows may handle clicks on a
     * parent; if none has one, the climb stops at the top view and that view is clicked. Throws
     * AssertionError when no text matches.
     */
    private static void tapText(android.app.Dialog dialog, String text) {
        for (android.widget.TextView view : ImportBooksTest.all(dialog.getWindow().getDecorView(), android.widget.TextView.class)) {
            if (text.contentEquals(view.getText())) {
                View tappable = view;
                while (!tappable.hasOnClickListeners() && tappable.getParent() instanceof View) {
                    tappable = (View) tappable.getParent();
                }
                tappable.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    /** A long press on the book, its category item, then a new category of that name. */
    private static void newCategory(DownloadStore list, String name) {
        ((android.view.ViewGroup) list.getChildAt(0)).getChildAt(0).performLongClick();
        // The long press above hits the first row, so callers need the book at index 0. Each step
        // idles the looper so that the next dialog is the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        tapText(ShadowDialog.getLatestDialog(), "Put in a category");
        tapText(ShadowDialog.getLatestDialog(), "New category");
        android.app.Dialog input = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) input.findViewById(app.reader.res.R.id.general__edit_dialog_view__edit)).setText(name);
        input.findViewById(app.reader.res.R.id.general__edit_dialog_view__ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNewCategoryHoldsTheBookAnEmptyNameIsRefusedAndABookIsInOneCategory() throws Exception {
        MainActivity activity = (MainActivity) AppLaunch.launchAndAgree().get();
        MainController main = (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
        BookshelfPage shelf = (BookshelfPage) main.getHome().getCurrentPage();
        BookItem book = book(activity, "novel.txt");
        shadowOf(Looper.getMainLooper()).idle();
        DownloadStore list = ImportBooksTest.all(shelf.getContentView(), DownloadStore.class).get(0);

        // A name of only spaces is refused, so no category is created at all.
        newCategory(list, "  ");
        assertTrue(PageRange.getInstance().getCategories().isEmpty());

        newCategory(list, "Fantasy");
        ShelfCategory fantasy = PageRange.getInstance().getCategories().get(0);
        assertEquals("Fantasy", fantasy.getName());
        assertTrue(fantasy.containsItem(book));

        // Making a second category moves the book out of the first, so a book belongs to one
        // category at a time. Poetry is looked up by name because the order of the category list
        // is not asserted.
        newCategory(list, "Poetry");
        ShelfCategory poetry = null;
        for (ShelfCategory category : PageRange.getInstance().getCategories()) {
            if ("Poetry".equals(category.getName())) {
                poetry = category;
            }
        }
        assertTrue(poetry.containsItem(book));
        assertFalse(fantasy.containsItem(book));

        // the dialog's list: the top category and the two; picking one moves the book there
        ((android.view.ViewGroup) list.getChildAt(0)).getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        tapText(ShadowDialog.getLatestDialog(), "Put in a category");
        android.app.Dialog categories = ShadowDialog.getLatestDialog();
        tapText(categories, "Fantasy");
        assertTrue(fantasy.containsItem(book));
        assertFalse(poetry.containsItem(book));
        // After the move, the root category still reports the book alongside the chosen category.
        assertTrue(PageRange.getInstance().getRootCategory().containsItem(book));
    }

    @Test
    public void theBookReadLastComesFirstAndABookIsTakenOffFromItsMenu() throws Exception {
        MainActivity activity = (MainActivity) AppLaunch.launchAndAgree().get();
        MainController main = (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
        BookshelfPage shelf = (BookshelfPage) main.getHome().getCurrentPage();
        BookItem old = book(activity, "old.txt");
        BookItem recent = book(activity, "recent.txt");
        BookItem middle = book(activity, "middle.txt");
        // Times 1000, 2000 and 3000 should give newest first: recent (3000), middle (2000), old
        // (1000).
        old.setTime(1000);
        middle.setTime(2000);
        recent.setTime(3000);
        // refresh is expected to update the list directly, with no looper idle between it and the
        // check.
        shelf.refresh();
        DownloadStore list = ImportBooksTest.all(shelf.getContentView(), DownloadStore.class).get(0);
        assertEquals(java.util.Arrays.asList("recent", "middle", "old"), titles(list));

        ((android.view.ViewGroup) list.getChildAt(0)).getChildAt(1).performLongClick();
        // The long press above was on row 1, which is middle in the recent, middle, old order.
        // This idle lets its menu dialog show.
        shadowOf(Looper.getMainLooper()).idle();
        tapText(ShadowDialog.getLatestDialog(), "Take off the shelf");
        assertEquals(java.util.Arrays.asList("recent", "old"), titles(list));
        // Taking the book off also removes it from the shelf singleton, so a lookup by its id
        // returns null.
        assertEquals(null, PageRange.getInstance().findBookById(middle.getId()));
    }
}
