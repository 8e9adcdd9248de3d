/*
 * Opens a two-line text book on the main screen and drives notes the way a user would. A long
 * press selects a word; the selection bar then opens the idea editor or makes a highlight; a short
 * press on a note shows its bubble or its menu. openBook writes and opens the file, then waits for
 * its page to be ready. press maps a grid cell to screen coordinates using the first text
 * rectangle, and findText searches the view tree for a shown TextView with a given text. Each
 * action idles the main looper so that dialogs and their results are in place before the
 * assertions. The assertions read the book's notes, the latest dialog from ShadowDialog, and the
 * latest toast from ShadowToast.
 */
package app.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.book.model.BookItem;
import app.book.model.CommentNote;
import app.book.model.PageRange;
import app.reader.core.ui.ReaderFeature;
import app.reader.core.ui.reading.BookReaderView;
import app.reader.core.ui.reading.IdeaInputDialog;
import app.reader.core.ui.reading.NoteBubblePopup;
import app.reader.core.ui.reading.SharePopup;
import app.pdf.layout.page.PageItem;
import app.pdf.layout.page.RendererProvider;
import app.pdf.layout.page.TileRenderer;
import app.book.model.NoteColorPalette;
import app.reader.res.AppResources;
import framework.page.FeatureHost;

/** Notes on a text book opened on the main screen: an idea written over the text selected. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    /**
     * The activity, the reader and the pages frame view are set by openBook for every test. pages
     * is the view that receives the test's touch events.
     */
    private MainActivity activity;
    private BookReaderView reader;
    private View pages;

    @Before
    public void openBook() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = (MainActivity) AppLaunch.launchAndAgree().get();
        File file = new File(activity.getFilesDir(), "fox.txt");
        // "The quick fox jumps." is exactly 20 characters. Column 6 of row 0 is the 'i' of "quick"
        // and column 15 is the 'u' of "jumps".
        Files.write(file.toPath(), "The quick fox jumps.\nOver the dog.\n".getBytes(StandardCharsets.UTF_8));
        BookItem book = PageRange.getInstance().loadBook(file);
        FeatureHost.from(activity).queryFeature(ReaderFeature.class).openBook(book);
        reader = activity.getContentController().getReader();
        ReaderTest.waitFor(() -> reader.getCurrentTile() != null && reader.getCurrentTile().isReady());
        pages = reader.getPagesView().getPagesFrameView();
    }

    /** A press of the given length at the column and row of the text's grid (20 characters a line). */
    private void press(int column, int row, long millis) {
        // The first rectangle of the page's range spans the first line, so its width divided by 20
        // is one column. Column 6, for example, is centred at first.left + 6.5 × width/20.
        Rect first = reader.getCurrentTile().getRects(reader.getCurrentTile().getRange())[0];
        float x = first.left + (column + 0.5f) * first.width() / 20f;
        float y = first.top + (row + 0.5f) * first.height();
        long now = SystemClock.uptimeMillis();
        // The down and up events share the down time, and the looper advances by millis between
        // them. A long enough gap lets the long-press timer fire before the up arrives.
        pages.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pages.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void longPress(int column, int row) {
        // Ten ms past the system long-press timeout makes sure the long press fires.
        press(column, row, ViewConfiguration.getLongPressTimeout() + 10);
    }

    /**
     * Depth-first search that returns the first match or null. Only shown views count, so hidden
     * copies of a label are skipped.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Selects the word at the grid's cell and opens the idea editor from the selection bar's Note button. */
    private IdeaInputDialog openIdeaEditor(int column, int row) {
        // After the long press selects the word, the click goes to the parent of the Note label,
        // because the label is a TextView inside the clickable button.
        longPress(column, row);
        ((View) findText(reader.getShownPanel().getContentView(),
                activity.getString(AppResources.StringRes.reading__selection_bar_view__comment)).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the looper is idle, the editor is the latest dialog.
        return (IdeaInputDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idles after the click so the dialog's handlers have run before the caller asserts.
     */
    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anIdeaOverTheSelectedTextIsANoteOfTheBookAndAnEmptyOneIsNot() {
        // Column 6, row 0 is inside "quick", and the editor quotes that word as "Quote: quick".
        IdeaInputDialog editor = openIdeaEditor(6, 0);
        assertTrue(editor.isShowing());
        assertEquals("Quote: quick", ((TextView) editor.findViewById(AppResources.IdRes.reading__idea_input_view__sample)).getText().toString());
        assertEquals(reader.getIdeaHint(), ((EditText) editor.findViewById(AppResources.IdRes.reading__idea_input_view__edittext)).getHint().toString());

        // Sending an empty idea shows a toast, keeps the editor open and adds no note.
        click(editor, AppResources.IdRes.reading__idea_input_view__send);
        assertEquals(activity.getString(AppResources.StringRes.reading__idea_input_view__empty), ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isShowing());
        assertEquals(0, reader.getBook().getNotes().length);

        ((EditText) editor.findViewById(AppResources.IdRes.reading__idea_input_view__edittext)).setText("  a fast one ");
        click(editor, AppResources.IdRes.reading__idea_input_view__send);
        assertFalse(editor.isShowing());
        assertEquals(1, reader.getBook().getNotes().length);
        CommentNote note = (CommentNote) reader.getBook().getNotes()[0];
        assertEquals("quick", note.getContentValue());
        // Surrounding spaces are trimmed from the stored text, and the note's content value is the
        // quoted word.
        assertEquals("a fast one", note.getText());
    }

    @Test
    public void leavingAWrittenIdeaAsksFirstAndThePublicChoiceIsKept() {
        IdeaInputDialog editor = openIdeaEditor(15, 0);
        // Unchanged, the editor goes at once.
        click(editor, AppResources.IdRes.reading__idea_input_view__background);
        assertFalse(editor.isShowing());

        editor = openIdeaEditor(15, 0);
        TextView visibility = (TextView) editor.findViewById(AppResources.IdRes.reading__idea_input_view__visibility_text);
        // A new editor starts private, and a tap on the visibility control switches it to public.
        assertEquals(activity.getString(AppResources.StringRes.reading__idea_input_view__private), visibility.getText().toString());
        click(editor, AppResources.IdRes.reading__idea_input_view__visibility);
        assertEquals(activity.getString(AppResources.StringRes.reading__idea_input_view__public), visibility.getText().toString());

        ((EditText) editor.findViewById(AppResources.IdRes.reading__idea_input_view__edittext)).setText("draft");
        // Once something is written, tapping the background asks for confirmation first, in a new
        // dialog rather than the editor itself.
        click(editor, AppResources.IdRes.reading__idea_input_view__background);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertNotSame(editor, ask);
        // Keep writing: the editor stays.
        findText(ask.getWindow().getDecorView(), activity.getString(AppResources.StringRes.reading__add_note_view__alert_no)).performClick();
        // Choosing "no" keeps the editor open. Confirming with "yes" then closes it and saves no
        // note.
        assertTrue(editor.isShowing());
        click(editor, AppResources.IdRes.reading__idea_input_view__background);
        ask = ShadowDialog.getLatestDialog();
        ((Button) findText(ask.getWindow().getDecorView(), activity.getString(AppResources.StringRes.reading__add_note_view__alert_yes))).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(editor.isShowing());
        assertEquals(0, reader.getBook().getNotes().length);

        // The next editor starts public, the choice made last.
        editor = openIdeaEditor(15, 0);
        assertEquals(activity.getString(AppResources.StringRes.reading__idea_input_view__public),
                ((TextView) editor.findViewById(AppResources.IdRes.reading__idea_input_view__visibility_text)).getText().toString());
    }

    @Test
    public void aTapOnAnIdeaShowsItAndATapOnThatEditsIt() {
        IdeaInputDialog editor = openIdeaEditor(6, 0);
        ((EditText) editor.findViewById(AppResources.IdRes.reading__idea_input_view__edittext)).setText("a fast one");
        click(editor, AppResources.IdRes.reading__idea_input_view__send);
        // A highlight without an idea shows no bubble (its menu).
        highlightAndTap(15, 0).dismiss();
        // Tapping a highlight that has no idea shows a menu, not a NoteBubblePopup. The menu was
        // dismissed, so the latest dialog is not a bubble.
        assertFalse(ShadowDialog.getLatestDialog() instanceof NoteBubblePopup);

        // A 50 ms press on "quick", which has an idea, shows the bubble and not the reader's menu.
        press(6, 0, 50);
        assertFalse(reader.isMenuShowing());
        NoteBubblePopup bubble = (NoteBubblePopup) ShadowDialog.getLatestDialog();
        assertTrue(bubble.isShowing());
        // Tapping the idea's text closes the bubble and opens an editor filled with that text.
        findText(bubble.getWindow().getDecorView(), "a fast one").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(bubble.isShowing());

        editor = (IdeaInputDialog) ShadowDialog.getLatestDialog();
        EditText input = (EditText) editor.findViewById(AppResources.IdRes.reading__idea_input_view__edittext);
        assertEquals("a fast one", input.getText().toString());
        input.setText("a faster one");
        click(editor, AppResources.IdRes.reading__idea_input_view__send);
        // The book now holds two notes: the highlight on "jumps" from earlier and the edited idea
        // on "quick", which noteOn finds by its quoted word.
        assertEquals(2, reader.getBook().getNotes().length);
        assertEquals("a faster one", noteOn("quick").getText());
    }

    @Test
    public void aTapOnAPlainTextBubbleShownAfterAnIdeaOpensNoEditor() {
        IdeaInputDialog editor = openIdeaEditor(6, 0);
        ((EditText) editor.findViewById(AppResources.IdRes.reading__idea_input_view__edittext)).setText("a fast one");
        click(editor, AppResources.IdRes.reading__idea_input_view__send);
        press(6, 0, 50);
        NoteBubblePopup bubble = (NoteBubblePopup) ShadowDialog.getLatestDialog();
        // The bubble is dismissed here and reused below through the selection controller.
        bubble.dismiss();

        // Shows the note popup again with a provider that supplies only a name and a null
        // renderer. The last assertion shows it is the same bubble object.
        reader.getSelectionController().getNotePopup().show(new Rect(10, 10, 20, 20), new RendererProvider() {
            public String getName() {
                return "a footnote";
            }

            public TileRenderer createRenderer() {
                return null;
            }
        });
        // Tapping that plain text closes the bubble without opening an editor, so the latest
        // dialog is still the bubble.
        findText(bubble.getWindow().getDecorView(), "a footnote").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(bubble.isShowing());
        assertSame(bubble, ShadowDialog.getLatestDialog());
    }

    /**
     * Returns the first note whose quoted content equals the text, or null if there is none.
     */
    private CommentNote noteOn(String text) {
        for (app.book.model.Note note : reader.getBook().getNotes()) {
            if (text.equals(note.getContentValue())) {
                return (CommentNote) note;
            }
        }
        return null;
    }

    /** Highlights the word at the grid's cell, then taps it: the highlight's menu shows. */
    private Dialog highlightAndTap(int column, int row) {
        // A long press and Highlight create the note, and a 50 ms press on the same cell then
        // shows its menu.
        longPress(column, row);
        ((View) findText(reader.getShownPanel().getContentView(),
                activity.getString(AppResources.StringRes.reading__selection_bar_view__highlight)).getParent()).performClick();
        press(column, row, 50);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        return menu;
    }

    @Test
    public void aTapOnAHighlightShowsItsMenuWhoseToolsDeleteRecolourAndWriteOnIt() {
        Dialog menu = highlightAndTap(15, 0);
        // Delete removes the highlight and closes the menu.
        findText(menu.getWindow().getDecorView(), activity.getString(AppResources.StringRes.reading__selection_bar_view__delete)).performClick();
        assertFalse(menu.isShowing());
        assertEquals(0, reader.getBook().getNotes().length);

        menu = highlightAndTap(15, 0);
        // The second colour: the note takes it, and so do the notes that come after.
        ViewGroup colors = (ViewGroup) findText(menu.getWindow().getDecorView(),
                activity.getString(AppResources.StringRes.reading__selection_bar_view__delete)).getParent();
        // The Delete label's parent holds the menu's tools, and its last child is the colour row.
        // Child 1 of that row is the second colour.
        colors = (ViewGroup) colors.getChildAt(colors.getChildCount() - 1);
        colors.getChildAt(1).performClick();
        assertFalse(menu.isShowing());
        assertEquals(1, reader.getBook().getNotes().length);
        // The existing note is recoloured to index 1 (still one note), and the palette's current
        // index becomes 1, which later notes take.
        assertEquals(1, NoteColorPalette.getInstance().indexOfColor(((CommentNote) reader.getBook().getNotes()[0]).getColor()));
        assertEquals(1, NoteColorPalette.getInstance().getColorIndex());

        press(15, 0, 50);
        menu = ShadowDialog.getLatestDialog();
        // Edit on the highlight's menu opens the idea editor for that same note, so after sending
        // there is still one note, now with the text "leaps".
        findText(menu.getWindow().getDecorView(), activity.getString(AppResources.StringRes.reading__toolbar_view__edit)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        IdeaInputDialog editor = (IdeaInputDialog) ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(AppResources.IdRes.reading__idea_input_view__edittext)).setText("leaps");
        click(editor, AppResources.IdRes.reading__idea_input_view__send);
        assertEquals(1, reader.getBook().getNotes().length);
        assertEquals("leaps", ((CommentNote) reader.getBook().getNotes()[0]).getText());
        // Now an idea: a tap shows it in the bubble.
        press(15, 0, 50);
        assertTrue(ShadowDialog.getLatestDialog() instanceof NoteBubblePopup);
    }

    /** A bubble without room below its text sits above it, its arrow (the one shown) ending at the text. */
    @Test
    public void aBubbleWithNoRoomBelowItsTextEndsRightAboveIt() {
        // Built directly, with the text rectangle 20 to 40 px above the bottom of the screen so
        // there is no room below it.
        NoteBubblePopup bubble = new NoteBubblePopup(activity, reader);
        android.util.DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        Rect rect = new Rect(10, screen.heightPixels - 40, 60, screen.heightPixels - 20);
        bubble.showAroundRect(rect);
        // The measured box is the first child of the first child of the popup's content view.
        View box = ((ViewGroup) ((ViewGroup) bubble.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // Measured at most the screen's width and with unbounded height; topMargin plus the
        // measured height must equal rect.top, so the box ends exactly at the text.
        box.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(rect.top, ((ViewGroup.MarginLayoutParams) box.getLayoutParams()).topMargin + box.getMeasuredHeight());
    }

    /** A picture's share popup (no page of a text book has one: shown here over the book's reader). */
    @Test
    public void theSharePopupHandsTheBookAndItsItemToTheListenerAndCloses() {
        // A proxy whose handler returns null for every call; the popup only has to pass it on.
        PageItem item = (PageItem) java.lang.reflect.Proxy.newProxyInstance(PageItem.class.getClassLoader(),
                new Class<?>[]{PageItem.class}, (proxy, method, args) -> null);
        Object[] shared = new Object[2];
        // The listener stores the book and the page it receives so the test can compare them
        // afterwards.
        SharePopup popup = new SharePopup(reader.getContext(), reader.getBook(), item, (book, page) -> {
            shared[0] = book;
            shared[1] = page;
        });
        popup.showAt(new Rect(10, 10, 60, 30));
        Dialog window = ShadowDialog.getLatestDialog();
        assertTrue(window.isShowing());
        findText(window.getWindow().getDecorView(), activity.getString(AppResources.StringRes.reading__textinteract_view___share)).performClick();
        assertFalse(window.isShowing());
        // Compared by identity: the listener must receive the very book and item that were given
        // to the popup.
        assertTrue(shared[0] == reader.getBook() && shared[1] == item);
    }
}
