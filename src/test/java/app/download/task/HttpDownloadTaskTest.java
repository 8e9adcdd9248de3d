/*
 * Runs HttpDownloadTask.run against a JDK HttpServer on a free loopback port that serves a fixed
 * 20-byte body. The server answers an open-ended Range header with 206 and the rest of the body,
 * answers /missing with 404, and on /slow sends five bytes and then waits on a latch. A Recorder
 * listener turns every state change, progress report and item result into a string, so each test
 * checks both the file written and the order of events. The latches and the ranges list are
 * instance fields, so each test method starts with fresh ones.
 */
package app.download.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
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

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A stored download's run over HTTP: whole, resumed, refused and cancelled. */
@RunWith(RobolectricTestRunner.class)
public class HttpDownloadTaskTest {
    /**
     * Twenty ASCII characters, so twenty UTF-8 bytes; this is where the 20/20 progress and the
     * item length of 20 in the assertions come from.
     */
    private static final String BODY = "0123456789abcdefghij";
    private HttpServer server;
    private File folder;
    /**
     * Synchronized because the server's handler threads add to it while the test thread reads it.
     * String.valueOf stores a request without a Range header as "null".
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
    /**
     * Only tearDown counts this down, so a blocked /slow handler waits until teardown or its
     * 5-second timeout; the cancel test does not open it.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Opened by the /slow handler once its first five bytes are flushed, so the canceller thread
     * knows part of the body has been sent.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);

    /** Records what a run tells its download. */
    private static class Recorder implements TaskListener2 {
        /**
         * Each event is a plain string (a state's name, "progress position/length" or "done
         * true/false"), so the tests can compare whole lists or sublists.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onProgress(DownloadTask2 task, long position, long length) {
            events.add("progress " + position + "/" + length);
        }

        @Override
        public void onStateChanged(DownloadTask2 task, DownloadTask2.TaskStateChange state) {
            events.add(state.name());
        }

        @Override
        public void onItemDone(DownloadTask2 task, PointLong item, boolean isSuccess) {
            events.add("done " + isSuccess);
        }
    }

    @Before
    public void setUp() throws Exception {
        folder = Files.createTempDirectory("downloads").toFile();
        // Port 0 lets the system pick a free port, which url() reads back from the server's
        // address; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // getFirst gives null when the header is absent, and that null selects the plain 200
            // reply with the whole body below.
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            byte[] body = BODY.getBytes(StandardCharsets.UTF_8);
            // The range is recorded before this check, so refused requests also appear in ranges.
            // A response length of -1 means no body is sent.
            if (path.equals("/missing")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // Drops the six-character "bytes=" prefix and the trailing "-": "bytes=8-" gives from
            // = 8. Only open-ended ranges of this form parse.
            int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
            // The declared length is what remains from the offset, e.g. 20 - 8 = 12 bytes with
            // status 206.
            exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/slow")) {
                    out.write(body, 0, 5);
                    out.flush();
                    halfSent.countDown();
                    release.await(5, TimeUnit.SECONDS);
                }
                // For /slow the offset is fixed at 5, so after the pause it sends bytes 5 to 19
                // (15 bytes). Other paths send from the range offset to the end.
                out.write(body, path.equals("/slow") ? 5 : from, body.length - (path.equals("/slow") ? 5 : from));
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Frees any /slow handler still waiting before stop(0), which does not wait for open
        // exchanges to finish.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /**
     * Each call builds a new task with its own DefaultHttpClient, the Robolectric application,
     * this recorder and the temp folder, so no connection state is shared between runs.
     */
    private HttpDownloadTask task(Recorder recorder) {
        return new HttpDownloadTask(1, RuntimeEnvironment.getApplication(), null, recorder, folder,
                new DefaultHttpClient());
    }

    @Test
    public void fetchesTheWholeFileAndGoesOnFromAPartOne() throws Exception {
        Recorder recorder = new Recorder();
        File target = new File(folder, "voice.zip");
        PointLong item = new PointLong();
        // A successful run returns true and fills the item from the response: position and length
        // both come to 20.
        assertTrue(task(recorder).run(url("/voice.zip"), target, item));
        assertEquals(BODY, new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        assertEquals(20, item.position);
        assertEquals(20, item.length);
        assertEquals("STARTED", recorder.events.get(0));
        // The 20-byte body arrives in a single read here, so exactly one progress report sits
        // between STARTED and the item's result.
        assertEquals("progress 20/20", recorder.events.get(1));
        assertEquals(List.of("done true", "SUCCEEDED"), recorder.events.subList(2, 4));

        // a file cut off after 8 bytes is fetched on from there
        File part = new File(folder, "part.zip");
        // Eight bytes already on disk plus position 8 make a partial download. The task must send
        // "bytes=8-", append the other 12 bytes and report the full length of 20.
        Files.write(part.toPath(), BODY.substring(0, 8).getBytes(StandardCharsets.UTF_8));
        PointLong resumed = new PointLong();
        resumed.position = 8;
        assertTrue(task(new Recorder()).run(url("/part.zip"), part, resumed));
        // Read from the end of the list because the first download's request was recorded too.
        assertEquals("bytes=8-", ranges.get(ranges.size() - 1));
        assertEquals(BODY, new String(Files.readAllBytes(part.toPath()), StandardCharsets.UTF_8));
        assertEquals(20, resumed.length);
    }

    @Test
    public void aRefusedOrCancelledRunEndsWithoutTheFile() throws Exception {
        Recorder refused = new Recorder();
        assertFalse(task(refused).run(url("/missing"), new File(folder, "missing"), new PointLong()));
        // A 404 produces no progress at all: only the start, a failed item and FAILED.
        assertEquals(List.of("STARTED", "done false", "FAILED"), refused.events);

        Recorder cancelled = new Recorder();
        HttpDownloadTask task = task(cancelled);
        PointLong item = new PointLong();
        // The canceller waits until the server has flushed five bytes and the item's position
        // shows the client holds them, then cancels mid-body. The wait on halfSent is bounded at 5
        // seconds, but the polling loop is not.
        Thread canceller = new Thread(() -> {
            try {
                halfSent.await(5, TimeUnit.SECONDS);
                while (item.position < 5) {
                    Thread.sleep(5);
                }
                task.cancel();
            } catch (InterruptedException ignored) {
            }
        });
        canceller.start();
        // run blocks this thread until the cancel makes it return false.
        assertFalse(task.run(url("/slow"), new File(folder, "slow"), item));
        canceller.join();
        assertTrue(task.isCancelled());
        assertEquals("CANCELLED", cancelled.events.get(cancelled.events.size() - 1));
        // Unlike the refused run, a cancelled run ends with CANCELLED and never reports a failed
        // item.
        assertFalse(cancelled.events.contains("done false"));
    }
}
