/*
 * Runs the download queue against a loopback HTTP server and a temporary folder on real worker
 * threads, so tests poll for states rather than idling a looper. The server answers any /books/
 * path with "body of " plus the path. It fails /flaky.txt with 404 on the first request only and
 * sends 404 for everything else. Tests go through TaskManager2 batches or a DocumentStore built
 * directly. A Recorder turns callbacks into event names, and the polling helpers compare its last
 * one. tearDown calls TaskManager2.removeAll for the folder and stops the server.
 */
package app.cache.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.privacy.reader.common.async.work.Item;
import app.privacy.sdk.base.task.queue.SessionItem;

@RunWith(RobolectricTestRunner.class)
public class DownloadQueueTest {

    private HttpServer server;
    private File folder;
    /**
     * Counts requests for /flaky.txt, so that only the first one fails.
     */
    private final AtomicInteger flakyCalls = new AtomicInteger();

    /** Records the queue events that it hears, by name. */
    private static class Recorder extends SessionItem {
        /**
         * Synchronized because callbacks arrive on worker threads while the test thread reads the
         * list.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());

        @Override
        public Outcome onTaskProgress(Item task, Item.Step progress) {
            // Progress is not recorded; only state changes become events.
            return Outcome.Ignored;
        }

        @Override public void onTaskStarted(Item task) { events.add("started"); }
        @Override public void onTaskPaused(Item task) { events.add("paused"); }
        @Override public void onTaskFailed(Item task) { events.add("failed"); }
        @Override public void onTaskCompleted(Item task) { events.add("completed"); }
        @Override public void onTaskRemoved(Item task) { events.add("removed"); }
        @Override public void onTaskWaiting(Item task) { events.add("waiting"); }
        @Override public void onTaskCanceled(Item task) { events.add("canceled"); }

        String last() {
            // Holds the list's lock across the emptiness check and the read, so no add can slip in
            // between. Returns null when nothing has been heard yet.
            synchronized (events) {
                return events.isEmpty() ? null : events.get(events.size() - 1);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        folder = Files.createTempDirectory("queue").toFile();
        // Port 0 lets the system pick a free port, and backlog 0 takes the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Because of short-circuiting, the counter moves only for /flaky.txt. The first
            // request makes it 1, which is not over 1, so the reply is 404; the second makes it 2,
            // so the reply is 200.
            boolean found = path.startsWith("/books/") || (path.equals("/flaky.txt") && flakyCalls.incrementAndGet() > 1);
            byte[] body = ("body of " + path).getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(body);
                }
            }
        });
        server.start();
        // Both task factories return a fresh PendingItem, and the store factory is the default
        // StoreFactory.
        TaskManager2.setFactories((f, n) -> new app.privacy.reader.common.async.work.PendingItem<Item>(),
                (f, n) -> new app.privacy.reader.common.async.work.PendingItem<Item>(), StoreFactory.getInstance());
    }

    @After
    public void tearDown() {
        TaskManager2.removeAll(folder.getPath());
        server.stop(0);
    }

    private String url(String path) {
        // Uses the numeric loopback address the server is bound to and the port it was actually
        // given.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Polls up to 200 times at 25 ms, about 5 seconds, then asserts, so a timeout fails showing
     * the real state.
     */
    private static void await(Item item, int state) throws InterruptedException {
        for (int i = 0; i < 200 && item.getState() != state; i++) {
            Thread.sleep(25);
        }
        assertEquals(state, item.getState());
    }

    /**
     * Same polling, but on the latest event. Another event arriving after the awaited one also
     * fails it.
     */
    private static void awaitEvent(Recorder recorder, String event) throws InterruptedException {
        for (int i = 0; i < 200 && !event.equals(recorder.last()); i++) {
            Thread.sleep(25);
        }
        assertEquals(event, recorder.last());
    }

    private DocumentStore store(Recorder recorder) {
        // A pool with core size 0, at most one thread and an unbounded queue runs the store's
        // tasks one at a time.
        DocumentStore store = new DocumentStore(RuntimeEnvironment.getApplication(), folder.getPath(), "direct",
                new app.privacy.reader.common.async.work.PendingItem<Item>(),
                new ThreadPoolExecutor(0, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()));
        store.setListener(recorder);
        return store;
    }

    @Test
    public void aQueuedBatchDownloadsEachUrlIntoTheFolder() throws Exception {
        TaskManager2 manager = TaskManager2.getInstance(RuntimeEnvironment.getApplication(), folder.getPath(), "books");
        Recorder batch = new Recorder();

        manager.startDownload(Arrays.asList(url("/books/a.epub"), url("/books/b.txt")), true, batch);

        // The batch's completed event is heard first; each task is then awaited on its own before
        // its file is checked.
        awaitEvent(batch, "completed");
        for (String name : new String[] {"a.epub", "b.txt"}) {
            DownloadTask task = manager.getPrimaryStore().findInfo(url("/books/" + name));
            assertNotNull(name, task);
            await(task, Item.DONE);
            byte[] expected = ("body of /books/" + name).getBytes(StandardCharsets.UTF_8);
            // Each file is saved under the last segment of its URL and holds exactly the server's
            // body bytes.
            assertArrayEquals(expected, Files.readAllBytes(new File(folder, name).toPath()));
            assertEquals(expected.length, task.getDownloadedBytes());
            assertNull(task.getErrorInfo());
        }
    }

    @Test
    public void aCompletedBatchEntersItsFilesInTheFolderStore() throws Exception {
        // the folder store's own tables have hidden names: this one records the files that it is given
        List<String> saved = Collections.synchronizedList(new ArrayList<>());
        // Proxy store that records the id of each Book passed to saveFile and returns null from
        // every call.
        TaskStore files = (TaskStore) Proxy.newProxyInstance(TaskStore.class.getClassLoader(), new Class<?>[] {TaskStore.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("saveFile")) {
                        saved.add(((Book) args[0]).getId());
                    }
                    return null;
                });
        // Replaces only the store factory, so this manager enters its files into the recording
        // proxy.
        TaskManager2.setFactories((f, n) -> new app.privacy.reader.common.async.work.PendingItem<Item>(),
                (f, n) -> new app.privacy.reader.common.async.work.PendingItem<Item>(), (f, n) -> files);
        TaskManager2 manager = TaskManager2.getInstance(RuntimeEnvironment.getApplication(), folder.getPath(), "shelf");
        File book = new File(folder, "c.epub");
        Files.write(book.toPath(), "c".getBytes(StandardCharsets.UTF_8));
        Recorder batch = new Recorder();

        manager.startDownload(Collections.singletonList(book.getPath()), false, batch);

        awaitEvent(batch, "completed");
        // saveFile may run after the completed event, so the list is polled as well.
        for (int i = 0; i < 200 && saved.isEmpty(); i++) {
            Thread.sleep(25);
        }
        // The entry's id is the file's absolute path.
        assertEquals(Collections.singletonList(book.getAbsolutePath()), saved);
    }

    @Test
    public void aFailedDownloadPausesWithItsReasonAndRunsAgainWhenStarted() throws Exception {
        Recorder recorder = new Recorder();
        DocumentStore store = store(recorder);
        DownloadTask task = store.obtainInfo(url("/flaky.txt"), "reader-test", "flaky.txt", 0);

        // The first request gets a 404. The task pauses in RETRY with an error, and no file is
        // written.
        store.startTask(task);
        awaitEvent(recorder, "paused");
        assertEquals(Item.RETRY, task.getState());
        assertNotNull(task.getErrorInfo());
        assertFalse(new File(folder, "flaky.txt").exists());

        // Starting again reaches the server's second request, which succeeds: the state becomes
        // DONE and the error is cleared.
        store.startTask(task);
        awaitEvent(recorder, "completed");
        assertEquals(Item.DONE, task.getState());
        assertNull(task.getErrorInfo());
        assertTrue(new File(folder, "flaky.txt").isFile());
    }

    @Test
    public void aUrlIsQueuedOnce() {
        DocumentStore store = store(new Recorder());
        // Tasks are keyed by URL: a second request for the same URL returns the first task even
        // with another file name.
        DownloadTask task = store.obtainInfo(url("/books/a.epub"), null, "a.epub", 0);

        assertSame(task, store.obtainInfo(url("/books/a.epub"), null, "other.epub", 0));
        assertSame(task, store.findInfo(url("/books/a.epub")));
        assertNotSame(task, store.obtainInfo(url("/books/b.epub"), null, "b.epub", 0));
    }

    @Test
    public void aBatchOfMissingLocalFilesEndsPaused() throws Exception {
        TaskManager2 manager = TaskManager2.getInstance(RuntimeEnvironment.getApplication(), folder.getPath(), "local");
        Recorder batch = new Recorder();

        // A local path that does not exist leaves the batch paused, and it never reports
        // completed.
        manager.startDownload(Collections.singletonList(new File(folder, "missing.epub").getPath()), false, batch);

        awaitEvent(batch, "paused");
        assertFalse(batch.events.contains("completed"));
    }
}
