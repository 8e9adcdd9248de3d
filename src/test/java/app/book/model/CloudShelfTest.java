/*
 * Tests BookIndex, which is built from its sources after serials are registered in BookRegistry
 * and a cloud file result is selected in Selection, and which tells which shelf books the cloud
 * knows. The cloud's hidden serial counts as the user's book but not as a shown one. A local file
 * counts once its book carries the kept result. A second test checks that PageSyncTask answers an
 * empty page list with status 0 and an empty map, and throws when asked to sync a page. The
 * selected result is deselected in finally, so the shared Selection singleton holds nothing
 * afterwards.
 */
package app.book.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.api.book.BookInfo;
import app.cache.store.Book;
import app.cloud.books.BookRegistry;
import app.cloud.books.PageRef;
import app.privacy.AppLaunch;

/** The shelf against the cloud's lists: which shelf books the cloud knows (BookIndex). */
@RunWith(RobolectricTestRunner.class)
public class CloudShelfTest {

    /**
     * A cloud serial entry built from a BookInfo with only its uuid and hidden flag set.
     */
    private static PageRef serial(String bookUuid, boolean hidden) {
        BookInfo info = new BookInfo();
        info.mBookUuid = bookUuid;
        info.mIsHide = hidden;
        return new PageRef(info);
    }

    @Test
    public void theIndexKnowsSerialsTheCloudListsHiddenOrNotAndFilesKeptInTheCloud() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        PageRange shelf = PageRange.getInstance();
        File file = new File(activity.getFilesDir(), "own.txt");
        Files.write(file.toPath(), "mine".getBytes("UTF-8"));
        BookItem own = shelf.loadBook(file);
        // Three serial books with ids 7001 to 7003; only the first two are registered in
        // BookRegistry, so the third is unknown to the index.
        BookItem shown = shelf.newBook(BookType.SBK, 7001);
        shown.setBookUuid("serial-shown");
        BookItem hidden = shelf.newBook(BookType.SBK, 7002);
        hidden.setBookUuid("serial-hidden");
        BookItem unbought = shelf.newBook(BookType.SBK, 7003);
        unbought.setBookUuid("serial-unbought");
        BookRegistry.getInstance().add(serial("serial-shown", false));
        BookRegistry.getInstance().add(serial("serial-hidden", true));
        // A cloud file record with id "f1" and name "own.txt", held in Selection until the finally
        // block.
        ItemResult kept = new ItemResult(new Book(new JSONObject().put("id", "f1").put("name", "own.txt")));
        Selection.getInstance().select(kept);
        try {
            BookIndex index = new BookIndex();
            // The sources are loaded first and the indexes are built from them.
            index.loadSources();
            index.buildIndexes();

            // Before it has a result, the local book's type is -1 and the index does not count it.
            assertEquals(-1, own.getType());
            assertFalse(index.hasBook(own));
            assertTrue(index.hasBook(shown));
            assertTrue(index.containsBook(shown));
            // Hidden in the cloud: still the user's, but not among the cloud's shown books.
            assertTrue(index.hasBook(hidden));
            assertFalse(index.containsBook(hidden));
            assertFalse(index.hasBook(unbought));
            assertSame(BookRegistry.getInstance().findBook("serial-hidden"), index.findFile("serial-hidden"));

            // A file of the device's own once the cloud keeps it.
            own.setResult(kept);
            // setResult turns the type to 3, and the same index now counts the book without being
            // rebuilt.
            assertEquals(3, own.getType());
            assertTrue(index.hasBook(own));
            // The kept result is found again by its hash.
            assertSame(kept, index.findCertification(kept.getHash()));
        } finally {
            Selection.getInstance().deselect(kept);
        }
    }

    @Test
    public void theLayoutSyncAsksNothingForNoPagesAndItsRequestsAreRefused() throws Exception {
        AppLaunch.launchAndAgree().get();
        // A session whose onSessionTry does nothing, enough to build the task.
        app.http.SessionTask session = new app.http.SessionTask() {
            @Override
            protected void onSessionTry() {
            }
        };
        PageSyncTask sync = new PageSyncTask(session, new app.login.core.AccountSnapshot());
        // An empty page list gives status 0 and an empty map.
        app.http.ValueHolder none = sync.resolvePageStates(new java.util.ArrayList<Object>());
        assertEquals(0, none.statusCode);
        assertTrue(((java.util.Map<?, ?>) none.value).isEmpty());

        PageSyncTask.PageInfo page = new PageSyncTask.PageInfo();
        page.pageIndex = 1;
        page.version = 3;
        page.items = java.util.Collections.singletonList(new SyncItem(1, "a book", "its note"));
        try {
            // The request's method is hidden: it is refused before it leaves.
            sync.syncPages(java.util.Collections.singletonList(page));
            // Reached only if syncPages returns normally, which fails the test.
            org.junit.Assert.fail();
        } catch (Exception refused) {
            // refused
        }
    }
}
