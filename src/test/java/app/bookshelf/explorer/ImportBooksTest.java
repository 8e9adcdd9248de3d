/*
 * Exercises the local-import page (FileOpenPage) and the scan page (OrganizeBooksPage) through
 * their views. Files are written under the external storage directory, and folders and files are
 * clicked by their visible text. Results are checked in the PageRange registry and in whether each
 * page is still attached or active. The shared helpers poll a condition while pumping the main
 * looper, walk a view tree for views of a type, write one-line files, and find a text view by its
 * text. The tree walk is package-visible and is also used by the other tests in this package.
 */
package app.bookshelf.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import app.book.model.PageRange;
import app.book.model.BookItem;
import app.book.model.BookType;
import app.document.view.spread.EpubDocument;
import app.privacy.AppLaunch;
import app.privacy.BookDocument;
import app.privacy.MainActivity;
import app.privacy.MainController;
import app.reader.core.ui.ReaderFeature;
import app.reader.core.ui.reading.BookReaderView;
import app.reader.core.ui.reading.EpubRenderer;
import app.ui.swipeback.SlideController;
import framework.page.FeatureHost;

/** Importing local books: the scan of the storage folders, from the started main screen. */
@RunWith(RobolectricTestRunner.class)
public class ImportBooksTest {

    /**
     * Polls up to 300 times, 20 ms apart (about 6 s), running the main looper's queued work each
     * turn so that results posted back to it can land; the final assert fails the test if the
     * condition never held.
     */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Walks depth-first with the parent before its children, so get(0) is the first match in
     * layout order. The root counts when it matches, and the list is empty when nothing does.
     */
    static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    private static File write(File dir, String name) throws Exception {
        // mkdirs creates any missing parent folders; when the folder already exists it returns
        // false without failing, and its result is not checked.
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), "A line.\n".getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * contentEquals compares characters, so styled or builder text from getText() still matches.
     * It returns null when no view matches, which makes a caller's performClick throw.
     */
    private static <T extends TextView> T text(View root, Class<T> type, String text) {
        for (T view : all(root, type)) {
            if (text.contentEquals(view.getText())) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void aFilePickedInTheBrowserLandsOnTheShelfAndOpens() throws Exception {
        MainActivity activity = (MainActivity) AppLaunch.launchAndAgree().get();
        MainController main = (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
        // Putting the file in a Books folder makes the browser list an entry "Books/" at the
        // storage root.
        File picked = write(new File(Environment.getExternalStorageDirectory(), "Books"), "picked.txt");
        FileOpenPage page = new FileOpenPage(main.getPageHost());
        main.pushPage(page);
        shadowOf(Looper.getMainLooper()).idle();

        // Browse switches the page to the folder browser; folder entries are clicked by their name
        // plus a trailing slash.
        text(page.getContentView(), TextView.class, "Browse").performClick();
        text(page.getContentView(), TextView.class, "Books/").performClick();
        PageLink browser = all(page.getContentView(), PageLink.class).get(0);
        // The first PageLink reports which folder the browser shows now.
        assertEquals("Books", browser.getFolder().getName());
        text(page.getContentView(), TextView.class, "picked.txt").performClick();
        // Clicking the file imports and opens it; idling runs the posted open, so the content
        // controller is set before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        BookItem book = PageRange.getInstance().getBookForFile(picked);
        assertNotNull(book);
        assertTrue(activity.getContentController() instanceof BookDocument);
        // assertSame: the opened book is the very registry instance for the picked file.
        assertSame(book, activity.getContentController().getBook());
    }

    @Test
    public void anEpubFileImportedFromTheShelfMenuLandsOnTheShelfAndOpensInTheEpubReader() throws Exception {
        // The storage state is set before launch, so the app sees mounted storage from the start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = (MainActivity) AppLaunch.launchAndAgree().get();
        MainController main = (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
        File epub = write(new File(Environment.getExternalStorageDirectory(), "Books"), "novel.epub");
        ((BookshelfPage) main.getHome().getCurrentPage()).findViewById(app.reader.res.R.id.bookshelf__bookshelf_tab_view__menu).performClick();
        // idleFor advances the looper clock by two seconds, so delayed work from the menu tap runs
        // too; idle alone runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        activity.findViewById(app.reader.res.R.id.bookshelf__bookshelf_menu_view__import_local_books).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // The import page is reached as the current base page of the SlideController that is the
        // home view's parent.
        FileOpenPage page = (FileOpenPage) ((SlideController) main.getHome().getParent()).currentBasePage();

        text(page.getContentView(), TextView.class, "Browse").performClick();
        text(page.getContentView(), TextView.class, "Books/").performClick();
        text(page.getContentView(), TextView.class, "novel.epub").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BookItem book = PageRange.getInstance().getBookForFile(epub);
        // The .epub name gives the book the EPUB format.
        assertEquals(BookType.EPUB, book.getBookFormat());
        BookReaderView reader = activity.getContentController().getReader();
        assertTrue(reader instanceof EpubRenderer);
        assertSame(book, reader.getBook());
        // the stand-in engine's book opens with no chapters: an EPUB document without pages
        waitFor(() -> reader.isReady() && reader.getPageCount() == 0);
        assertTrue(reader.getDocument() instanceof EpubDocument);

        // A tap is a DOWN and then an UP 50 ms later at the centre of the pages frame; both events
        // share the same down time.
        View pages = reader.getPagesView().getPagesFrameView();
        long now = SystemClock.uptimeMillis();
        pages.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pages.getWidth() / 2f, pages.getHeight() / 2f, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, pages.getWidth() / 2f, pages.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reader.isMenuShowing());
        reader.releaseResources();
    }

    @Test
    public void selectAllChecksTheFolderBooksAndIsLockedWhereThereAreNone() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        MainController main = (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
        File dir = new File(Environment.getExternalStorageDirectory(), "Books");
        File one = write(dir, "one.txt");
        File two = write(dir, "two.pdf");
        // An empty folder is made so the select control can be checked where there are no books.
        new File(Environment.getExternalStorageDirectory(), "Empty").mkdirs();
        FileOpenPage page = new FileOpenPage(main.getPageHost());
        main.pushPage(page);
        shadowOf(Looper.getMainLooper()).idle();
        View root = page.getContentView();
        TextView select = (TextView) root.findViewById(app.reader.res.R.id.bookshelf__file_explorer_view__select);
        // Before Browse, the select control stays invisible.
        assertEquals(View.INVISIBLE, select.getVisibility());

        text(root, TextView.class, "Browse").performClick();
        assertEquals(View.VISIBLE, select.getVisibility());
        text(root, TextView.class, "Empty/").performClick();
        assertFalse(select.isEnabled());

        // requestBack leaves Empty/ for the storage root, where Books/ is listed again.
        page.requestBack();
        text(root, TextView.class, "Books/").performClick();
        assertTrue(select.isEnabled());
        assertEquals("Select all", select.getText().toString());
        // Select all checks every box and relabels itself "Clear all". Unchecking one box turns it
        // back to "Select all", and the second click checks all the boxes again before they are
        // added.
        select.performClick();
        assertEquals("Clear all", select.getText().toString());
        for (CheckBox box : all(root, CheckBox.class)) {
            assertTrue(box.isChecked());
        }
        all(root, CheckBox.class).get(0).performClick();
        assertEquals("Select all", select.getText().toString());
        select.performClick();
        // Adding imports both the .txt and the .pdf and detaches the page.
        text(root, Button.class, "Add the checked books to the shelf").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(PageRange.getInstance().getBookForFile(one));
        assertNotNull(PageRange.getInstance().getBookForFile(two));
        assertFalse(page.isAttached());
    }

    @Test
    public void backLeavesAFolderFirstAndTheScanReplacesThePage() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        MainController main = (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
        write(new File(Environment.getExternalStorageDirectory(), "Books"), "one.txt");
        FileOpenPage page = new FileOpenPage(main.getPageHost());
        main.pushPage(page);
        shadowOf(Looper.getMainLooper()).idle();
        text(page.getContentView(), TextView.class, "Browse").performClick();
        text(page.getContentView(), TextView.class, "Books/").performClick();

        // The first back only leaves Books for the storage root and returns true, so the page
        // stays attached.
        assertTrue(page.requestBack());
        assertEquals(Environment.getExternalStorageDirectory(), all(page.getContentView(), PageLink.class).get(0).getFolder());
        assertTrue(page.isAttached());

        // Scan switches mode. "Scan for books" starts the scan and hands over to an
        // OrganizeBooksView under the main page host, leaving this page inactive.
        text(page.getContentView(), TextView.class, "Scan").performClick();
        text(page.getContentView(), Button.class, "Scan for books").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(page.isActive());
        OrganizeBooksView organize = all(activity.findViewById(app.reader.res.R.id.main__page_host), OrganizeBooksView.class).get(0);
        // One box means the scan listed the single text book.
        waitFor(() -> all(organize, CheckBox.class).size() == 1);
        text(organize, Button.class, "Import the picked books").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Importing from the organize view also detaches the file page it replaced.
        assertFalse(page.isAttached());
    }

    @Test
    public void aScanSkipsKnownBooksAndImportsThePickedOnes() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        MainController main = (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
        File books = new File(Environment.getExternalStorageDirectory(), "Books");
        File known = write(books, "known.txt");
        File fresh = write(books, "fresh.txt");
        // A non-book file sits beside the books; the single box checked below shows it is not
        // listed.
        write(books, "notes.doc");
        // known.txt is on the shelf before the scan starts, so the scan drops it from the list.
        PageRange.getInstance().loadBook(known);

        // A one-slot array lets the callback lambda reach the page it is given to, which is not
        // yet assigned when the lambda is created.
        final OrganizeBooksPage[] page = new OrganizeBooksPage[1];
        page[0] = new OrganizeBooksPage(main.getPageHost(), () -> page[0].requestDetach());
        main.pushPage(page[0]);
        // the scan's end: its groups counted and shown, the known book dropped
        waitFor(() -> page[0].totalCount > 0 && all(page[0].getContentView(), CheckBox.class).size() == 1);
        List<CheckBox> boxes = all(page[0].getContentView(), CheckBox.class);
        assertEquals("fresh.txt", boxes.get(0).getText().toString());
        // Being listed by the scan does not add the book; only the import below does.
        assertNull(PageRange.getInstance().getBookForFile(fresh));

        boxes.get(0).performClick();
        // The import button is matched by the prefix "Import" of its label only.
        for (Button button : all(page[0].getContentView(), Button.class)) {
            if (button.getText().toString().startsWith("Import")) {
                button.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(PageRange.getInstance().getBookForFile(fresh));
        assertFalse(page[0].isAttached());
    }
}
