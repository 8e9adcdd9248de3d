/*
 * Imports text files into a launched main activity's shelf. It checks BookListAdapter's title
 * filter and that binding a row opens its book, BookshelfAdapter's removal of a dragged item, and
 * the layout of the grid cell. The cell is the bookshelf UI's PageRange view, a different class
 * from the book-model PageRange.
 */
package app.bookshelf.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.book.model.BookItem;
import app.book.model.DbRecord;
import app.book.model.PageRange;
import app.privacy.AppLaunch;
import app.privacy.BookDocument;
import app.privacy.MainActivity;
import app.privacy.MainController;
import app.reader.core.ui.ReaderFeature;
import framework.page.FeatureHost;

/** The shelf's search (BookListAdapter over the tab's books) and the grid cell that shows a book. */
@RunWith(RobolectricTestRunner.class)
public class ShelfSearchTest {

    /**
     * Writes a one-line UTF-8 text file into the activity's files directory and loads it into the
     * model's book list.
     */
    private static BookItem book(MainActivity activity, String name) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        Files.write(file.toPath(), "A line.\n".getBytes(StandardCharsets.UTF_8));
        return PageRange.getInstance().loadBook(file);
    }

    private static BookshelfPage shelf(MainActivity activity) {
        MainController main = (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
        return (BookshelfPage) main.getHome().getCurrentPage();
    }

    @Test
    public void theSearchListsTheShelfsBooksByTitleAndOpensOne() throws Exception {
        MainActivity activity = (MainActivity) AppLaunch.launchAndAgree().get();
        BookshelfPage shelf = shelf(activity);
        BookItem novel = book(activity, "Long Novel.txt");
        book(activity, "poems.txt");
        shadowOf(Looper.getMainLooper()).idle();

        // The filter matches titles without regard to case: "novel" finds only "Long Novel", a
        // blank filter lists both books, and an unmatched one lists none.
        BookListAdapter search = new BookListAdapter(shelf.getContext());
        search.setFilter("novel");
        assertEquals(1, search.getCount());
        search.setFilter("  ");
        assertEquals(2, search.getCount());
        search.setFilter("none such");
        assertEquals(0, search.getCount());

        search.setFilter("NOVEL");
        // Binding position 0 of the "NOVEL" result, with no view, opens that book: the content
        // controller becomes a BookDocument holding the same instance.
        search.bindView(0, null);
        assertTrue(activity.getContentController() instanceof BookDocument);
        assertSame(novel, activity.getContentController().getBook());
    }

    @Test
    public void aDraggedBookRemovedLeavesTheAdapter() throws Exception {
        MainActivity activity = (MainActivity) AppLaunch.launchAndAgree().get();
        BookItem dragged = book(activity, "dragged.txt");
        BookshelfAdapter adapter = new BookshelfAdapter(Arrays.<DbRecord>asList(dragged, book(activity, "kept.txt")), shelf(activity).getContext(), "");
        // Marking the item as dragged and then clearing the drag with the flag true removes it.
        // The count goes from 2 to 1 and its index becomes -1.
        adapter.setDraggedItem(dragged, false);
        adapter.setDraggedItem(null, true);
        assertEquals(1, adapter.getCount());
        assertEquals(-1, adapter.indexOfItem(dragged));
    }

    @Test
    public void theGridCellShowsTheBookAndHidesTheDiscountBarOfABookWithoutOne() throws Exception {
        MainActivity activity = (MainActivity) AppLaunch.launchAndAgree().get();
        BookItem book = book(activity, "novel.txt");
        app.main.reader.ui.bookshelf.PageRange cell = new app.main.reader.ui.bookshelf.PageRange(shelf(activity).getContext());
        cell.setItemData(book);
        // Exactly 300 pixels wide with unbounded height. The cell must come out taller than wide.
        cell.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        cell.layout(0, 0, cell.getMeasuredWidth(), cell.getMeasuredHeight());
        assertEquals(300, cell.getMeasuredWidth());
        assertTrue(cell.getMeasuredHeight() > 300);
        // Child 0 shows the title without the ".txt" extension. Child 2, the discount bar, is GONE
        // for a book without a discount.
        assertEquals("novel", ((android.widget.TextView) cell.getChildAt(0)).getText().toString());
        assertEquals(View.GONE, cell.getChildAt(2).getVisibility());

        // The dragged status hides the cell as INVISIBLE, keeping its slot in the grid.
        cell.setItemStatus(ItemStatus.Draged);
        assertEquals(View.INVISIBLE, cell.getVisibility());
    }
}
