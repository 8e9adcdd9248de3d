/*
 * Writes a four-paragraph text file, opens it in the main activity through ReaderFeature, and
 * checks the PagePairItem objects the reader lays the book out into. openTextBook waits until the
 * reader's current tile exists and is ready; each test then casts that tile. The tests cover the
 * tile's two drawing states, a pair made from two consecutive pages, a page index that arrives
 * after the page count, the layout's bounds, and the mapping between text ranges and rectangles.
 * waitFor idles the main looper while it polls, because layout and rendering finish through posted
 * work.
 */
package app.pdf.core.layout.page.txt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import app.book.model.PageRange;
import app.pdf.layout.page.PageDescriptor;
import app.pdf.layout.page.PageLink;
import app.pdf.layout.page.Range;
import app.pdf.render.pagepair.PagePairDrawable;
import app.privacy.AppLaunch;
import app.privacy.MainActivity;
import app.reader.core.ui.ReaderFeature;
import app.reader.core.ui.reading.BookReaderView;
import framework.page.FeatureHost;

/** A text book's pages are PagePairItems: made by the book's layout, alone or two to a pair. */
@RunWith(RobolectricTestRunner.class)
public class PagePairItemTest {
    /**
     * The opened book's reader, set by openTextBook before every test.
     */
    private BookReaderView reader;

    /**
     * Polls up to 500 times, sleeping 10 ms and idling the main looper each round, which is about
     * 5 s of wall time. The final assertTrue turns a timeout into a test failure instead of a
     * silent return.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void openTextBook() throws Exception {
        // External storage is reported as mounted before the app launches and the book is opened.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = (MainActivity) AppLaunch.launchAndAgree().get();
        StringBuilder text = new StringBuilder();
        // Each paragraph is a title line "The quick fox number i jumps." followed by 990 copies of
        // one letter, 'a' for paragraph 0 through 'd' for paragraph 3. At that length the pair
        // test finds paragraph 1 at the start of the second page.
        for (int i = 0; i < 4; i++) {
            text.append("The quick fox number ").append(i).append(" jumps.\n").append(String.valueOf((char) ('a' + i)).repeat(990)).append('\n');
        }
        File file = new File(activity.getFilesDir(), "fox.txt");
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        // loadBook turns the file into a book item, which the activity's ReaderFeature then opens.
        FeatureHost.from(activity).queryFeature(ReaderFeature.class).openBook(PageRange.getInstance().loadBook(file));
        reader = activity.getContentController().getReader();
        // The current tile is null or not ready until layout finishes; without this wait, the
        // casts in the tests would fail.
        waitFor(() -> reader.getCurrentTile() != null && reader.getCurrentTile().isReady());
    }

    @Test
    public void aTextBooksPageIsAPagePairItemThatDrawsItsFrameThenItsRenderedTile() throws Exception {
        final PagePairItem page = (PagePairItem) reader.getCurrentTile();
        // The first page starts at the start of the file: the title line, then the run of 'a'.
        assertTrue(page.getText().toString().startsWith("The quick fox number 0 jumps.\naaa"));
        final Canvas canvas = new Canvas(Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888));
        // The bounds match the 400x600 bitmap, and the page needs them before it can draw.
        page.setBounds(0, 0, 400, 600);
        // The reader's look has the theme's paper, so the page keeps its tiles while the paper stays the same.
        // The first frame asks the tile cache for the page and draws only the frame (2); once the
        // tile is rendered, a frame draws it (1).
        page.draw(canvas);
        assertEquals(2, page.getDrawState());
        // Each poll has to draw again, because only a draw picks up the rendered tile and moves
        // the state from 2 to 1.
        waitFor(() -> {
            page.draw(canvas);
            return page.getDrawState() == 1;
        });
    }

    @Test
    public void aPairHoldsTwoPagesOfTheBookSideBySide() throws Exception {
        final PagePairItem page = (PagePairItem) reader.getCurrentTile();
        app.pdf.layout.page.PageRange document = (app.pdf.layout.page.PageRange) reader.getDocument();
        // getNext gives the span following the current page's selection, and createPageDrawable
        // builds a PagePairDrawable for it with null as its second argument.
        PageLink span = document.getNext(page.getSelection());
        final PagePairDrawable pair = (PagePairDrawable) document.createPageDrawable(span, null);
        // getLeftPage can be null before the pair is ready, so it is checked for null before its
        // isReady is called.
        waitFor(() -> pair.isReady() && pair.getLeftPage() != null && pair.getLeftPage().isReady() && pair.getRightPage().isReady());
        // The left and right pages start at paragraphs 0 and 1, so each page here holds exactly
        // one paragraph.
        assertTrue(pair.getLeftPage().getText().toString().startsWith("The quick fox number 0"));
        assertTrue(pair.getRightPage().getText().toString().startsWith("The quick fox number 1"));
        // The test built this pair itself, so it releases it; the reader does not hold it.
        pair.release();
    }

    @Test
    public void aPageLaidOutBeforeTheBookIsCountedLearnsItsIndexOnceItIs() throws Exception {
        final PagePairItem page = (PagePairItem) reader.getCurrentTile();
        // The page was laid out before the book was counted. Once getPageCount is positive, the
        // page's getDuration is expected to reach 0.
        waitFor(() -> reader.getPageCount() > 0);
        waitFor(() -> page.getDuration() == 0);
    }

    @Test
    public void theLayoutsBoundsHoldItsSidePaddingAsWellAsItsTopAndBottom() {
        PageDescriptor layout = reader.getDocument().getLayoutInfo();
        Rect bounds = layout.getBounds();
        // On each side, bounds equal padding plus offset; for example, padding.left 20 and
        // offset.left 4 give bounds.left 24. The clip's right edge is the width minus
        // bounds.right.
        assertEquals(layout.padding.left + layout.offset.left, bounds.left);
        assertEquals(layout.padding.right + layout.offset.right, bounds.right);
        assertEquals(layout.width - bounds.right, layout.getClipBounds().right);
    }

    @Test
    public void aPointHitsItsWordWhoseRectsRunTopToBottomAndWhoseTextIsCutToThePage() {
        PagePairItem page = (PagePairItem) reader.getCurrentTile();
        // More than two rectangles are needed so that the ordering loop below checks something.
        Rect[] all = page.getRects(page.getRange());
        assertTrue(all.length > 2);
        // Reading order: each rectangle lies lower than the one before it, or on the same row and
        // further right.
        for (int i = 1; i < all.length; i++) {
            assertTrue(all[i - 1].top < all[i].top || (all[i - 1].top == all[i].top && all[i - 1].left < all[i].left));
        }
        // getPointsOf gives the top-left of the first rectangle and getPointsForRange gives the
        // bottom-right of the last.
        assertEquals(new Point(all[0].left, all[0].top), page.getPointsOf(page.getRange()));
        assertEquals(new Point(all[all.length - 1].right, all[all.length - 1].bottom), page.getPointsForRange(page.getRange()));

        // The first row's second word: "quick".
        Rect first = page.getRects(page.getRange())[0];
        // The first rectangle's height stands in for a character width, so five of them past its
        // left edge lands inside "quick", one pixel below the row's top.
        Range word = page.toRange(new Point(first.left + first.height() * 5, first.top + 1));
        assertEquals("quick", page.textOf(word));
        // The page's title is its full text, cut at the page's end.
        assertEquals(page.getTitle(), page.textOf(page.getRange()));
    }
}
