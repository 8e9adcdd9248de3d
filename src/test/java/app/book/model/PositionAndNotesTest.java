package app.book.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.document.view.spread.FlowPosition;
import app.pdf.render.pagepair.Offset;
import app.privacy.AppLaunch;
import app.render.tiles.TriplePosition;

/** Where a reader is in a book, and the notes kept in it. */
@RunWith(RobolectricTestRunner.class)
public class PositionAndNotesTest {

    @Test
    public void aPositionWithoutStateIsEmptyAtItsFormatsStart() {
        // With no saved state, each format's position is empty.
        ReadingPosition epub = new ReadingPosition(BookType.EPUB, "");
        ReadingPosition pdf = new ReadingPosition(BookType.PDF, "");
        ReadingPosition txt = new ReadingPosition(BookType.TXT, "");
        ReadingPosition sbk = new ReadingPosition(BookType.SBK, "");
        for (ReadingPosition position : Arrays.asList(epub, pdf, txt, sbk)) {
            assertTrue(position.isEmpty());
            // Page -1 means no page yet, and progress starts at 0.
            assertEquals(-1, position.page);
            assertEquals(0f, position.progress, 0f);
            assertNull(position.getNote());
        }
        // Each format keeps its own location type, while ABK has no location at all.
        assertTrue(epub.location instanceof FlowPosition);
        assertTrue(pdf.location instanceof app.pdf.layout.page.BookItem);
        assertTrue(txt.location instanceof Offset);
        assertTrue(sbk.location instanceof TriplePosition);
        assertNull(new ReadingPosition(BookType.ABK, "").location);
    }

    @Test
    public void aNewShelfBookStartsEmptyAndReadsBackTheNotesAddedToIt() {
        Activity activity = AppLaunch.launchAndAgree().get();
        // The file is never written, yet the shelf still returns a book with an empty position and
        // no notes.
        BookItem book = PageRange.getInstance().loadBook(new File(activity.getFilesDir(), "noted.txt"));
        assertTrue(book.getReadingPosition().isEmpty());
        assertEquals(0, book.getNotes().length);

        Note comment = Note.createComment("a thought");
        Note bookmark = Note.createBookmark("");
        book.addNotes(Arrays.asList(comment, bookmark));

        // Notes come back in the order addNotes was given them.
        assertArrayEquals(new Note[]{comment, bookmark}, book.getNotes());
        assertEquals(AnnotationType.COMMENT, book.getNotes()[0].getKind());
        assertEquals(AnnotationType.BOOKMARK, book.getNotes()[1].getKind());
    }

    @Test
    public void aNoteColourOutOfRangeFallsBackToTheFirstAndEachColourHasItsIcon() {
        PageHandle colours = PageHandle.getInstance();
        // An index in range selects that colour.
        colours.setSelectedIndex(2);
        assertEquals(colours.colors[2], colours.getSelectedColor());
        // An index past the palette falls back to index 0.
        colours.setSelectedIndex(7);
        assertEquals(0, colours.getColorIndex());
        // A colour not in the palette is replaced by the first one.
        assertEquals(colours.colors[0], colours.validColor(0x123456));
        assertEquals(app.reader.res.R.drawable.reading__shared__note_icon_purple, colours.getIconFor(colours.colors[3]));
        // A colour not in the palette gets the orange icon.
        assertEquals(app.reader.res.R.drawable.reading__shared__note_icon_orange, colours.getIconFor(0x123456));
    }
}
