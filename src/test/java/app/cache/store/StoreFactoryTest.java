/*
 * Tests StoreFactory, which hands out one TaskStore per pair of folder and name. It also tests
 * DownloadTask, built from JSON, for its speed timer and its URL comparison.
 */
package app.cache.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreFactoryTest {

    @Test
    public void givesOneStoreForEachFolderAndName() {
        StoreFactory factory = StoreFactory.getInstance();
        TaskStore books = factory.getStore("/sdcard/books", "local");

        assertSame(books, factory.getStore("/sdcard/books", "local"));
        assertNotSame(books, factory.getStore("/sdcard/books", "cloud"));
        assertNotSame(books, factory.getStore("/sdcard/other", "local"));
    }

    private static DownloadTask task(int status) throws Exception {
        // Every task shares the same folder and objectId; only the status differs, and a status of
        // 0 yields a speed of 0 below.
        return new DownloadTask(new JSONObject().put("folder", "/d").put("objectId", "1").put("status", status));
    }

    @Test
    public void onlyARunningDownloadHasASpeed() throws Exception {
        DownloadTask idle = task(0);
        idle.startTimer();
        Thread.sleep(20);
        idle.recordProgress(System.currentTimeMillis(), 4096);
        assertEquals(0, idle.getSpeed());

        DownloadTask running = task(PageEntry.STATUS_RUNNING);
        running.startTimer();
        Thread.sleep(20);
        running.recordProgress(System.currentTimeMillis(), 4096);
        long speed = running.getSpeed();
        long elapsed = System.currentTimeMillis() - running.getStartTime();
        // The sleep makes elapsed at least 20 ms, so the division cannot be by zero. Elapsed is
        // measured after getSpeed, so 4096 bytes over it is a lower bound, for example 4096 × 1000
        // / 25 = 163840 bytes a second.
        assertTrue(speed >= 4096L * 1000 / elapsed);
        running.resetTimer();
        assertEquals(0, running.getSpeed());
    }

    @Test
    public void noTaskHasTheSameUrlAsNone() throws Exception {
        DownloadTask task = task(0);
        // Null never has the same URL, while two tasks built from identical JSON do.
        assertFalse(task.isSameUrl(null));
        assertTrue(task.isSameUrl(task(0)));
    }
}
