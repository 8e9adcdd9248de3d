/*
 * Checks reading positions, shelf notes, picture-page progress and note colours in isolation. An
 * empty ReadingPosition picks its location type from the book type. A shelf book keeps the notes
 * added to it in order. TilePageScheduler computes progress from a stubbed layout of single-page
 * chapters. PageHandle keeps a selected note colour and maps colours to icons.
 */
package app.book.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.document.view.spread.FlowPosition;
import app.pdf.render.pagepair.Offset;
import app.privacy.AppLaunch;
import app.render.tiles.AsyncResult;
import app.render.tiles.LayoutNode;
import app.render.tiles.LoadCallback;
import app.render.tiles.Selection;
import app.render.tiles.TilePageScheduler;
import app.render.tiles.TileSource;
import app.render.tiles.TriplePosition;

/** Where a reader is in a book, and the notes kept in it. */
@RunWith(RobolectricTestRunner.class)
public class PositionAndNotesTest {

    @Test
    public void aPositionWithoutStateIsEmptyAtItsFormatsStart() {
        // An empty state string gives an empty position: page -1, progress 0 and no note.
        ReadingPosition epub = new ReadingPosition(BookType.EPUB, "");
        ReadingPosition pdf = new ReadingPosition(BookType.PDF, "");
        ReadingPosition txt = new ReadingPosition(BookType.TXT, "");
        ReadingPosition sbk = new ReadingPosition(BookType.SBK, "");
        for (ReadingPosition position : Arrays.asList(epub, pdf, txt, sbk)) {
            assertTrue(position.isEmpty());
            assertEquals(-1, position.page);
            assertEquals(0f, position.progress, 0f);
            assertNull(position.getNote());
        }
        assertTrue(epub.location instanceof FlowPosition);
        assertTrue(pdf.location instanceof app.pdf.layout.page.BookItem);
        assertTrue(txt.location instanceof Offset);
        assertTrue(sbk.location instanceof TriplePosition);
        // An audio book type gets no location at all.
        assertNull(new ReadingPosition(BookType.ABK, "").location);
    }

    @Test
    public void aNewShelfBookStartsEmptyAndReadsBackTheNotesAddedToIt() {
        Activity activity = AppLaunch.launchAndAgree().get();
        // The file is never written; loading the path alone gives a shelf book with an empty
        // position and no notes.
        BookItem book = PageRange.getInstance().loadBook(new File(activity.getFilesDir(), "noted.txt"));
        assertTrue(book.getReadingPosition().isEmpty());
        assertEquals(0, book.getNotes().length);

        Note comment = Note.createComment("a thought");
        Note bookmark = Note.createBookmark("");
        book.addNotes(Arrays.asList(comment, bookmark));

        // Notes come back in the order added, with their kinds kept.
        assertArrayEquals(new Note[]{comment, bookmark}, book.getNotes());
        assertEquals(AnnotationType.COMMENT, book.getNotes()[0].getKind());
        assertEquals(AnnotationType.BOOKMARK, book.getNotes()[1].getKind());
    }

    @Test
    public void aPicturePagesProgressCountsTheChaptersBeforeItsOwn() {
        // A chapter of one locked page whose pages are never built, enough for counting.
        app.render.tiles.PageRange chapter = new app.render.tiles.PageRange() {
            public app.render.tiles.RenderablePage getPage(int index) { return null; }
            public boolean isLocked() { return true; }
            public int getPageCount() { return 1; }
            public String getChapterId() { return ""; }
            public String getCloudId() { return ""; }
            public String getSha1() { return ""; }
        };
        LayoutNode node = new LayoutNode();
        // Four ranges, all the same one-page chapter, so the scheduler counts 4 pages.
        node.layout = new LoadCallback() {
            public int getSize() { return 4; }
            public app.render.tiles.PageRange getRange(int index) { return chapter; }
            public int compareLayout(LoadCallback older) { return 0; }
        };
        // The source always resolves to the node above and stores nothing; load returns null, so
        // no offsets are cached.
        TilePageScheduler scheduler = new TilePageScheduler(new TileSource() {
            public LayoutNode resolve(TilePageScheduler s, LayoutNode previous) { return node; }
            public void store(TilePageScheduler s, String pageKey, Selection selection, long[][] offsets) { }
            public long[][] load(TilePageScheduler s, String pageKey, Selection selection) { return null; }
        });
        scheduler.setSource(node);
        assertEquals(4, scheduler.getPageCount());
        AsyncResult second = scheduler.newEndPosition(0);
        // The page is given its start and end as positions in chapters 1 and 2; progress comes
        // from the end, 2 of 4 chapters, which is 0.5.
        second.complete(TilePageScheduler.createPosition(1, 0, 0), TilePageScheduler.createPosition(2, 0, 0));
        // Four chapters of a page: the second page ends half way through.
        assertEquals(0.5f, scheduler.getProgress(second), 0.001f);
        // Runs anything the scheduler posted before it is closed.
        shadowOf(Looper.getMainLooper()).idle();
        scheduler.close();
    }

    @Test
    public void aNoteColourOutOfRangeFallsBackToTheFirstAndEachColourHasItsIcon() {
        PageHandle colours = PageHandle.getInstance();
        // Index 2 is in range, so it selects colors[2].
        colours.setSelectedIndex(2);
        assertEquals(colours.colors[2], colours.getSelectedColor());
        // Index 7 is out of range, so the index falls back to 0.
        colours.setSelectedIndex(7);
        assertEquals(0, colours.getColorIndex());
        // A colour not in the list is replaced by the first one.
        assertEquals(colours.colors[0], colours.validColor(0x123456));
        assertEquals(app.reader.res.R.drawable.reading__shared__note_icon_purple, colours.getIconFor(colours.colors[3]));
        // A colour not in the list gets the orange icon, while colors[3] maps to purple.
        assertEquals(app.reader.res.R.drawable.reading__shared__note_icon_orange, colours.getIconFor(0x123456));
    }
}
