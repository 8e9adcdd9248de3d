/*
 * Drives the reader's menu for two kinds of book and checks that no hanging ad joins the book's
 * panel while no ad is cached. The first test opens a local EPUB through the app's book opener,
 * sets the reader as the activity's content and taps the centre of the pages frame to bring up the
 * menu. The second test builds store serials from a fiction detail, with and without the ads flag,
 * to check isAdEnabled. It then shows the menu of a reader built straight from the serial that has
 * ads. In each case the menu's container is expected to hold just the panel's view.
 */
package app.reader.core.ui.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import app.api.book.AudioDetail;
import app.book.model.AbstractBookState;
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
import app.reader.core.store.api.BookInfo;
import app.reader.core.store.api.ChapterInfo;
import app.reader.core.store.api.FictionDetail;
import app.privacy.BookOpener;
import app.reader.res.AppResources;
import framework.page.PageHost;

/** The EPUB reader's menu (SearchController): the book's panel, and the hanging ad where the ad service allows one. */
@RunWith(RobolectricTestRunner.class)
public class HangingAdMenuTest {

    @Before
    public void mountStorage() {
        // External storage is reported as mounted before each test, so any code that checks the
        // storage state finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** An EPUB book whose file is the given one. */
    private static class EpubBook extends BookItem {
        /**
         * A minimal local book whose only real data is the file URI, reporting the EPUB format to
         * whatever code chooses the reader.
         */
        EpubBook(File file) {
            // Constructor values are passed as they stand. The book is built directly and is not
            // added to the shelf through PageRange.
            super(PageRange.getInstance(), 0, BookContainerType.NONE, BookSerialType.NORMAL, BookContext.NORMAL, true, false);
            setFileUri(file.toURI().toString());
        }

        @Override
        public DocumentModel openDocument(PageLoader loader, PageStateListener listener) {
            // Both factory overrides return null, so nothing in these tests may need an opened
            // document or cache info from this book.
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
     * A down and an up at the same point, 50 ms apart, read as a tap rather than a drag or long
     * press.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling the main looper runs any handlers posted by the touch, such as showing the menu,
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anEpubBooksCentreTapShowsItsMenuWithTheBooksPanelAndNoHangingAdWhileTheAdServiceIsOff() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        File file = new File(activity.getFilesDir(), "book.epub");
        // The URI must name a real file, so a few placeholder bytes are written first. They are
        // not valid EPUB content.
        Files.write(file.toPath(), "content".getBytes());
        BookReaderView reader = BookOpener.create(new PageHost(activity)).open(new EpubBook(file), null, null);
        activity.setContentView(reader.getContentView());
        // Runs pending main-thread work, including layout, so the pages frame has a non-zero size
        // before the centre is computed.
        shadowOf(Looper.getMainLooper()).idle();

        View pages = reader.getPagesView().getPagesFrameView();
        // The tap goes to the exact middle of the frame. For a 1080 by 1920 frame, that is (540,
        // 960).
        tap(pages, pages.getWidth() / 2f, pages.getHeight() / 2f);
        assertTrue(reader.isMenuShowing());
        SearchController menu = (SearchController) reader.getMenu();
        assertTrue(menu.getPanel() instanceof GiftPanel);
        assertTrue(reader.getContentView().findViewById(AppResources.IdRes.reading__gift_panel__page).isShown());
        // The ad service's switch is off: no ad is cached, so only the panel is in the menu.
        assertFalse(HangAdController.hasCachedAd());
        // One child means only the panel. A cached ad would have added a second view beside it.
        assertEquals(1, menu.container.getChildCount());
        // The single child has to be the panel's own content view, not a wrapper around it.
        assertSame(menu.getPanel().getContentView(), menu.container.getChildAt(0));
    }

    /** A store serial, as the shelf adds it from the store's detail, with or without ads. */
    private static AbstractBookState serial(String uuid, boolean ads) {
        // Builds the smallest detail the shelf accepts: a book info with its uuid and ads flag,
        // and an empty chapter array rather than a null one.
        FictionDetail detail = new FictionDetail();
        detail.mFictionInfo = new BookInfo();
        detail.mFictionInfo.mBookUuid = uuid;
        detail.mFictionInfo.mHasAds = ads;
        detail.mChapterInfo = new ChapterInfo[0];
        // The shelf entry is built from the detail wrapped as an AudioDetail, and the result is
        // cast to AbstractBookState for isAdEnabled.
        return (AbstractBookState) PageRange.getInstance().addBook(new AudioDetail(detail));
    }

    @Test
    public void aStoreBookSaysWhetherItCarriesAdsAndEvenOneWithAdsGetsNoHangingAdWhileTheAdServiceIsOff() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        // With the ads flag off, a store serial reports no ads, just like the local EPUB on the
        // next line.
        assertFalse(serial("93001", false).isAdEnabled());
        assertFalse(new EpubBook(new File(activity.getFilesDir(), "local.epub")).isAdEnabled());
        AbstractBookState withAds = serial("93002", true);
        assertTrue(withAds.isAdEnabled());

        // Unlike the first test, this reader is built directly from the serial. The menu is shown
        // by a call rather than a tap, and no book file is written.
        EpubRenderer reader = new EpubRenderer(new PageHost(activity), withAds, null);
        activity.setContentView(reader.getContentView());
        reader.showMenu();
        // The cast assumes this reader also uses SearchController as its menu.
        SearchController menu = (SearchController) reader.getMenu();
        // The menu heard the page shown as it came up: the book has ads, but none is cached.
        assertEquals(1, menu.container.getChildCount());
        // The hanging ad may show only over the page shown, once drawn: none is shown yet.
        assertFalse(reader.shouldShow(null));
    }
}
