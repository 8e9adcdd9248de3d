/*
 * Drives DownloadStore against a loopback HttpServer whose body is "voice of " followed by the
 * request path. /missing answers 404, and /slow holds back its body until the release latch opens.
 * The store fetches off the test thread, so the tests poll an entry's status with waitFor and poll
 * the Recorder's list, which fills only after the status is set. A second DownloadStore over the
 * same context must read back what the first one saved, so saving is checked by querying a fresh
 * store.
 */
package app.download.task2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.download.task.DownloadItem;
import app.download.task.DownloadItem.TaskResult;
import app.download.task.DownloadItem.TaskStatus;
import app.download.task.TaskCallback;

/** The download centre's own store: fetching, failing, holding back and keeping its entries. */
@RunWith(RobolectricTestRunner.class)
public class DownloadStoreTest {
    private HttpServer server;
    /**
     * Opened by the held-back test after it pauses its entry, and by tearDown, so the /slow
     * handler never waits past 5 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final Context context = RuntimeEnvironment.getApplication();

    /** Records the statuses and results that the store tells. */
    static class Recorder implements TaskCallback {
        /**
         * Statuses and results share one list in arrival order; a good fetch gives PENDING,
         * UNFINISHED, RUNNING, STOPPED, SUCCEEDED.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());

        /**
         * Progress updates are ignored so the list holds only status and result names.
         */
        @Override
        public void onTaskUpdated(DownloadItem item) {
        }

        @Override
        public void onTaskStatus(DownloadItem item, TaskStatus status) {
            events.add(status.name());
        }

        @Override
        public void onTaskResult(DownloadItem item, TaskResult result) {
            events.add(result.name());
        }
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The body depends on the path ("/one.mp3" gives "voice of /one.mp3"), so a file's
            // contents show which URL filled it.
            byte[] body = ("voice of " + path).getBytes(StandardCharsets.UTF_8);
            if (path.equals("/missing")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // The headers go out with the full length before /slow waits, so the client starts the
            // transfer and the entry reaches RUNNING while the body is held.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/slow")) {
                    release.await(5, TimeUnit.SECONDS);
                }
                out.write(body);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /**
     * Polls every 10 ms up to 500 times (about 5 seconds) and then asserts, so a status that never
     * comes fails on the last status seen instead of hanging.
     */
    private static void waitFor(DownloadEntry entry, TaskStatus status) throws InterruptedException {
        for (int i = 0; i < 500 && entry.getStatus() != status; i++) {
            Thread.sleep(10);
        }
        assertEquals(status, entry.getStatus());
    }

    @Test
    public void fetchesAnEntryAndKeepsItsEnd() throws Exception {
        DownloadStore store = new DownloadStore(context);
        Recorder recorder = new Recorder();
        store.addListener(recorder);
        // Both entries are created before either starts. The fresh store below returns them in
        // creation order, so entries[0] is the book.
        DownloadEntry book = store.createEntry("voice", "Book one", url("/one.mp3"), new JSONObject());
        DownloadEntry missing = store.createEntry("voice", "Book two", url("/missing"), new JSONObject());
        store.startEntry(book);
        waitFor(book, TaskStatus.STOPPED);
        assertEquals(TaskResult.SUCCEEDED, book.getResult());
        assertEquals("voice of /one.mp3", new String(Files.readAllBytes(book.getFile().toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < 500 && recorder.events.size() < 5; i++) {
            Thread.sleep(10); // the store tells its listeners after it sets the status
        }
        // The status goes to PENDING and the result to UNFINISHED before RUNNING; STOPPED comes
        // before the SUCCEEDED result.
        assertEquals(List.of("PENDING", "UNFINISHED", "RUNNING", "STOPPED", "SUCCEEDED"), recorder.events);
        // After a full fetch the downloaded size equals the total size.
        assertEquals(book.getTotalSize(), book.getDownloadedSize());

        store.startEntry(missing);
        waitFor(missing, TaskStatus.STOPPED);
        assertEquals(TaskResult.FAILED, missing.getResult());
        // Ten events means the five from the first fetch plus five from this failed one. Waiting
        // for them makes sure the failure is saved before a new store reads the list.
        for (int i = 0; i < 500 && recorder.events.size() < 10; i++) {
            Thread.sleep(10); // the list is saved before the listeners are told
        }

        // a store made anew (the app started again) reads both back, by kind
        DownloadStore again = new DownloadStore(context);
        // queryEntries selects by kind, so "voice" finds both entries and "font" finds none.
        DownloadEntry[] entries = again.queryEntries("voice");
        assertEquals(2, entries.length);
        assertEquals(TaskResult.SUCCEEDED, entries[0].getResult());
        assertEquals(TaskResult.FAILED, entries[1].getResult());
        assertEquals(0, again.queryEntries("font").length);
        // removeEntry deletes the downloaded file and the saved entry, so a third store reads back
        // only "Book two".
        again.removeEntry(entries[0]);
        assertFalse(entries[0].getFile().exists());
        assertArrayEquals(new String[] {"Book two"}, names(new DownloadStore(context).queryEntries("voice")));
    }

    @Test
    public void anEntryHeldBackStopsWithoutAnEndAndStaysHeld() throws Exception {
        DownloadStore store = new DownloadStore(context);
        DownloadEntry entry = store.createEntry("voice", "Slow", url("/slow"), new JSONObject());
        store.startEntry(entry);
        // Once RUNNING, the request has been made and the server is waiting on release.
        waitFor(entry, TaskStatus.RUNNING);
        // Passing false holds the entry back. When release lets the body through, the entry ends
        // PAUSED with result UNFINISHED rather than completing; the 100 ms sleep gives the worker
        // time to settle.
        store.updateEntry(entry, false);
        release.countDown();
        Thread.sleep(100);
        assertEquals(TaskStatus.PAUSED, entry.getStatus());
        assertEquals(TaskResult.UNFINISHED, entry.getResult());

        // stopped by the user, it reads back as stopped
        store.updateEntry(entry, true);
        assertEquals(TaskStatus.STOPPED, new DownloadStore(context).queryEntries("voice")[0].getStatus());
        // The entry was created with an http URL, but its uri now has the file: scheme.
        assertTrue(entry.getUri().startsWith("file:"));
    }

    /**
     * Collects the entries' names in order so a whole array can be compared.
     */
    private static String[] names(DownloadEntry[] entries) {
        String[] names = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            names[i] = entries[i].getName();
        }
        return names;
    }
}
