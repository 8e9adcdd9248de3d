/*
 * Drives a book's move into a shelf category through the real shelf UI. Each test loads a one-line
 * text book, long-presses the first shelf cell, picks "Move to" from the menu dialog, and then
 * works the category grid inside the dialog that opens. The helpers hand the shelf tab, the loaded
 * book and the grid from step to step. Each UI step is followed by idling the main looper, so
 * posted work and new dialogs exist before the next lookup. The tests check which categories of
 * the PageRange singleton hold the book, and that shelf.isLoaded() is false once the move ends.
 */
package app.bookshelf.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.book.model.BookItem;
import app.book.model.PageRange;
import app.book.model.ShelfCategory;
import app.privacy.AppLaunch;
import app.privacy.MainActivity;
import app.privacy.MainController;
import app.reader.core.ui.ReaderFeature;
import framework.page.FeatureHost;

/** A book's "move to": from the shelf tab's book menu, the grid of categories moves the picked book into one, or into a new one. */
@RunWith(RobolectricTestRunner.class)
public class CategorySelectionTest {

    /** The shelf tab; the window service is handed under the hidden name that the grid's column count reads it by. */
    private static BookshelfPage shelf(MainActivity activity) {
        ShadowContextImpl context = Shadow.extract(activity.getBaseContext());
        context.setSystemService("", activity.getSystemService(Context.WINDOW_SERVICE));
        // The main screen is reached through the ReaderFeature it hosts; right after launch, its
        // home's current page is cast to the shelf tab.
        MainController main = (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
        return (BookshelfPage) main.getHome().getCurrentPage();
    }

    private static BookItem book(MainActivity activity, String name) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        Files.write(file.toPath(), "A line.\n".getBytes(StandardCharsets.UTF_8));
        BookItem book = PageRange.getInstance().loadBook(file);
        // Idling lets the shelf pick up the new book before a test long-presses its first cell.
        shadowOf(Looper.getMainLooper()).idle();
        return book;
    }

    /** A long press on the shelf's first book, then "Move to": the grid of categories it opens. */
    private static Selection moveTo(BookshelfPage shelf) {
        // Only the first DownloadStore in the shelf's view tree is used; the first child of its
        // first child is taken as the first book's cell.
        DownloadStore list = ImportBooksTest.all(shelf.getContentView(), DownloadStore.class).get(0);
        ((ViewGroup) list.getChildAt(0)).getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        // Every menu text equal to "Move to" is clicked. After idling, the latest dialog is the
        // move dialog, and the first Selection in it is the grid.
        for (TextView item : ImportBooksTest.all(menu.getWindow().getDecorView(), TextView.class)) {
            if ("Move to".contentEquals(item.getText())) {
                item.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ImportBooksTest.all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Selection.class).get(0);
    }

    /** The last cell (a new category), then the name typed in. */
    private static void newCategory(Selection grid, String name) {
        // The last item, at getItemCount() - 1, is taken as the new-category cell; with one
        // category listed, that is index 1.
        grid.getItemView(grid.getItemCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the click's posted work has run, the name dialog is the latest dialog; OK is
        // clicked only after the name is set.
        Dialog input = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) input.findViewById(app.reader.res.R.id.general__edit_dialog_view__edit)).setText(name);
        input.findViewById(app.reader.res.R.id.general__edit_dialog_view__ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aBookMovedToACategoryIsInItAndTheMoveEnds() throws Exception {
        MainActivity activity = (MainActivity) AppLaunch.launchAndAgree().get();
        BookshelfPage shelf = shelf(activity);
        BookItem book = book(activity, "novel.txt");
        // The category is created directly in the registry before the menu opens, so the grid that
        // moveTo reaches already lists it.
        ShelfCategory fantasy = PageRange.getInstance().createCategory("Fantasy");

        Selection grid = moveTo(shelf);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(shelf.containsItem(book));
        // The dialog's heading carries the count of picked books, here one.
        assertTrue(ImportBooksTest.all(dialog.getWindow().getDecorView(), TextView.class).stream()
                .anyMatch(t -> "Move 1 books to".contentEquals(t.getText())));
        assertEquals(2, grid.getItemCount()); // Fantasy, then the new category's cell
        // assertSame: the first cell holds the Fantasy category object itself.
        assertSame(fantasy, ((BookItemBase) grid.getItemView(0)).getBookCategory());

        // Picking a category cell moves the book and closes the dialog in the same step.
        grid.getItemView(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fantasy.containsItem(book));
        assertFalse(dialog.isShowing());
        assertFalse(shelf.isLoaded());
    }

    @Test
    public void aNewCategoryTakesTheBookATakenNameIsRefusedAndTheBooksOwnCategoryIsNotOffered() throws Exception {
        MainActivity activity = (MainActivity) AppLaunch.launchAndAgree().get();
        BookshelfPage shelf = shelf(activity);
        BookItem book = book(activity, "poems.txt");
        ShelfCategory fantasy = PageRange.getInstance().createCategory("Fantasy");

        Selection grid = moveTo(shelf);
        // A taken name shows this toast, and the count below shows that nothing was created.
        newCategory(grid, "Fantasy");
        assertEquals("A category of that name exists", ShadowToast.getTextOfLatestToast());
        // "All books" is refused too: the registry still holds one category afterwards, and at the
        // end no category of that name exists.
        newCategory(grid, "All books");
        assertEquals(1, PageRange.getInstance().getCategories().size());

        // A fresh name creates the category and moves the book straight into it, out of Fantasy.
        newCategory(grid, "Poetry");
        ShelfCategory poetry = PageRange.getInstance().findCategory("Poetry");
        assertTrue(poetry.containsItem(book));
        assertFalse(fantasy.containsItem(book));
        assertFalse(shelf.isLoaded());

        // the category that holds the book already is left out; cancel ends the move with the book where it was
        grid = moveTo(shelf);
        // Two cells again, with Fantasy first, though Poetry now exists as well.
        assertEquals(2, grid.getItemCount());
        assertSame(fantasy, ((BookItemBase) grid.getItemView(0)).getBookCategory());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancel is found by its text among all the text views of the move dialog.
        for (TextView button : ImportBooksTest.all(dialog.getWindow().getDecorView(), TextView.class)) {
            if ("Cancel".contentEquals(button.getText())) {
                button.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(shelf.isLoaded());
        assertTrue(poetry.containsItem(book));
        assertNull(PageRange.getInstance().findCategory("All books"));
    }
}
