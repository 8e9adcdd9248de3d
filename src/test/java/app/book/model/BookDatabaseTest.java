/*
 * Tests the shelf singleton PageRange in an app launched with consent. A text file added to the
 * shelf is found again by file, uuid and id, opens with a "loaded" event and is gone after
 * removal. A view intent's file leads to the same shelf book as reader content, and a category's
 * order follows the shelf type. The open helper runs the main looper until the first document
 * event, closes the document and returns the event names heard. All tests work on the same
 * PageRange instance.
 */
package app.book.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.duokan.reader.ReaderEnv;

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
import app.privacy.BookDocument;
import app.privacy.IntentRouter;
import app.privacy.MainActivity;

/** The shelf's book database from the app's start, and a text book opened from it. */
@RunWith(RobolectricTestRunner.class)
public class BookDatabaseTest {

    /** Hears a document's events by name. */
    private static class Events implements PageStateListener {
        /**
         * The callbacks add names while the test thread reads the list in open, so a synchronized
         * list keeps each add and read whole.
         */
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

        /**
         * Each callback adds one name. The tests read only whether the first is "loaded" and
         * whether "failed" appears.
         */
        @Override public void onStart(DocumentModel view) { heard.add("loaded"); }
        @Override public void onStartWith(DocumentModel view, PdfElement hyperlink) { heard.add("element"); }
        @Override public void onStop(DocumentModel view) { heard.add("failed"); }
        @Override public void onPause(DocumentModel view) { heard.add("updated"); }
        @Override public void onResume(DocumentModel view) { heard.add("resumed"); }
        @Override public void onError(DocumentModel view) { heard.add("busy"); }
        @Override public void onFinish(DocumentModel view) { heard.add("changed"); }
    }

    /**
     * Writes the text as UTF-8 into the activity's files directory, replacing any file of that
     * name.
     */
    private static File textFile(Activity activity, String name, String text) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static List<String> open(BookItem book) throws Exception {
        Events events = new Events();
        DocumentModel document = book.openDocument(null, events);
        // At most 200 rounds of 10 ms, about 2 s, stopping at the first event. If none comes the
        // list is returned empty, and the callers' get(0) throws.
        for (int i = 0; i < 200 && events.heard.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ((app.pdf.layout.page.PageRange) document).close();
        return events.heard;
    }

    @Test
    public void aTextFileAddedToTheShelfIsFoundByFileAndIdAndOpensLoaded() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        File file = textFile(activity, "story.txt", "Once upon a time.\nThe end.\n");

        PageRange shelf = PageRange.getInstance();
        // Of the two files only one book comes back, the .txt one; the .doc was never written and
        // yields none.
        List<BookItem> added = shelf.addFiles(new File[]{file, new File(activity.getFilesDir(), "notes.doc")});
        assertEquals(1, added.size());
        BookItem book = added.get(0);
        assertTrue(book instanceof TxtPageCache);
        assertEquals(BookType.TXT, book.getBookFormat());
        assertSame(book, shelf.getBookForFile(file));
        assertSame(book, shelf.findBook(book.getBookUuid()));
        assertSame(book, shelf.findBookById(book.getId()));
        // The title is the file name without its extension: "story.txt" gives "story".
        assertEquals("story", book.getTitle());
        // Loading a file already on the shelf returns the same book object rather than a new one.
        assertSame(book, shelf.loadBook(file));

        List<String> events = open(book);
        assertEquals("loaded", events.get(0));
        assertFalse(events.contains("failed"));

        shelf.removeBook(book);
        // After removal the lookup by file gives null.
        assertNull(shelf.getBookForFile(file));
    }

    @Test
    public void aViewIntentOnATextFileReachesTheRouterAndItsShelfBookOpensInTheReader() throws Exception {
        Activity launched = AppLaunch.launchAndAgree().get();
        File file = textFile(launched, "viewed.txt", "A book from another app.");
        BookItem book = PageRange.getInstance().loadBook(file);

        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain");
        ResolveInfo target = launched.getPackageManager().resolveActivity(view, 0);
        // The view intent resolves to a manifest entry whose target activity is MainActivity.
        assertEquals(MainActivity.class.getName(), target.activityInfo.targetActivity);
        // The router matches the intent's action and path against hidden strings: it takes no book.
        assertFalse(IntentRouter.create((MainActivity) launched).route(view));

        // What it does with a matched file: the shelf's book for the file, as the reader's content.
        MainActivity activity = (MainActivity) launched;
        // Builds the reader content directly from the shelf's book for the file, the step that
        // follows a matched route.
        BookDocument document = BookDocument.create(activity, PageRange.getInstance().getBookForFile(file));
        activity.setContentController(document);
        assertSame(book, activity.getContentController().getBook());
        assertEquals("loaded", open(activity.getContentController().getBook()).get(0));
    }

    @Test
    public void aCategoryListsItsBooksAsArrangedOnShelvesAndInReadingOrderOtherwise() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        PageRange shelf = PageRange.getInstance();
        BookItem first = shelf.loadBook(textFile(activity, "first.txt", "1"));
        BookItem second = shelf.loadBook(textFile(activity, "second.txt", "2"));
        // Times 100 and 200. Under Tradition the order stays second, first even after first's time
        // becomes 300. Under Simple, first (300) comes before second (200).
        first.setTime(100);
        second.setTime(200);
        ShelfCategory stories = shelf.createCategory("Stories");
        stories.addItem(first);
        stories.addItem(second);
        assertEquals("Stories", stories.getName());
        assertSame(stories, shelf.findCategory(stories.getId()));

        shelf.setBookShelfType(ReaderEnv.BookShelfType.Tradition);
        assertEquals(List.of(second, first), stories.listItems());
        first.setTime(300);
        assertEquals(List.of(second, first), stories.listItems());
        shelf.setBookShelfType(ReaderEnv.BookShelfType.Simple);
        assertEquals(List.of(first, second), stories.listItems());

        // Removing a book from the shelf also takes it out of its category and out of the root
        // category.
        shelf.removeBook(first);
        assertFalse(stories.containsItem(first));
        assertFalse(shelf.getRootCategory().containsItem(first));
        assertTrue(shelf.getRootCategory().containsItem(second));
    }
}
