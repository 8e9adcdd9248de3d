/*
 * Writes a minimal PDF file into the app's files folder, loads it through the PageRange registry,
 * and checks that the book comes back as a PDF book registered for that file. It then opens the
 * book's document with a listener that records one tag per callback. The main looper is pumped
 * until something is heard, the document is closed, and the test checks that the first event was
 * the start callback and that no stop callback came.
 */
package app.book.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.pdf.layout.page.DocumentModel;
import app.pdf.layout.page.PageStateListener;
import app.pdf.layout.page.PdfElement;
import app.privacy.AppLaunch;

/** A PDF file on the shelf, opened as its PDF document. */
@RunWith(RobolectricTestRunner.class)
public class PdfBookTest {

    @Test
    public void aPdfFileAddedToTheShelfOpensLoaded() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        File file = new File(activity.getFilesDir(), "paper.pdf");
        // The bytes are only a PDF header and an end marker; the test checks the load and open
        // path, not any page content.
        Files.write(file.toPath(), "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));

        BookItem book = PageRange.getInstance().loadBook(file);
        assertTrue(book instanceof PdfBookItem);
        assertEquals(BookType.PDF, book.getBookFormat());
        // assertSame requires the lookup by file to return the very instance that loadBook
        // returned.
        assertSame(book, PageRange.getInstance().getBookForFile(file));

        // Synchronized because the callbacks may run off the test thread while the loop below
        // reads the list.
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        DocumentModel document = book.openDocument(null, new PageStateListener() {
            @Override public void onStart(DocumentModel view) { heard.add("loaded"); }
            @Override public void onStartWith(DocumentModel view, PdfElement hyperlink) { heard.add("element"); }
            @Override public void onStop(DocumentModel view) { heard.add("failed"); }
            @Override public void onPause(DocumentModel view) { heard.add("updated"); }
            @Override public void onResume(DocumentModel view) { heard.add("resumed"); }
            @Override public void onError(DocumentModel view) { heard.add("busy"); }
            @Override public void onFinish(DocumentModel view) { heard.add("changed"); }
        });
        // Polls up to 300 times, 10 ms apart (about 3 s), idling the main looper each turn so
        // callbacks posted there run; it stops at the first recorded event.
        for (int i = 0; i < 300 && heard.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ((app.pdf.layout.page.PageRange) document).close();
        // Only the first event must be the start callback; later events may follow, but a stop
        // callback anywhere fails the test.
        assertEquals("loaded", heard.get(0));
        assertFalse(heard.contains("failed"));
    }
}
