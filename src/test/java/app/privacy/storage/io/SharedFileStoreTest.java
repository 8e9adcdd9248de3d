/*
 * Tests a disk cache opened from a database file URI or a plain path. A path under no attached
 * file finds nothing, and a snapshot of such a path fails with an IOException caused by a database
 * error. Attaching a file is rejected when its id or base path is empty. Page keys join their ids
 * under a path and parse back.
 */
package app.privacy.storage.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteException;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedFileStoreTest {
    private final File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "book");

    @Test
    public void aPathOutsideEveryAttachedFileResolvesToNothing() throws Exception {
        root.mkdirs();
        DiskCache cache = SharedFileStore.open(Uri.fromFile(new File(root, "cache.db")).toString());
        // The lookups below run on a cache that has been opened and flushed but has no files
        // attached.
        cache.open();
        cache.flush2();

        assertNull(cache.getFileName("/nowhere/chapter-1"));
        assertFalse(cache.exists("/nowhere/chapter-1"));
        assertFalse(cache.remove("/nowhere/chapter-1"));
        assertFalse(cache.renameEntry("/nowhere/a", "/nowhere/b"));
        try {
            cache.openSnapshot("/nowhere/chapter-1");
            fail();
        } catch (IOException expected) {
            // A base in no cached entry is looked for in the database (whose query is hidden text).
            assertTrue(expected.getCause() instanceof SQLiteException);
        }
        cache.close2();
    }

    @Test
    public void attachingAFileNeedsAnIdANameAndABasePath() throws Exception {
        // Here the cache is opened from a plain file path rather than a URI, and open() is not
        // called before put.
        DiskCache cache = SharedFileStore.open(new File(root, "attach.db").getPath());
        try {
            cache.put("", "file:///data", "/base");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            cache.put("1", "file:///data", "");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        cache.close2();
    }

    @Test
    public void pageKeysJoinTheirIdsUnderThePathAndReadBack() {
        // The ids are joined with '-' after a '/', so path "pages" with ids 3 and 4 gives
        // "pages/3-4". With no ids the tail is "*".
        assertEquals("pages/3-4", SqlQueries.formatPathKey("pages", 3, 4));
        assertEquals("pages/*", SqlQueries.formatPathKey("pages"));
        // parseIds reverses formatPathKey, so "pages/7" gives {7}. An empty tail or an empty
        // string gives an empty array rather than an error.
        assertArrayEquals(new long[] {7}, SqlQueries.parseIds(SqlQueries.formatPathKey("pages", 7)));
        assertArrayEquals(new long[0], SqlQueries.parseIds("pages/"));
        assertArrayEquals(new long[0], SqlQueries.parseIds(""));
    }
}
