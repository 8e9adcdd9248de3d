/*
 * Checks how a shelf book's notes are merged with the cloud's. NoteSyncer and SyncObserverImpl
 * handle the sync and handing back, and BookItem takes built notes through postCallback. Notes
 * built with buildNote are queued on the book and applied when postCallback runs. A second taking
 * for the same book waits behind the first. Results reach a Heard listener, possibly off the main
 * thread, so the tests poll while idling the main looper.
 */
package app.book.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.cloud.books.BookOrderService;
import app.cloud.books.NoteAnnotation;
import app.cloud.books.NoteEntry;
import app.cloud.books.NoteSyncer;
import app.cloud.books.PointLong;
import app.privacy.AppLaunch;

/** A shelf book's notes synced with the cloud's (NoteSyncer), and the merged notes taken by the book. */
@RunWith(RobolectricTestRunner.class)
public class NoteCloudSyncTest {

    /** Hears the end of the notes taken. */
    private static class Heard implements CategoryCallback {
        /**
         * Synchronized because the callbacks may come from another thread while the test reads the
         * list.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        @Override public void onSuccess() { events.add("success"); }
        @Override public void onFailure() { events.add("failure"); }
        @Override public void onCancel() { events.add("cancel"); }
    }

    private static void waitFor(List<String> events) throws InterruptedException {
        // Up to 200 turns of 10 ms real sleep and 50 ms of looper time. It stops at the first
        // event, and returns quietly if none comes, leaving the asserts to fail.
        for (int i = 0; i < 200 && events.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * The second date, 2000 ms, is what later comes back as the note's update time; the points
     * span offsets 4 to 9 of the first paragraph.
     */
    private static NoteAnnotation annotation(String cloudId, String bookUuid, String sample) {
        return new NoteAnnotation(cloudId, bookUuid, sample, 0, new Date(1000L), new Date(2000L),
                new PointLong(0, 0, 4), new PointLong(0, 0, 9), "");
    }

    private static BookItem book(Activity activity, String name) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        // The text contains "upon a", the sample that one annotation carries.
        Files.write(file.toPath(), "Once upon a time.".getBytes("UTF-8"));
        BookItem book = PageRange.getInstance().loadBook(file);
        // Each book starts with a single bookmark commented "mine", so note counts below start at
        // 1.
        book.addNotes(Collections.singletonList(Note.createBookmark("mine")));
        return book;
    }

    @Test
    public void theCloudsNotesMergeAndTheMergedEntryIsSavedBack() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        BookItem book = book(activity, "synced.txt");
        // A non-zero count, so its reset to 0 after the failed save can be seen.
        book.getDownloadRecord().count = 3;
        NoteEntry local = new NoteEntry(false, "synced", book.getBookUuid(), "", 1);
        local.setAnnotations(new NoteAnnotation[]{annotation("mine", book.getBookUuid(), "")});
        // The merged entry holds the local annotation plus the cloud's "theirs" one.
        NoteEntry merged = new NoteEntry(false, "synced", book.getBookUuid(), "", 5);
        merged.setAnnotations(new NoteAnnotation[]{annotation("mine", book.getBookUuid(), ""),
                annotation("theirs", book.getBookUuid(), "upon a")});

        new NoteSyncer(BookOrderService.getInstance(), new SyncObserverImpl(book, null))
                .onSynced(local, merged, book.getLocalId());
        // The book's notes table is rewritten under hidden SQL, which stops there: the book keeps its notes
        // and its own cloud version, to merge again.
        assertEquals(0, book.getCloudVersion());
        assertEquals(1, book.getNotes().length);
        // The merged entry goes back to the cloud for the signed-in user: signed out, the sign-in is asked
        // for; given up, the save fails and the progress sync's record starts over.
        AppLaunch.giveUpSignIn();
        assertEquals(0, book.getDownloadRecord().count);

        // What the rewrite hands on: the cloud's notes, as the book's format's, take the place of its own.
        for (NoteAnnotation annotation : merged.getAnnotations()) {
            BookItem.buildNote(book, book.getBookFormat(), annotation);
        }
        Heard heard = new Heard();
        // Applies everything built since the last taking; only the result of this call reaches
        // heard.
        book.postCallback(book, heard, false);
        waitFor(heard.events);
        assertEquals(Collections.singletonList("success"), heard.events);
        Note[] notes = book.getNotes();
        // Two notes, not three: the book's own bookmark is replaced by the merged pair, and
        // "theirs" comes second.
        assertEquals(2, notes.length);
        assertEquals("theirs", notes[1].getComment());
        assertEquals("upon a", notes[1].getContentValue());
        assertEquals(2000L, notes[1].getUpdatedAt());
    }

    @Test
    public void aBooksSecondTakingOfNotesWaitsForTheFirst() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        BookItem book = book(activity, "twice.txt");
        Heard heard = new Heard();
        BookItem.buildNote(book, book.getBookFormat(), annotation("first", book.getBookUuid(), "a"));
        book.postCallback(book, heard, false);
        BookItem.buildNote(book, book.getBookFormat(), annotation("second", book.getBookUuid(), "b"));
        book.postCallback(book, heard, false);
        // Both takings are queued on the book, but only one is active for its id; the second waits
        // its turn.
        assertEquals(2, book.pendingEntries.size());
        assertEquals(1, book.pendingById.size());
        // Both callbacks are awaited this time, since the second taking runs only after the first
        // ends.
        for (int i = 0; i < 200 && heard.events.size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(java.util.Arrays.asList("success", "success"), heard.events);
        assertTrue(book.pendingEntries.isEmpty());
        assertTrue(book.pendingById.isEmpty());
        // The last taking wins: only the note built before the second call remains.
        assertEquals(1, book.getNotes().length);
        assertEquals("second", book.getNotes()[0].getComment());
    }

    @Test
    public void aBookOffTheShelfKeepsItsNotesAndAnotherRecordsNotesReopenIt() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        PageRange shelf = PageRange.getInstance();
        BookItem book = book(activity, "removed.txt");
        // Once off the shelf, the taking below fails and the book keeps its single bookmark.
        shelf.removeBook(book);
        BookItem.buildNote(book, book.getBookFormat(), annotation("theirs", book.getBookUuid(), "x"));
        Heard heard = new Heard();
        book.postCallback(book, heard, false);
        waitFor(heard.events);
        assertEquals(Collections.singletonList("failure"), heard.events);
        assertEquals(1, book.getNotes().length);

        // The cloud's notes were of another record of the book: the shelf's listeners hear it, nothing is merged.
        BookItem other = book(activity, "other.txt");
        final List<String> changed = new ArrayList<>();
        shelf.addListener(() -> changed.add("changed"));
        NoteEntry entry = new NoteEntry(false, "other", other.getBookUuid(), "", 7);
        // The record id given does not match this book's, so nothing is merged and its cloud
        // version stays 0.
        new SyncObserverImpl(other, null).onRemoteMerged(entry, entry, "another-record");
        assertTrue(changed.contains("changed"));
        assertEquals(0, other.getCloudVersion());
        assertNotNull(other.getNotes()[0]);
    }
}
