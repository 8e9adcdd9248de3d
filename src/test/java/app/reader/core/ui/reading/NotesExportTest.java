/*
 * Checks what NotesExporter hands the note service once the account query succeeds. A two-line
 * text book is opened and the test waits for its first tile. With no notes, the export is expected
 * to delete by the book's uuid and build no content. Two comments are then placed at the starts of
 * page 0 and page 1 and added in reverse order. The export must list them by position, with no
 * delete. The Evernote subclass records both calls and still passes each one on to the real
 * service.
 */
package app.reader.core.ui.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import app.book.model.BookItem;
import app.book.model.Note;
import app.book.model.PageRange;
import app.core.reader.domain.account.oauth.EvernoteService;
import app.pdf.layout.page.OutlineNode;
import app.privacy.AppLaunch;
import app.privacy.MainActivity;
import app.reader.core.ui.ReaderFeature;
import framework.page.FeatureHost;

/** A book's notes exported to Evernote (NotesExporter): its comments in reading order, or a delete when it has none. */
@RunWith(RobolectricTestRunner.class)
public class NotesExportTest {
    /** Evernote as the export sees it: what it was handed. */
    private static class Evernote extends EvernoteService {
        /**
         * Stays null unless makeContent is called, so null means no content was built.
         */
        List<Note> exported = null;
        /**
         * Stays null unless delete is called, so null means no delete was asked for.
         */
        String deleted = null;

        Evernote(android.content.Context context) {
            super(context);
        }

        @Override
        public String makeContent(BookItem book, HashMap<Note, OutlineNode> markMap, List<Note> markList) {
            // Copies the list, so later changes by the exporter cannot alter what the test checks.
            exported = new ArrayList<>(markList);
            // Still builds the real content, so the export keeps running as it normally would.
            return super.makeContent(book, markMap, markList);
        }

        @Override
        public void delete(String id, DeleteCallback callback) {
            deleted = id;
            // The real delete still runs with the caller's callback, so the exporter's flow
            // finishes.
            super.delete(id, callback);
        }
    }

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void theCommentsGoInReadingOrderAndABookWithoutAnyDeletesItsNote() throws Exception {
        MainActivity activity = (MainActivity) AppLaunch.launchAndAgree().get();
        File file = new File(activity.getFilesDir(), "notes.txt");
        // Two lines of 999 characters each make a text long enough to need a second page, which
        // the later nextPage depends on.
        Files.write(file.toPath(), ("a".repeat(999) + "\n" + "b".repeat(999) + "\n").getBytes());
        BookItem book = PageRange.getInstance().loadBook(file);
        FeatureHost.from(activity).queryFeature(ReaderFeature.class).openBook(book);
        final BookReaderView reader = activity.getContentController().getReader();
        waitFor(() -> reader.getCurrentTile() != null && reader.getCurrentTile().isReady());

        Evernote none = new Evernote(activity);
        // onQueryAccountOk is called directly, in place of a real account check. This first export
        // runs while the book has no notes.
        new NotesExporter(reader, book, reader.getDocument(), none).onQueryAccountOk();
        // With no notes, the export asks for a delete keyed by the book's uuid.
        assertEquals(book.getBookUuid(), none.deleted);
        assertNull(none.exported);

        Note first = Note.createComment(null);
        // Each comment is anchored at the start of the page being shown, so the first sits earlier
        // in the text than the second.
        first.setStartPoint(reader.getCurrentPage().getStart());
        reader.nextPage();
        // Waits for the page turn to finish, so the next start point comes from page 1.
        waitFor(() -> reader.getCurrentPageIndex() == 1);
        Note second = Note.createComment(null);
        second.setStartPoint(reader.getCurrentPage().getStart());
        // The comments are added second first. Getting first before second back shows the export
        // orders by position in the text, not by insertion.
        book.addNotes(Arrays.asList(second, first));

        Evernote two = new Evernote(activity);
        new NotesExporter(reader, book, reader.getDocument(), two).onQueryAccountOk();
        // Once the book has notes, no delete is asked for.
        assertNull(two.deleted);
        assertEquals(2, two.exported.size());
        assertSame(first, two.exported.get(0));
        assertSame(second, two.exported.get(1));
        reader.releaseResources();
    }
}
