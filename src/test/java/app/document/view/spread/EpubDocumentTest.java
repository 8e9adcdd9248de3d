/*
 * Opens an empty temporary .epub through PageDrawableBase, with a listener that supplies no layout
 * and no certificates. It then checks layout, spreads, selection, search and the certificate
 * error. setUp registers a state listener that turns onStart, onResume and onError into "start",
 * "laid out" and "error". Tests wait on that list with waitFor, which pumps the main looper.
 * Layout and search finish on other threads, so every wait polls with short sleeps up to 200
 * rounds. tearDown closes the document after each test.
 */
package app.document.view.spread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.pdf.layout.page.DocumentModel;
import app.pdf.layout.page.PageCallback;
import app.pdf.layout.page.PageHandle;
import app.pdf.layout.page.PageTileCache;
import app.pdf.layout.page.PageStateListener;
import app.pdf.layout.page.PdfElement;

/** An EPUB book laid out, searched and opened without its certificates, on the stand-in engine. */
@RunWith(RobolectricTestRunner.class)
public class EpubDocumentTest {
    private final List<String> events = new ArrayList<>();
    private PageDrawableBase document;
    /**
     * Set by the search listener and read by the test after polling.
     */
    private AbstractRunnableTask found;

    @Before
    public void setUp() throws Exception {
        document = new PageDrawableBase(new PageDrawableBase.Listener() {
            @Override
            public LayoutNode getLayout(ResourceInfo resource, boolean isNight) {
                return null;
            }

            @Override
            public byte[][] getCerts(String nonce) {
                // Null certificates are what make queryCert fail in the DRM test.
                return null;
            }
        });
        document.addStateListener(new PageStateListener() {
            public void onStart(DocumentModel view) { events.add("start"); }
            public void onStartWith(DocumentModel view, PdfElement hyperlink) { }
            public void onStop(DocumentModel view) { }
            public void onPause(DocumentModel view) { }
            public void onResume(DocumentModel view) { events.add("laid out"); }
            public void onError(DocumentModel view) { events.add("error"); }
            public void onFinish(DocumentModel view) { }
        });
        // A zero-byte file, so the document lays out zero pages.
        File book = File.createTempFile("book", ".epub");
        book.deleteOnExit();
        document.open(book.toURI().toString(), new DefaultPageFlow(), new PositionIndexMap());
    }

    @After
    public void tearDown() {
        document.close();
    }

    private void waitFor(int eventCount) throws InterruptedException {
        // Up to 200 rounds of 10 ms, about 2 s. On timeout it returns quietly, and the assertions
        // that follow show the missing event.
        for (int i = 0; i < 200 && events.size() < eventCount; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void anEmptyBookLaysOutNoPagesAndTellsItsListeners() throws Exception {
        waitFor(2);
        assertEquals(List.of("start", "laid out"), events);
        assertEquals(0L, document.getPageCount());
        // a span that a page asks for is served by the layout thread, and is empty
        AnchorRange span = (AnchorRange) document.createLocation(EpubDocument.createPosition(0, 0, 0));
        // Waits at most 2000 ms and is true once the span is laid out.
        assertTrue(document.awaitLayout(span, 2000));
        assertTrue(document.containsItem((app.document.view.layout.page.DocumentItem) span));
        assertTrue(document.getAudioSegments(0).isEmpty());
        assertTrue(document.getComicsFramePages().isEmpty());
    }

    @Test
    public void aSpreadOpensOnceBothOfItsPagesAreLaidOut() throws Exception {
        waitFor(2);
        AnchorRange start = (AnchorRange) document.createLocation(EpubDocument.createPosition(0, 0, 0));
        List<Object> opened = new ArrayList<>();
        // onOpen receives the spread itself as the page handle, as the assertion below shows. The
        // last argument bounds the wait at 2000 ms.
        SpreadDrawable spread = document.createSpread(start, new FileEntry(), new PageTileCache(), new PageCallback() {
            public void onOpen(DocumentModel doc, PageHandle page) { opened.add(page); }
            public void onClose(DocumentModel doc, PageHandle page) { opened.add("closed"); }
        }, 2000);
        for (int i = 0; i < 200 && opened.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of(spread), opened);
        assertTrue(spread.isRendered());
        // the empty book's pages hold no rows: the spread has none either
        assertEquals(0, spread.getHeight());
        spread.release();
        // Releasing empties the spread's content, so it reports blank.
        assertTrue(spread.isBlank());
    }

    @Test
    public void aNewViewportKeepsTheSpreadsHalvesWithoutPageNumbers() throws Exception {
        waitFor(2);
        AnchorRange start = (AnchorRange) document.createLocation(EpubDocument.createPosition(0, 0, 0));
        SpreadDrawable spread = document.createSpread(start, new FileEntry(), new PageTileCache(), null, 2000);
        assertTrue(spread.awaitReady());
        FileEntry style = new FileEntry();
        style.showPageNumber = true;
        // setViewport passes the style to both halves but clears showPageNumber, so a spread's
        // halves show no page numbers.
        spread.setViewport(style);
        assertFalse(((FileEntry) spread.getFirstPage().getViewport()).showPageNumber);
        assertFalse(((FileEntry) spread.getSecondPage().getViewport()).showPageNumber);
        spread.release();
    }

    @Test
    public void aSelectionCutToAPageThatIsNotReadyIsEmpty() {
        SelectionRange selection = MarketUrls.createAnchorRange(EpubDocument.createPosition(0, 0, 0), EpubDocument.createPosition(0, 0, 10));
        // a page that is not ready has the empty range
        assertTrue(selection.intersect(new SelectionRange()).isEmpty());
    }

    @Test
    public void aSearchFindsNothing() throws Exception {
        document.setSearchListener(new PageDrawableBase.SearchListener() {
            @Override
            public void onSearchCompleted(PageDrawableBase doc, AbstractRunnableTask task) {
                found = task;
            }
        });
        // Searches for "word" from the book's start with a limit of 10. When done, the listener
        // receives the same task object that search returned.
        AbstractRunnableTask task = document.search(EpubDocument.createPosition(0, 0, 0), "word", 10);
        for (int i = 0; i < 200 && found == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(task, found);
        // The empty book has no matches.
        assertEquals(0, found.results.length);
    }

    @Test
    public void aMissingCertificateReportsDrmError2() throws Exception {
        waitFor(2);
        // queryCert returns null at once; the failure reaches the listeners later.
        assertNull(new BookCallback(document).queryCert());
        // The error is the third event, after "start" and "laid out", and it sets error code 2.
        waitFor(3);
        assertEquals(2, document.getErrorCode());
        assertEquals(List.of("start", "laid out", "error"), events);
    }
}
