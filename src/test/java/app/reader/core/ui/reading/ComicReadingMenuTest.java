/*
 * Opens a comic through the reader feature, taps the centre of its pages to bring up the comics'
 * reading menu, and checks which controls that menu shows. The book is a BookItem that reports the
 * SBK format but opens no document and gives no cache info, over a two-byte file; between the
 * tests only its serial type and book context change. A normal comic from the device shows the
 * episode buttons and the default panel, hides comments, tips and download, and its options button
 * switches to the reading preferences panel. A serial still downloading shows comments and
 * download, and the download button hides once the shelf is told the book is normal.
 */
package app.reader.core.ui.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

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
import app.book.model.PageLoader;
import app.book.model.PageRange;
import app.pdf.layout.page.DocumentModel;
import app.pdf.layout.page.PageStateListener;
import app.privacy.AppLaunch;
import app.privacy.MainActivity;
import app.reader.core.ui.ReaderFeature;
import app.reader.res.AppResources;
import framework.page.FeatureHost;

/** A comic opened for reading: a centre tap shows the comics' menu, whose buttons follow the book. */
@RunWith(RobolectricTestRunner.class)
public class ComicReadingMenuTest {

    /**
     * Reports SBK as its format, and the test then expects an SbkRenderer; it opens no document
     * and gives no cache info.
     */
    private static class ComicBook extends BookItem {
        ComicBook(File file, BookSerialType serialType, BookContext state) {
            // The serial type and book context passed in here decide which menu buttons the tests
            // below expect to see.
            super(PageRange.getInstance(), 0, BookContainerType.NONE, serialType, state, true, false);
            setFileUri(file.toURI().toString());
        }

        @Override
        public DocumentModel openDocument(PageLoader loader, PageStateListener listener) {
            return null;
        }

        @Override
        public BookType getBookFormat() {
            return BookType.SBK;
        }

        @Override
        public app.pdf.layout.page.BookContext createCacheInfo() {
            return null;
        }
    }

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Opens the comic from the main screen and taps the middle of its pages. */
    private static ComicReadingMenu openAndTapTheMiddle(BookSerialType serialType, BookContext state) throws Exception {
        MainActivity activity = (MainActivity) AppLaunch.launchAndAgree().get();
        File file = new File(activity.getFilesDir(), "comic.sbk");
        Files.write(file.toPath(), new byte[] { 'P', 'K' });
        FeatureHost.from(activity).queryFeature(ReaderFeature.class).openBook(new ComicBook(file, serialType, state));
        BookReaderView reader = activity.getContentController().getReader();
        // Idles the main looper before touching the view, so work posted by the open has run.
        shadowOf(Looper.getMainLooper()).idle();
        View pages = reader.getPagesView().getPagesFrameView();
        long now = SystemClock.uptimeMillis();
        // Down and up at the exact centre, 50 ms apart, make a tap in the middle of the pages.
        float x = pages.getWidth() / 2f, y = pages.getHeight() / 2f;
        pages.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The types are checked after the tap, so a wrong reader or menu fails an assertion here
        // before the cast.
        assertTrue(reader instanceof SbkRenderer);
        assertTrue(reader.getMenu() instanceof ComicReadingMenu);
        return (ComicReadingMenu) reader.getMenu();
    }

    @Test
    public void aComicsCentreTapShowsItsMenuWithEpisodesAndThePageAndItsOptionsButtonTheReadingOptions() throws Exception {
        ComicReadingMenu menu = openAndTapTheMiddle(BookSerialType.NORMAL, BookContext.NORMAL);
        assertTrue(menu.getContentView().isShown());
        assertEquals(menu.getString(AppResources.StringRes.reading__seek_page_view__comic_next_chapter), menu.nextChapterButton.getText().toString());
        assertEquals(menu.getString(AppResources.StringRes.reading__seek_page_view__comic_prev_chapter), menu.prevChapterButton.getText().toString());
        assertTrue(menu.getShownPanel() instanceof DefaultPanel);
        // A comic of the device's own: no comments, tips or download; without frames no slide show.
        assertEquals(View.GONE, menu.findViewById(AppResources.IdRes.reading__reading_menu_view__comment).getVisibility());
        assertEquals(View.GONE, menu.findViewById(AppResources.IdRes.reading__reading_menu_view__tip).getVisibility());
        assertEquals(View.GONE, menu.findViewById(AppResources.IdRes.reading__reading_menu_view__download).getVisibility());
        // The slide show button is INVISIBLE rather than GONE, so it still takes up its space in
        // the bottom bar.
        assertEquals(View.INVISIBLE, menu.findViewById(AppResources.IdRes.reading__reading_menu_bottom_view_epub__slide_show).getVisibility());

        menu.findViewById(AppResources.IdRes.reading__reading_menu_bottom_view__options).performClick();
        assertTrue(menu.getShownPanel() instanceof ReadingPrefsView);
    }

    @Test
    public void aSerialBeingDownloadedOffersCommentsAndTheDownloadUntilTheShelfSaysItIsHere() throws Exception {
        ComicReadingMenu menu = openAndTapTheMiddle(BookSerialType.SERIAL, BookContext.DOWNLOADING);
        assertEquals(View.VISIBLE, menu.findViewById(AppResources.IdRes.reading__reading_menu_view__comment).getVisibility());
        View download = menu.findViewById(AppResources.IdRes.reading__reading_menu_view__download);
        assertEquals(View.VISIBLE, download.getVisibility());

        // The context is changed and then announced with notifyChange; the download button is
        // expected to react to that notice without any idle in between.
        BookItem book = menu.readingFeature.getBook();
        book.setBookContext(BookContext.NORMAL);
        PageRange.getInstance().notifyChange(book, 0);
        assertEquals(View.GONE, download.getVisibility());
    }
}
