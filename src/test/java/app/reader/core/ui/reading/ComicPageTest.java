/*
 * Builds a comic reader whose pages come from a plain text file, then checks the comic pages view
 * that the reader puts in its pages frame. The book handed to the reader feature opens no document
 * of its own, so a separate text reader lays out the file, and its document and first page are
 * given to the comic reader. The comic pages view is expected to hold exactly one PageNumberView,
 * which is kept while the reader turns pages and shows the reader's current page. A second test
 * checks that zoom and scale follow the view's page layout.
 */
package app.reader.core.ui.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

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
import app.book.model.ChapterCache;
import app.book.model.PageLoader;
import app.book.model.PageRange;
import app.pdf.layout.page.DocumentModel;
import app.pdf.layout.page.PageStateListener;
import app.privacy.AppLaunch;
import app.privacy.MainActivity;
import app.reader.core.ui.ReaderFeature;
import app.reader.ui.widget.FlipListener;
import framework.page.FeatureHost;
import framework.page.PageHost;

/** A comic's pages are shown by its comic pages view, one page number view a page, following the reader. */
@RunWith(RobolectricTestRunner.class)
public class ComicPageTest {
    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Opens a store comic from the main screen; as its pictures cannot be had, the reader is handed a
     * text's document (laid out by a text reader) and shows its first page.
     */
    private static ComicReaderController open() throws Exception {
        MainActivity activity = (MainActivity) AppLaunch.launchAndAgree().get();
        File file = new File(activity.getFilesDir(), "pages.txt");
        StringBuilder text = new StringBuilder();
        // Four hundred numbered lines give the text several pages, so nextPage has a second page
        // to reach.
        for (int i = 0; i < 400; i++) {
            text.append("picture ").append(i).append('\n');
        }
        Files.write(file.toPath(), text.toString().getBytes());
        // This anonymous ChapterCache opens no document; the reader built for it is cast to
        // ComicReaderController below.
        BookItem comic = new ChapterCache(PageRange.getInstance(), 0, BookContainerType.NONE, BookSerialType.NORMAL, BookContext.NORMAL, true, false) {
            @Override
            public DocumentModel openDocument(PageLoader loader, PageStateListener listener) {
                return null;
            }
        };
        comic.setFileUri(file.toURI().toString());
        FeatureHost.from(activity).queryFeature(ReaderFeature.class).openBook(comic);
        ComicReaderController reader = (ComicReaderController) activity.getContentController().getReader();
        // A separate ReadingProgressController lays out the same file; once its first tile is
        // ready, its document and current page go to the comic reader.
        ReadingProgressController pages = new ReadingProgressController(new PageHost(activity), PageRange.getInstance().loadBook(file), null);
        pages.open();
        // Up to 500 rounds of a 10 ms sleep and a main-looper idle; the loop does not fail on a
        // timeout, and later steps do instead.
        for (int i = 0; i < 500 && (pages.getCurrentTile() == null || !pages.getCurrentTile().isReady()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The serial's chapter state view reads its pages as EPUB pages, which the text's are not: it is taken off.
        java.lang.reflect.Field state = EpubRenderer.class.getDeclaredField("chapterState");
        state.setAccessible(true);
        ((android.view.ViewGroup) reader.getPagesView().getPagesFrameView()).removeView((android.view.View) state.get(reader));
        state.set(reader, null);
        // The document is set before showPage, so the page shown is laid out from the text's
        // document.
        reader.document = pages.document;
        reader.showPage(pages.getCurrentPage());
        for (int i = 0; i < 500 && (reader.getCurrentTile() == null || !reader.getCurrentTile().isReady()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return reader;
    }

    /**
     * Returns the first ComicPageView among the pages frame's children, or null if there is none.
     */
    private static ComicPageView comicPages(ComicReaderController reader) {
        android.view.ViewGroup frame = (android.view.ViewGroup) reader.getPagesView().getPagesFrameView();
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof ComicPageView) {
                return (ComicPageView) frame.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Asserts exactly one child before casting, so a test fails here if the view holds a second
     * page view.
     */
    private static PageNumberView shownPage(ComicPageView pages) {
        assertEquals(1, pages.getChildCount());
        return (PageNumberView) pages.getChildAt(0);
    }

    @Test
    public void aComicsPageIsShownByAPageNumberViewThatFollowsThePageTurned() throws Exception {
        ComicReaderController reader = open();
        assertTrue(reader instanceof SbkRenderer);
        ComicPageView pages = comicPages(reader);
        PageNumberView page = shownPage(pages);
        assertEquals(reader.getCurrentPage(), page.getPage().getSpan());
        assertSame(page.getPageDrawable(), page.getPage().getContent());
        assertEquals(0, reader.getCurrentPageIndex());
        // Offset 0 maps to the current page index: 0 here and 1 after the turn.
        assertEquals(0, pages.offsetToIndex(0));

        reader.nextPage();
        for (int i = 0; i < 500 && reader.getCurrentPageIndex() != 1; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The same PageNumberView instance is still there after the turn: it now shows the new
        // page and is not replaced.
        assertSame(page, shownPage(pages));
        assertEquals(1, reader.getCurrentPageIndex());
        assertEquals(reader.getCurrentPage(), page.getPage().getSpan());
        assertEquals(1, pages.offsetToIndex(0));
        // With the current index at 1, index 3 is two pages ahead, so indexToOffset gives 2,
        // matching offsetToIndex(0) giving 1.
        assertEquals(2, pages.indexToOffset(3));
    }

    @Test
    public void inTopToBottomLayoutThePagesViewZoomsAsAWholeNotEachPage() throws Exception {
        ComicReaderController reader = open();
        ComicPageView pages = comicPages(reader);

        // In top-to-bottom layout, resetLayout puts the zoom factor of 2 on the whole comic view
        // and sets the page child's scale of 3 back to 1.
        pages.setPageLayout(FlipListener.PageLayout.TOP_TO_BOTTOM);
        pages.setZoomFactor(2f);
        shownPage(pages).setScaleX(3f);
        pages.resetLayout(reader.getCurrentPage());
        assertEquals(2f, pages.getScaleX(), 0f);
        assertEquals(1f, shownPage(pages).getScaleX(), 0f);

        // Going back to left-to-right and resetting returns the view's own scale to 1.
        pages.setPageLayout(FlipListener.PageLayout.LEFT_TO_RIGHT);
        pages.resetLayout(reader.getCurrentPage());
        assertEquals(1f, pages.getScaleX(), 0f);
    }
}
