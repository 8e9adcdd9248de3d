/*
 * Opens a two-line text book, "The quick fox jumps." and "Over the dog.", and drives text
 * selection through real touch events. longPress turns a column and row of a character grid, sized
 * from the first line, into page coordinates and holds the press for the long-press timeout. The
 * tests then check the selected word, the SelectionBar panel, and what its buttons do to the
 * clipboard, the book's notes, the error report and the dictionary panel. Unlike ReaderPanelsTest,
 * the menu is never opened first.
 */
package app.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import app.book.model.BookItem;
import app.book.model.PageRange;
import app.reader.core.ui.ReaderFeature;
import app.reader.core.ui.reading.BookReaderView;
import app.reader.core.ui.reading.SelectionBar;
import app.reader.core.ui.reading.SendErrorView;
import app.reader.res.AppResources;
import app.reading.translation.TranslationSettingsFragment;
import app.reading.translation.TranslationStorage;
import framework.page.FeatureHost;

/** A long press on a text book's page, opened on the main screen, selects the word there and shows the selection bar. */
@RunWith(RobolectricTestRunner.class)
public class TextSelectionTest {
    private MainActivity activity;
    private BookReaderView reader;
    private View pages;

    @Before
    public void openBook() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = (MainActivity) AppLaunch.launchAndAgree().get();
        File file = new File(activity.getFilesDir(), "fox.txt");
        Files.write(file.toPath(), "The quick fox jumps.\nOver the dog.\n".getBytes(StandardCharsets.UTF_8));
        BookItem book = PageRange.getInstance().loadBook(file);
        FeatureHost.from(activity).queryFeature(ReaderFeature.class).openBook(book);
        reader = activity.getContentController().getReader();
        ReaderTest.waitFor(() -> reader.getCurrentTile() != null && reader.getCurrentTile().isReady());
        pages = reader.getPagesView().getPagesFrameView();
    }

    /**
     * Holds a finger for the long-press time on the page at the column and row of the text's grid
     * (its cells as the boxes of the first line, 20 characters, give them).
     */
    private void longPress(int column, int row) {
        // The first rect of the current tile's range covers the 20 characters of "The quick fox
        // jumps.", so one cell is a twentieth of its width and one row is its height. For example,
        // column 6 gives x = left + 6.5 × width / 20, inside the 'i' of "quick", and row 1 lies
        // one line-height down, in "Over the dog.".
        Rect first = reader.getCurrentTile().getRects(reader.getCurrentTile().getRange())[0];
        float x = first.left + (column + 0.5f) * first.width() / 20f;
        float y = first.top + (row + 0.5f) * first.height();
        long now = SystemClock.uptimeMillis();
        pages.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the paused looper by the long-press timeout plus 10 ms makes the long press
        // fire before the up event, which keeps the down's time as its downTime and reads the
        // advanced clock for its event time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 10));
        long up = SystemClock.uptimeMillis();
        pages.dispatchTouchEvent(MotionEvent.obtain(now, up, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Works like the search in ReaderPanelsTest, except that a match must also be shown, so hidden
     * labels with the same text are passed over.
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

    @Test
    public void aLongPressSelectsTheWordAndCopyPutsItOnTheClipboard() {
        // Column 6 of row 0 lands on the 'i' of "quick".
        longPress(6, 0);
        assertTrue(reader.getShownPanel() instanceof SelectionBar);
        assertFalse(reader.isMenuShowing());
        assertEquals("quick", reader.getSelectionController().getSelectedText());

        // Copy puts the selection on the clipboard, closes the bar and clears the selection.
        findText(reader.getShownPanel().getContentView(), activity.getString(AppResources.StringRes.reading__selection_bar_view__copy)).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("quick", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertNull(reader.getShownPanel());
        assertNull(reader.getSelectionController().getSelectedText());
    }

    @Test
    public void aLongPressOffTheTextSelectsNothingAndReportErrorOpensTheErrorReport() {
        // The second row is the second line; past its end there is no text.
        longPress(30, 1);
        // Column 30 lies beyond the 13 characters of "Over the dog.", so no word is selected and
        // no bar shows.
        assertNull(reader.getShownPanel());
        assertNull(reader.getSelectionController().getSelectedText());

        // A word of the second line; a press on another word moves the bar there.
        longPress(1, 1);
        // Column 1 is the 'v' of "Over" and column 10 the 'o' of "dog"; the trailing full stop is
        // not part of the selected word.
        assertEquals("Over", reader.getSelectionController().getSelectedText());
        longPress(10, 1);
        assertEquals("dog", reader.getSelectionController().getSelectedText());
        // The correct button swaps the bar for the error report panel.
        findText(reader.getShownPanel().getContentView(), activity.getString(AppResources.StringRes.reading__selection_bar_view__correct)).performClick();
        assertTrue(reader.getShownPanel() instanceof SendErrorView);
    }

    @Test
    public void highlightKeepsANoteOfTheWordInTheBook() {
        // Column 15 is the 'u' of "jumps"; the book has no notes before the highlight.
        longPress(15, 0);
        assertEquals(0, reader.getBook().getNotes().length);
        // The highlight button is the label with the colour's icon.
        ((View) findText(reader.getShownPanel().getContentView(), activity.getString(AppResources.StringRes.reading__selection_bar_view__highlight)).getParent()).performClick();
        // Highlight adds one note whose content is the selected word, without its full stop, and
        // closes the bar.
        assertEquals(1, reader.getBook().getNotes().length);
        assertEquals("jumps", reader.getBook().getNotes()[0].getContentValue());
        assertNull(reader.getShownPanel());
    }

    @Test
    public void aBarShownAtHalfHeightOpensItsDictionaryPanel() {
        // Builds a bar directly, without a press, shows it for "quick" and places it at half
        // height over the given rect before toggling.
        SelectionBar bar = new SelectionBar(reader.getContext(), reader.getSelectionController());
        bar.show("quick", false, () -> { });
        bar.showWithHalfHeight(new Rect(10, 10, 60, 30));
        bar.toggleVisibility();
        View panel = bar.getContentView().findViewById(AppResources.IdRes.reading__selection_bar_view__bottom_panel);
        // After one toggle, the bar's bottom panel is visible.
        assertEquals(View.VISIBLE, panel.getVisibility());
        bar.toggleVisibility();
    }

    @Test
    public void theDictionaryShowsTheWordAndOpensTheOfflineDictionariesKept() throws Exception {
        File dicts = new File(TranslationStorage.baseDir);
        // The folder may already exist, so either outcome of mkdirs is accepted; the three-byte
        // "en.dict" file is what the settings list later shows as "en".
        assertTrue(dicts.mkdirs() || dicts.isDirectory());
        Files.write(new File(dicts, "en.dict").toPath(), new byte[]{1, 2, 3});
        longPress(6, 0);
        View bar = reader.getShownPanel().getContentView();
        // The dictionary button shows the selected word inside the bar.
        findText(bar, activity.getString(AppResources.StringRes.reading__selection_bar_view__dict)).performClick();
        assertTrue(findText(bar, "quick") != null);

        // The header opens TranslationSettingsFragment, where row 1 of the list names the kept
        // dictionary by its file name without the extension, and the selection is cleared.
        findText(bar, activity.getString(AppResources.StringRes.reading__translation_settings__header)).performClick();
        assertTrue(reader.getShownPanel() instanceof TranslationSettingsFragment);
        ViewGroup list = (ViewGroup) reader.getShownPanel().getContentView().findViewById(AppResources.IdRes.reading__translation_settings_view__list);
        assertEquals("en", ((TextView) list.getChildAt(1).findViewById(AppResources.IdRes.reading__translation_settings__item_name)).getText().toString());
        assertNull(reader.getSelectionController().getSelectedText());
    }
}
