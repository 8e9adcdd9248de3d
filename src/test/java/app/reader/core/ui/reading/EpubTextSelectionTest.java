/*
 * Opens a book that reports the EPUB format, so the reader feature builds an EpubRenderer, then
 * gives that renderer a plain text document so its page has text to touch. Before each test the
 * page is laid out, and fields hold the activity, the reader and its pages frame; long presses
 * land on a grid computed from the first text rectangle. The tests hold a finger on a word, then
 * click toolbar entries found by their label. Copy puts the word on the clipboard, the note styles
 * add a CommentNote in that annotation style, a colour recolours it and delete removes it. Copy, a
 * colour and delete each close the selection view.
 */
package app.reader.core.ui.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import app.book.model.BookContainerType;
import app.book.model.BookContext;
import app.book.model.BookItem;
import app.book.model.BookSerialType;
import app.book.model.BookType;
import app.book.model.CommentNote;
import app.book.model.NoteColorPalette;
import app.book.model.PageLoader;
import app.book.model.PageRange;
import app.pdf.layout.page.DocumentModel;
import app.pdf.layout.page.PageStateListener;
import app.privacy.AppLaunch;
import app.privacy.MainActivity;
import app.reader.core.ui.ReaderFeature;
import framework.page.PageHost;
import app.reader.res.AppResources;
import framework.page.FeatureHost;

/** A long press on the text of an EPUB book opened from the main screen shows the selection view (TextSelectionView) with its toolbar (TtsPanel). */
@RunWith(RobolectricTestRunner.class)
public class EpubTextSelectionTest {
    /**
     * Set in openBook before every test and shared by the helpers below.
     */
    private Activity activity;
    private BookReaderView reader;
    private View pages;

    /** An EPUB book whose document the test hands over: the stand-in engine's EPUB documents have no text. */
    private static class EpubBook extends BookItem {
        EpubBook(File file) {
            super(PageRange.getInstance(), 0, BookContainerType.NONE, BookSerialType.NORMAL, BookContext.NORMAL, true, false);
            setFileUri(file.toURI().toString());
        }

        @Override
        public DocumentModel openDocument(PageLoader loader, PageStateListener listener) {
            return null;
        }

        @Override
        public BookType getBookFormat() {
            return BookType.EPUB;
        }

        @Override
        public app.pdf.layout.page.BookContext createCacheInfo() {
            return null;
        }
    }

    /**
     * The EPUB book opened from the main screen; as an EPUB document has no text here, the reader is handed
     * a text book's document, laid out by a text reader, and shows its first page.
     */
    @Before
    public void openBook() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = AppLaunch.launchAndAgree().get();
        File file = new File(activity.getFilesDir(), "fox.txt");
        Files.write(file.toPath(), "The quick fox jumps.\nOver the dog.\n".getBytes(StandardCharsets.UTF_8));
        FeatureHost.from(activity).queryFeature(ReaderFeature.class).openBook(new EpubBook(file));
        reader = ((MainActivity) activity).getContentController().getReader();
        assertTrue(reader instanceof EpubRenderer);

        // A ReadingProgressController lays out the same file as text; once its first tile is
        // ready, its document and page go to the EPUB reader, which is then waited on the same
        // way.
        ReadingProgressController text = new ReadingProgressController(new PageHost(activity), PageRange.getInstance().loadBook(file), null);
        text.open();
        for (int i = 0; i < 500 && (text.getCurrentTile() == null || !text.getCurrentTile().isReady()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        reader.document = text.document;
        reader.showPage(text.getCurrentPage());
        // Up to 500 rounds of a 10 ms sleep and a main-looper idle; the loop does not fail on a
        // timeout, and later steps do instead.
        for (int i = 0; i < 500 && (reader.getCurrentTile() == null || !reader.getCurrentTile().isReady()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        pages = reader.getPagesView().getPagesFrameView();
    }

    /** Holds a finger on the page at the column and row of the text's grid (20 characters a line). */
    private void longPress(int column, int row) {
        // The first rectangle of the page's range is taken as one text line. x splits its width
        // into 20 equal columns and y steps down one full height per row, both aiming at a cell's
        // centre; for column 6, row 0, x is left plus 6.5 twentieths of the width.
        Rect first = reader.getCurrentTile().getRects(reader.getCurrentTile().getRange())[0];
        float x = first.left + (column + 0.5f) * first.width() / 20f;
        float y = first.top + (row + 0.5f) * first.height();
        long now = SystemClock.uptimeMillis();
        pages.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The looper is advanced 10 ms past the long-press timeout while the finger is still down,
        // so the long press fires before the up event is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 10));
        pages.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A depth-first search for the first shown TextView whose text equals the label exactly;
     * hidden matches are skipped, and null comes back if none is found.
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

    /**
     * If there is no selection view, null is passed in, and the search returns null because null
     * is neither a TextView nor a ViewGroup.
     */
    private View tool(int label) {
        return findText(reader.getSelectionController().getSelectionView(), activity.getString(label));
    }

    @Test
    public void aLongPressOnAnEpubsTextShowsTheSelectionViewAndCopyPutsTheWordOnTheClipboard() {
        // Column 6 of row 0 is the 'i' of 'quick' in the 20-character first line, and the press
        // selects the whole word.
        longPress(6, 0);
        TextSelectionView view = reader.getSelectionController().getSelectionView();
        assertNotNull(view);
        assertSame(pages, view.getParent());
        assertEquals("quick", reader.getSelectionController().getSelectedText());
        // The toolbar's title is the text selected.
        assertNotNull(findText(view, "quick"));
        assertNull(reader.getShownPanel());

        tool(AppResources.StringRes.reading__selection_bar_view__copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("quick", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Copy also ends the selection: the controller drops its view, and the view leaves the
        // pages frame.
        assertNull(reader.getSelectionController().getSelectionView());
        assertNull(view.getParent());
    }

    @Test
    public void aNoteStyleHighlightsTheTextInThatStyleThenTheColoursRecolourItAndDeleteTakesItOff() {
        // Column 15 of row 0 is the 'u' of 'jumps', so the note made from this selection holds
        // that word.
        longPress(15, 0);
        tool(AppResources.StringRes.reading__reading_prefs_view__annotation_style_note).performClick();
        assertEquals(AnnotationStyle.PAPERTAPE, reader.getAnimator().getAnnotationStyle());
        assertEquals(1, reader.getBook().getNotes().length);
        CommentNote note = (CommentNote) reader.getBook().getNotes()[0];
        assertEquals("jumps", note.getContentValue());

        // The colours lie closed over each other: a tap opens them, then one recolours the highlight.
        ViewGroup tools = (ViewGroup) tool(AppResources.StringRes.reading__selection_bar_view__copy).getParent();
        ViewGroup colours = (ViewGroup) tools.getChildAt(0);
        View third = colours.getChildAt(2);
        // While closed, the swatches are not clickable; a click on the group opens them.
        assertFalse(third.isClickable());
        colours.performClick();
        assertTrue(third.isClickable());
        third.performClick();
        // Picking the third swatch sets the palette index to 2 and recolours the existing note, so
        // the count stays at one.
        assertEquals(2, NoteColorPalette.getInstance().getColorIndex());
        assertEquals(1, reader.getBook().getNotes().length);
        assertEquals(NoteColorPalette.getInstance().getSelectedColor(), ((CommentNote) reader.getBook().getNotes()[0]).getColor());
        assertNull(reader.getSelectionController().getSelectionView());

        // The other style, then Delete: the highlight comes off again.
        longPress(1, 1);
        tool(AppResources.StringRes.reading__reading_prefs_view__annotation_style_bubble).performClick();
        assertEquals(AnnotationStyle.BUBBLE, reader.getAnimator().getAnnotationStyle());
        assertEquals(2, reader.getBook().getNotes().length);
        tool(AppResources.StringRes.reading__selection_bar_view__delete).performClick();
        assertEquals(1, reader.getBook().getNotes().length);
        assertNull(reader.getSelectionController().getSelectionView());
    }
}
