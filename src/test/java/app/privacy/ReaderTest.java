/*
 * Robolectric tests of opening books and working the reader: page layout, tap zones, the menu,
 * auto paging, curl page turns, the order in which back closes things, the toasts shown when a
 * book cannot be opened, and the reader class chosen for each format. Most tests launch the main
 * activity, write a text file with textFile, load it through PageRange and open it with
 * ReaderFeature. The waitFor and tap helpers, which other test classes also call, drive the main
 * looper while layout runs on other threads. FormatBook is a book of a chosen format that opens no
 * document, used where only BookOpener's choice of reader matters.
 */
package app.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.book.model.BookContainerType;
import app.book.model.BookContext;
import app.book.model.BookItem;
import app.book.model.BookSerialType;
import app.book.model.BookType;
import app.book.model.PageLoader;
import app.book.model.PageRange;
import app.bookshelf.explorer.BookshelfPage;
import app.bookshelf.explorer.DownloadStore;
import app.pdf.layout.page.DocumentModel;
import app.pdf.layout.page.PageStateListener;
import app.reader.core.ui.ReaderFeature;
import app.reader.core.ui.reading.BookReaderView;
import app.reader.core.ui.reading.EpubRenderer;
import app.reader.core.ui.reading.FixedPageController;
import app.reader.core.ui.reading.PageContainerView;
import app.reader.core.ui.reading.ReadingPrefsView;
import app.reader.core.ui.reading.ReadingProgressController;
import app.reader.core.ui.reading.SbkRenderer;
import app.reader.core.ui.reading.SelectionBar;
import app.reader.res.AppResources;
import framework.page.FeatureHost;
import framework.page.PageHost;

/** A book opened from the main screen: the reader that its format gets, its pages and its menu. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /** The device's shared storage is there, as on a phone (Robolectric starts without it). */
    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Runs the main looper until the condition holds (the engine lays pages out on its own threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each sleep, so the method returns at once if it already
        // holds; otherwise it gives up after 500 rounds of 10 ms plus idling and fails on the
        // final assert.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static void tap(View view, float x, float y) {
        // Both events carry the same down time, and the up event's time is 50 ms later, so the
        // view receives them as one gesture.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File textFile(Activity activity, String name, String text) throws Exception {
        // Writes the text as UTF-8 into the activity's private files directory, replacing any
        // earlier file of that name.
        File file = new File(activity.getFilesDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** A book of the format whose file is the given one, with no document: the reader that the format gets. */
    private static class FormatBook extends BookItem {
        /**
         * The format that getBookFormat reports; the tests vary only this to see which reader
         * BookOpener returns.
         */
        private final BookType format;

        FormatBook(BookType format, File file) {
            super(PageRange.getInstance(), 0, BookContainerType.NONE, BookSerialType.NORMAL, BookContext.NORMAL, true, false);
            this.format = format;
            // The file is given as a URI string built from its path by File.toURI.
            setFileUri(file.toURI().toString());
        }

        @Override
        public DocumentModel openDocument(PageLoader loader, PageStateListener listener) {
            // No document is opened, so these books serve only for checks of the reader's class,
            // zoom steps and menu.
            return null;
        }

        @Override
        public BookType getBookFormat() {
            return format;
        }

        @Override
        public app.pdf.layout.page.BookContext createCacheInfo() {
            return null;
        }
    }

    @Test
    public void aTextBookOpenedFromTheMainScreenShowsItsFirstPageTurnsOnARightTapShowsItsMenuOnACentreTapPagesOnByTheClockAndIsTheReaderActivitysBook() throws Exception {
        MainActivity activity = (MainActivity) AppLaunch.launchAndAgree().get();
        StringBuilder text = new StringBuilder();
        // Ten lines, each 999 copies of one letter from 'a' to 'j'; the test expects one line per
        // page, so each page begins with its own letter.
        for (int i = 0; i < 10; i++) {
            text.append(String.valueOf((char) ('a' + i)).repeat(999)).append('\n');
        }
        BookItem book = PageRange.getInstance().loadBook(textFile(activity, "ten.txt", text.toString()));

        FeatureHost.from(activity).queryFeature(ReaderFeature.class).openBook(book);
        final BookReaderView reader = activity.getContentController().getReader();
        // A plain text book gets a ReadingProgressController, whose view becomes the first child
        // of the activity's content frame.
        assertTrue(reader instanceof ReadingProgressController);
        assertSame(reader.getContentView(), ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        waitFor(() -> reader.getCurrentTile() != null && reader.getCurrentTile().isReady() && reader.getPageCount() == 10);
        assertEquals(0, reader.getCurrentPageIndex());
        assertTrue(reader.getCurrentTile().getText().toString().startsWith("aaa"));
        // Ten pages: the first is 10% of the book.
        assertEquals(10f, reader.getProgress(), 0.01f);

        View pages = reader.getPagesView().getPagesFrameView();
        // A tap at 90% of the width falls in the right-hand zone and turns forward, from index 0
        // to 1, and the new tile starts with b's.
        tap(pages, pages.getWidth() * 0.9f, pages.getHeight() / 2f);
        waitFor(() -> reader.getCurrentTile().isReady());
        assertEquals(1, reader.getCurrentPageIndex());
        assertTrue(reader.getCurrentTile().getText().toString().startsWith("bbb"));

        assertFalse(reader.isMenuShowing());
        tap(pages, pages.getWidth() / 2f, pages.getHeight() / 2f);
        assertTrue(reader.isMenuShowing());
        TextView page = (TextView) reader.getContentView().findViewById(AppResources.IdRes.reading__gift_panel__page);
        assertTrue(page.isShown());
        // The menu counts pages from one, so index 1 reads "Page 2 of 10".
        assertEquals("Page 2 of 10", page.getText().toString());
        // A tap outside the menu's bars closes it.
        reader.getMenu().getContentView().performClick();
        assertFalse(reader.isMenuShowing());

        // Auto paging turns a page each period, by the clock.
        reader.startAutoPaging();
        // After 29 seconds of main-looper time there is no turn yet, and one more second brings
        // one, so the period is more than 29 and at most 30 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(29));
        assertEquals(1, reader.getCurrentPageIndex());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        waitFor(() -> reader.getCurrentTile().isReady());
        assertEquals(2, reader.getCurrentPageIndex());
        // After the pause, 60 more seconds pass with no turn, so no tick is left pending.
        reader.pauseAutoPaging();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(60));
        assertEquals(2, reader.getCurrentPageIndex());
        // The reader is released before a ReaderActivity is built; the new activity's reader must
        // hold the same book object and open it at page 0.
        reader.releaseResources();

        // The reader's activity shows the book being read.
        ReaderActivity readerActivity = org.robolectric.Robolectric.buildActivity(ReaderActivity.class).setup().get();
        final BookReaderView again = readerActivity.getContentController().getReader();
        assertSame(book, again.getBook());
        waitFor(() -> again.getCurrentTile() != null && again.getCurrentTile().isReady());
        assertEquals(0, again.getCurrentPageIndex());
        again.releaseResources();
    }

    @Test
    public void inCurlModeARightTapTurnsThePageByTheCurl() throws Exception {
        MainActivity activity = (MainActivity) AppLaunch.launchAndAgree().get();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            text.append(String.valueOf((char) ('a' + i)).repeat(999)).append('\n');
        }
        FeatureHost.from(activity).queryFeature(ReaderFeature.class).openBook(
                PageRange.getInstance().loadBook(textFile(activity, "three.txt", text.toString())));
        final BookReaderView reader = activity.getContentController().getReader();
        waitFor(() -> reader.getCurrentTile() != null && reader.getCurrentTile().isReady() && reader.getPageCount() == 3);
        // Curl mode is switched on only after the three pages are laid out, and the curl view
        // becomes visible once the looper has run.
        reader.setTouchHandler(app.reader.core.ui.reading.AnimationType.THREE_DIMEN);
        shadowOf(Looper.getMainLooper()).idle();
        fi.norvotra.curl.CurlPageView curl = reader.getPagesView().getCurlView();
        assertEquals(View.VISIBLE, curl.getVisibility());

        View pages = reader.getPagesView().getPagesFrameView();
        // In curl mode the right tap only starts the animation; the page index stays 0 until the
        // curl ends.
        tap(pages, pages.getWidth() * 0.9f, pages.getHeight() / 2f);
        // The curl turns the page over the pages, which hide under it from its first frame.
        assertTrue(curl.isAnimating());
        assertEquals(0, reader.getCurrentPageIndex());
        // The first frame and its afterDrawFrame step are run directly, and only after them must
        // the flow view be inactive.
        curl.onDrawFrame();
        curl.afterDrawFrame();
        assertFalse(reader.getPagesView().getFlowPagesView().isFlowActive());
        // The renderer's frames (its GL thread's on a device) draw the turn to its end.
        for (int i = 0; i < 300 && curl.isAnimating(); i++) {
            Thread.sleep(10);
            curl.onDrawFrame();
        }
        waitFor(() -> reader.getCurrentTile().isReady());
        assertEquals(1, reader.getCurrentPageIndex());
        assertTrue(reader.getCurrentTile().getText().toString().startsWith("bbb"));
        assertTrue(reader.getPagesView().getFlowPagesView().isFlowActive());

        // Out of curl mode a tap turns the page at once.
        reader.setTouchHandler(app.reader.core.ui.reading.AnimationType.NONE);
        // Switching to NONE makes the curl view INVISIBLE, and the next right tap reaches index 2
        // without starting an animation.
        assertEquals(View.INVISIBLE, curl.getVisibility());
        tap(pages, pages.getWidth() * 0.9f, pages.getHeight() / 2f);
        assertFalse(curl.isAnimating());
        waitFor(() -> reader.getCurrentTile().isReady());
        assertEquals(2, reader.getCurrentPageIndex());
        reader.releaseResources();
    }

    @Test
    public void backClosesAPanelThenTheMenuThenLeavesTheBookForTheShelfAndQuitsForAQuitOnBackBook() throws Exception {
        MainActivity activity = (MainActivity) AppLaunch.launchAndAgree().get();
        // A one-line book is loaded so that the shelf lists it; idling runs what the load posted
        // to the main looper before the shelf is read.
        BookItem book = PageRange.getInstance().loadBook(textFile(activity, "shelved.txt", "A line."));
        shadowOf(Looper.getMainLooper()).idle();
        MainController main = (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
        BookshelfPage shelf = (BookshelfPage) main.getHome().getCurrentPage();
        // The first DownloadStore on the shelf page holds the books; a click on its first item's
        // first child opens this book, as the next assert checks.
        DownloadStore list = MainScreenTest.all(shelf.getContentView(), DownloadStore.class).get(0);
        ((android.view.ViewGroup) list.getChildAt(0)).getChildAt(0).performClick();
        final BookReaderView reader = activity.getContentController().getReader();
        assertSame(book, reader.getBook());
        waitFor(() -> reader.getCurrentTile() != null && reader.getCurrentTile().isReady());
        View pages = reader.getPagesView().getPagesFrameView();
        // The first rectangle of the page's text range gives the point that is long-pressed to
        // select text and bring up the SelectionBar.
        Rect line = reader.getCurrentTile().getRects(reader.getCurrentTile().getRange())[0];
        long now = SystemClock.uptimeMillis();
        pages.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, line.centerX(), line.centerY(), 0));
        // Idling 10 ms beyond ViewConfiguration's long-press timeout, with the finger still down,
        // lets the long press fire before the up event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 10));
        pages.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, line.centerX(), line.centerY(), 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reader.getShownPanel() instanceof SelectionBar);
        // Back closes the innermost thing first: this press hides the selection panel and clears
        // the selection, but the reader stays open.
        activity.onBackPressed();
        assertNull(reader.getShownPanel());
        assertNull(reader.getSelectionController().getSelectedText());
        assertSame(reader, activity.getContentController().getReader());

        tap(pages, pages.getWidth() / 2f, pages.getHeight() / 2f);
        // The menu's prefs button opens ReadingPrefsView, and back then closes that panel without
        // releasing the reader.
        reader.getMenu().getContentView().findViewById(AppResources.IdRes.reading__panel_buttons__prefs).performClick();
        assertTrue(reader.getShownPanel() instanceof ReadingPrefsView);
        activity.onBackPressed();
        assertNull(reader.getShownPanel());
        assertSame(reader, activity.getContentController().getReader());
        assertFalse(reader.isReleased());

        tap(pages, pages.getWidth() / 2f, pages.getHeight() / 2f);
        assertTrue(reader.isMenuShowing());
        // With only the menu showing, back hides it and the pages stay visible. The next back
        // releases the reader, clears it from the content controller and returns to the shelf,
        // where the book is listed and the activity keeps running.
        activity.onBackPressed();
        assertFalse(reader.isMenuShowing());
        assertTrue(pages.isShown());
        activity.onBackPressed();
        waitFor(reader::isReleased);
        assertNull(activity.getContentController().getReader());
        assertTrue(shelf.isActive() && list.isShown());
        assertTrue(list.getItems().contains(book));
        assertFalse(activity.isFinishing());

        ((android.view.ViewGroup) list.getChildAt(0)).getChildAt(0).performClick();
        // With quit-on-back set for the reopened book, one back finishes the activity instead of
        // going to the shelf, so the reader is released by hand afterwards.
        activity.getContentController().setQuitOnBack(true);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        activity.getContentController().getReader().releaseResources();
    }

    @Test
    public void aBookThatCannotBeOpenedSaysWhyAndGetsNoReader() throws Exception {
        MainActivity activity = (MainActivity) AppLaunch.launchAndAgree().get();
        ReaderFeature main = FeatureHost.from(activity).queryFeature(ReaderFeature.class);
        File gone = textFile(activity, "gone.txt", "text");
        BookItem missing = PageRange.getInstance().loadBook(gone);
        // The file is deleted after loading, so the book exists but its file does not, and opening
        // it shows the invalid-book toast.
        assertTrue(gone.delete());
        main.openBook(missing);
        assertNull(activity.getContentController().getReader());
        assertEquals(activity.getString(AppResources.StringRes.general__shared__invaild_book), ShadowToast.getTextOfLatestToast());

        // An empty file loads as a book, but opening it shows the empty-books toast, and again no
        // reader is set.
        BookItem empty = PageRange.getInstance().loadBook(textFile(activity, "empty.txt", ""));
        main.openBook(empty);
        assertNull(activity.getContentController().getReader());
        assertEquals(activity.getString(AppResources.StringRes.empty_books), ShadowToast.getTextOfLatestToast());

        // Even a readable file is refused while shared storage is unmounted, and the toast names
        // the unmounted card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        BookItem book = PageRange.getInstance().loadBook(textFile(activity, "fine.txt", "text"));
        main.openBook(book);
        assertNull(activity.getContentController().getReader());
        assertEquals(activity.getString(AppResources.StringRes.general__shared__sd_card_unmounted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachFormatGetsItsReader() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        File file = textFile(activity, "any.book", "content");
        // BookOpener is used directly here, over a PageHost for the activity, and open's third
        // argument receives any error message.
        BookOpener opener = BookOpener.create(new PageHost(activity));
        // Any error reported for a supported format fails the test by throwing.
        BookOpener.ErrorListener none = message -> { throw new AssertionError(message); };
        assertTrue(opener.open(new FormatBook(BookType.EPUB, file), null, none) instanceof EpubRenderer);
        assertTrue(opener.open(new FormatBook(BookType.PDF, file), null, none) instanceof FixedPageController);
        assertTrue(opener.open(new FormatBook(BookType.SBK, file), null, none) instanceof SbkRenderer);
        final String[] said = {null};
        // ABK gets no reader: open returns null and passes the unknown-format message to the
        // listener, which stores it in the array so the lambda can write it.
        assertNull(opener.open(new FormatBook(BookType.ABK, file), null, message -> said[0] = message));
        assertEquals(activity.getString(AppResources.StringRes.general__shared__unkown_book_format), said[0]);
    }

    @Test
    public void aPdfReaderZoomsByItsStepsUpToTheLastAndShowsItsMenuOnACentreTap() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        BookReaderView reader = BookOpener.create(new PageHost(activity)).open(
                new FormatBook(BookType.PDF, textFile(activity, "pages.pdf", "%PDF")), null, null);
        // The reader's view is made the activity's content so that it is laid out before zooming.
        activity.setContentView(reader.getContentView());
        shadowOf(Looper.getMainLooper()).idle();

        int steps = 0;
        // zoomIn returns true while a larger step is left; counting the calls gives six steps up
        // to getMaxZoom, after which it returns false.
        while (reader.getPageListener().zoomIn()) {
            steps++;
        }
        assertEquals(6, steps);
        assertEquals(reader.getMaxZoom(), reader.getViewSettings().getPage());
        assertFalse(reader.getPageListener().zoomIn());
        // One zoomOut goes back from the maximum to a page setting of 300.
        assertTrue(reader.getPageListener().zoomOut());
        assertEquals(300, reader.getViewSettings().getPage());

        View pages = reader.getPagesView().getPagesFrameView();
        tap(pages, pages.getWidth() / 2f, pages.getHeight() / 2f);
        // A PDF reader's menu is a PageContainerView, and its bottom bar shows the PDF mode
        // button.
        assertTrue(reader.getMenu() instanceof PageContainerView);
        assertTrue(reader.getContentView().findViewById(AppResources.IdRes.reading__reading_menu_bottom_view_pdf__mode).isShown());
    }
}
