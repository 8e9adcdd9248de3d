package app.book.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.privacy.AppLaunch;

/** The index of the books' and pages' progress entries (BookCache) over their caches. */
@RunWith(RobolectricTestRunner.class)
public class BookCacheTest {

    @Test
    public void loadingStopsAtTheCachesHiddenSqlAndTheEntriesHandedOnAreIndexedByTitle() {
        AppLaunch.launchAndAgree();
        BookCache cache = new BookCache();
        // The items database reads its table names under a hidden query.
        assertThrows(SQLiteException.class, cache::loadAll);
        // The failed load leaves the books list empty.
        assertTrue(cache.books.isEmpty());

        cache.books.add(new TocEntry(3, "b1"));
        cache.pages.add(new SyncItem(2, "b1", "a note"));
        // The maps are built from the lists as they stand, so the index is built after the entries
        // are added.
        cache.buildIndex();
        // An entry is indexed by its second constructor argument, here "b1".
        assertEquals(3, cache.booksByUuid.get("b1").pageIndex);
        assertEquals("a note", cache.pagesByUuid.get("b1").note);
    }
}
