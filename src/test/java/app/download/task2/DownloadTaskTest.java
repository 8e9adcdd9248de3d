/*
 * Tests DownloadTask together with the TaskManager2 record store behind it, against a loopback
 * server that counts every request in a shared AtomicInteger. /voice.mp3 is always served; any
 * other path gets 404 on the first request and 200 from the second on. One test fetches through
 * DownloadStore and reads the folder's records back through getSecondaryStore. The other builds a
 * DownloadTask directly over a FileEntry and takes it through fail, success, a start with nothing
 * to do, and removal. Both reuse DownloadStoreTest.Recorder, whose list waitFor checks so the
 * listener has heard the result before any assertion.
 */
package app.download.task2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.cache.store.LoadCallback;
import app.cache.store.TaskManager2;
import app.download.store.FileEntry;
import app.download.store.TaskRecord;
import app.download.task.DownloadItem;
import app.download.task.DownloadItem.TaskResult;
import app.download.task.DownloadItem.TaskStatus;

/**
 * A download item over the record store of a folder's TaskManager2 (whose factories the app's start
 * sets): the centre's own store fetching through it, its records read back, and its state rules.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * An instance field, so each test method counts its requests from 0.
     */
    private final AtomicInteger calls = new AtomicInteger();
    private final DownloadStoreTest.Recorder recorder = new DownloadStoreTest.Recorder();
    /**
     * The same list object the recorder fills, so clearing it here clears the recorder's events.
     */
    private final List<String> events = recorder.events;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // the font is there from its second call on
            boolean found = calls.incrementAndGet() > 1 || exchange.getRequestURI().getPath().equals("/voice.mp3");
            byte[] body = ("bytes of " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            // A 404 declares length -1 (no body), and the empty array written after it adds
            // nothing.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(found ? body : new byte[0]);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** Waits till the item is so and its listener heard the result (heard after the state is set). */
    private void waitFor(DownloadItem item, TaskStatus status, TaskResult result) throws InterruptedException {
        // Waits until the state, the result and the listener's record of that result all match,
        // polling every 10 ms up to 500 times.
        for (int i = 0; i < 500 && (item.getState() != status || item.getResult() != result || !events.contains(result.name())); i++) {
            Thread.sleep(10);
        }
        assertEquals(status, item.getState());
        assertEquals(result, item.getResult());
    }

    @Test
    public void theCentresStoreFetchesThroughATaskRecordThatTheStoreReadsBack() throws Exception {
        DownloadStore store = new DownloadStore(context);
        store.addListener(recorder);
        DownloadEntry entry = store.createEntry("voice", "Voice", url("/voice.mp3"), new JSONObject());
        store.startEntry(entry);
        waitFor(entry.task, TaskStatus.STOPPED, TaskResult.SUCCEEDED);
        assertEquals("bytes of /voice.mp3", new String(Files.readAllBytes(entry.getFile().toPath()), StandardCharsets.UTF_8));
        // The item behind the entry keeps the entry's uri as its URL, and a finished fetch reads
        // 100 percent.
        assertEquals(entry.getUri(), entry.task.getUrl());
        assertEquals(100f, entry.task.getPercent(), 0f);

        // the app started again: the entry takes back its task from the folder's record
        LoadCallback records = TaskManager2.getInstance(context, entry.getFile().getParent(), "entries").getSecondaryStore();
        TaskRecord record = records.getRecords().get(0);
        assertTrue(record.isSucceeded());
        DownloadEntry again = new DownloadStore(context).queryEntries("voice")[0];
        assertEquals(TaskResult.SUCCEEDED, again.task.getResult());
        assertEquals(TaskStatus.STOPPED, again.task.getState());
        // Identity, not equality: the entry read back by a fresh store holds the record's own
        // source object.
        assertSame(record.getSource(), again.task.getSource());
    }

    @Test
    public void aFailedTaskRunsItsRecordAgainAndAFinishedOneStays() throws Exception {
        File folder = Files.createTempDirectory("records").toFile();
        File target = new File(folder, "font.ttf");
        // The FileEntry points at the temp folder under the name "fonts", which is how the record
        // store is found below.
        FileEntry font = new FileEntry(folder.getPath(), "fonts", url("/font.ttf"), 15);
        DownloadTask task = new DownloadTask(context, "Font", Uri.fromFile(target).toString(), font, new JSONObject(), recorder);

        task.start();
        // The first request for /font.ttf gets the 404, so the first run ends STOPPED and FAILED.
        waitFor(task, TaskStatus.STOPPED, TaskResult.FAILED);
        // The task listens once its run is queued: under load it may hear the run only from its end.
        assertEquals(List.of("STOPPED", "FAILED"), events.subList(events.size() - 2, events.size()));
        LoadCallback records = TaskManager2.getInstance(context, folder.getPath(), "fonts").getSecondaryStore();
        // The failed run still leaves a record, marked failed.
        assertTrue(records.getRecords().get(0).isFailed());

        task.start(); // the same record, from its first byte
        waitFor(task, TaskStatus.STOPPED, TaskResult.SUCCEEDED);
        // Running again reuses the failed record rather than adding one, so there is still one
        // record.
        assertEquals(1, records.getRecords().size());
        assertEquals("bytes of /font.ttf", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        events.clear();
        task.start(); // done: nothing to run
        // A start after success reports nothing to the listener.
        assertTrue(events.isEmpty());

        // remove(true) deletes both the downloaded file and the task's record.
        task.remove(true);
        assertFalse(target.exists());
        assertTrue(records.getRecords().isEmpty());
    }
}
