/*
 * openNotes pushes the notes page, lets the sign-in chooser show, and then backs out of it,
 * leaving a guest's empty list. The tests then put BookNote entries straight into the page's
 * private "notes" field by reflection and call the adapter's loadData(false) so that the list is
 * rebuilt from them. From there the tests check each row's texts, the empty view, a tap that opens
 * one book's NotesInfoView, and a count change that arrives before any notes are in.
 */
package app.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import app.cloud.books.BookNote;
import app.privacy.AppLaunch;
import app.privacy.MainController;
import app.reader.core.ui.ReaderFeature;
import app.reader.res.R;
import app.reader.ui.widget.LoadState;
import framework.page.FeatureHost;

/** The reading notes: the books that have notes, and one book's notes. */
@RunWith(RobolectricTestRunner.class)
public class ReadingNotesTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * idle() has to run before giveUpSignIn so that the chooser is already showing when the user
     * backs out.
     */
    private static ReadingNotesView openNotes(Activity activity) {
        MainController main = (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
        ReadingNotesView page = new ReadingNotesView(main.getPageHost());
        main.pushPage(page);
        idle();
        // a guest's notes wait for the sign-in that the chooser offers: the user backs out
        AppLaunch.giveUpSignIn();
        return page;
    }

    @Test
    public void theNotesListShowsEachBookAndATapOpensItsNotes() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        ReadingNotesView page = openNotes(activity);
        LoadState list = ((NoteSummaryPanel) page.getContentView()).getNoteSummaryListView();
        LoadState.ListViewAdapter adapter = (LoadState.ListViewAdapter) list.getAdapter();
        // the cloud's answer: a store book and a file of the user's
        BookNote store = BookNote.fromNewFormat(new JSONObject().put("book_id", "b1").put("title", "Store book")
                .put("author", "An Author").put("note_count", 3).put("last_date", 1000L));
        BookNote file = BookNote.fromNewFormat(new JSONObject().put("book_id", "f1").put("title", "My file")
                .put("format", "EPUB").put("store_book", false).put("note_count", 1));
        // Reflection on the field name "notes": renaming that field breaks these tests.
        Field notes = ReadingNotesView.class.getDeclaredField("notes");
        notes.setAccessible(true);
        notes.set(page, new ArrayList<>(Arrays.asList(store, file)));
        // loadData(false) rebuilds the rows from the notes field, so the field must be set before
        // this call.
        adapter.loadData(false);
        assertEquals(2, list.getItemCount());
        assertEquals("Store book", text(list.getItemView(0), R.id.personal__reading_note_item_view__title));
        // A store book's info line is its author, while the file's info line is the file-format
        // string filled in with "EPUB".
        assertEquals("An Author", text(list.getItemView(0), R.id.personal__reading_note_item_view__info));
        assertEquals("3", text(list.getItemView(0), R.id.personal__reading_note_item_view__count));
        assertEquals(activity.getString(R.string.general__shared__file_format, "EPUB"),
                text(list.getItemView(1), R.id.personal__reading_note_item_view__info));

        // a tap opens the book's notes under its title and count
        list.getItemView(0).performClick();
        idle();
        NotesInfoView detail = notesView(activity.getWindow().getDecorView());
        // The header shows the title, and the count text is the header count string formatted with
        // 3, the note_count of the tapped book.
        assertNotNull(find(detail.headerView, "Store book"));
        assertEquals(activity.getString(R.string.personal__reading_notes_header_view__count, 3),
                text(detail, R.id.personal__notes_info_header_view__count));
    }

    @Test
    public void noNotesShowTheEmptyView() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        ReadingNotesView page = openNotes(activity);
        LoadState list = ((NoteSummaryPanel) page.getContentView()).getNoteSummaryListView();
        // The empty text is not shown before any data is loaded, so the later check proves that
        // loading an empty list is what brings it up.
        assertNull(find(list, activity.getString(R.string.personal__reading_notes_view__empty)));
        Field notes = ReadingNotesView.class.getDeclaredField("notes");
        notes.setAccessible(true);
        notes.set(page, new ArrayList<BookNote>());
        ((LoadState.ListViewAdapter) list.getAdapter()).loadData(false);
        assertEquals(LoadState.Status.EMPTY, ((LoadState.ListViewAdapter) list.getAdapter()).getState());
        assertNotNull(find(list, activity.getString(R.string.personal__reading_notes_view__empty)));
    }

    @Test
    public void aBooksNoteCountChangingBeforeTheNotesAreInLeavesTheListAsItIs() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        ReadingNotesView page = openNotes(activity);
        LoadState list = ((NoteSummaryPanel) page.getContentView()).getNoteSummaryListView();
        // With no notes loaded yet, a count change for "b1" adds no row, so the list keeps 0
        // items.
        page.onBookCloudAnnotationCountChanged(BookNote.fromNewFormat(new JSONObject().put("book_id", "b1")
                .put("title", "Store book").put("note_count", 2)));
        assertEquals(0, list.getItemCount());
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string; returns null
     * when none matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Depth-first search for the first NotesInfoView in the tree, or null when there is none.
     */
    private static NotesInfoView notesView(View view) {
        if (view instanceof NotesInfoView) {
            return (NotesInfoView) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            NotesInfoView found = notesView(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * If no view has this id, findViewById gives null and the call throws a NullPointerException
     * instead of returning.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
