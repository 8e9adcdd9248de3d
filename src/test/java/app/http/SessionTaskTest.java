/*
 * Checks SessionTask's lifecycle and retry rules against a real loopback HTTP server, plus two
 * behaviours of Request2 and HttpHelper. startServer binds a SimpleHttpServer on a free local
 * port. Its handler answers every path with a fixed status and body and counts requests in hits.
 * RecordingSession logs open, succeeded, failed and closed in the order they run, and its default
 * try fetches the URL with HttpURLConnection. Tests call open(), then runUntilClosed pumps the
 * main looper until "closed" appears or 10 s pass. Finally they read the events, try counts and
 * session state. tearDown stops the server after each test.
 */
package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.SimpleHttpServer;

@RunWith(RobolectricTestRunner.class)
public class SessionTaskTest {
    private SimpleHttpServer server;
    /**
     * Atomic because the server's handler threads increment it.
     */
    private final AtomicInteger hits = new AtomicInteger();

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private String startServer(int status, String body) throws Exception {
        int port;
        // Port 0 asks the OS for a free loopback port; the socket is closed so the server can bind
        // that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
        // The "*" pattern matches every path, so the /books suffix of the URL is never checked.
        registry.register("*", (request, response, context) -> {
            hits.incrementAndGet();
            response.setStatusCode(status);
            response.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
        });
        server = new SimpleHttpServer(port);
        // Two worker threads serve requests; start must report success before the URL is handed
        // out.
        assertTrue(server.start(Executors.newFixedThreadPool(2), null, null, null, registry, null, null));
        return "http://127.0.0.1:" + port + "/books";
    }

    private static String fetch(String url) throws IOException {
        // getInputStream throws IOException for a 500 status, which is how the error test produces
        // a network fault.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /** A session that records its callbacks, in order, as the main thread sees them. */
    private static class RecordingSession extends SessionTask {
        /**
         * Synchronized because callbacks may be added on another thread while the test thread
         * reads.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        final AtomicInteger tries = new AtomicInteger();
        final String url;
        /**
         * volatile because it is written by the thread running onSessionTry and read by the test
         * thread.
         */
        volatile String body;

        RecordingSession(RequestOptions options, String url) {
            super(options);
            this.url = url;
        }

        @Override
        protected void onSessionOpen() {
            events.add("open");
        }

        @Override
        protected void onSessionTry() throws Exception {
            tries.incrementAndGet();
            body = fetch(url);
        }

        @Override
        protected void onSessionSucceeded() {
            // Success is delivered on the main looper, which is why runUntilClosed must idle it.
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            events.add("succeeded");
        }

        @Override
        protected void onSessionFailed() {
            events.add("failed");
        }

        @Override
        protected void onSessionClosed() {
            events.add("closed");
        }
    }

    private static void runUntilClosed(RecordingSession session) throws InterruptedException {
        // Polls for at most 10 s. On timeout it returns and the event assertions report the
        // problem.
        long deadline = System.currentTimeMillis() + 10000;
        while (!session.events.contains("closed") && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static RequestOptions queue(String name) {
        // Each test uses its own queue name; only the two sessions of the serial test share one.
        return new RequestOptions.RequestOptionsBuilder().setQueueName(name).build();
    }

    @Test
    public void fetchesFromALoopbackServerAndSucceeds() throws Exception {
        RecordingSession session = new RecordingSession(queue("fetch"), startServer(200, "[1,2]"));
        session.open();
        runUntilClosed(session);

        assertEquals(List.of("open", "succeeded", "closed"), session.events);
        // The single try stored the server's body.
        assertEquals("[1,2]", session.body);
        assertEquals(SessionTask.SessionState.SUCCEEDED, session.getSessionState());
        assertTrue(session.getIsClosed());
    }

    @Test
    public void aServerErrorIsTriedAgainThenFails() throws Exception {
        RecordingSession session = new RecordingSession(queue("error"), startServer(500, "down"));
        session.open();
        runUntilClosed(session);

        assertEquals(List.of("open", "failed", "closed"), session.events);
        // A 500 makes fetch throw IOException, a network fault, so the try repeats MAX_TRIES
        // times. Each try reaches the server once, so hits matches.
        assertEquals(SessionTask.MAX_TRIES, session.tries.get());
        assertEquals(SessionTask.MAX_TRIES, hits.get());
        assertEquals(SessionTask.SessionState.FAILED, session.getSessionState());
    }

    @Test
    public void aFaultOtherThanTheNetworkIsNotTriedAgain() throws Exception {
        RecordingSession session = new RecordingSession(queue("parse"), "") {
            @Override
            protected void onSessionTry() throws Exception {
                tries.incrementAndGet();
                // Not an IOException, so the session fails after this one try.
                throw new IllegalStateException("bad answer");
            }
        };
        session.open();
        runUntilClosed(session);

        assertEquals(1, session.tries.get());
        assertEquals(List.of("open", "failed", "closed"), session.events);
    }

    @Test
    public void aClosedSessionNeitherSucceedsNorFails() throws Exception {
        CountDownLatch trying = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        RecordingSession session = new RecordingSession(queue("closing"), "") {
            @Override
            protected void onSessionTry() throws Exception {
                trying.countDown();
                // Holds the worker inside the try so that the test can close the session mid-try.
                release.await();
            }
        };
        session.open();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(trying.await(5, TimeUnit.SECONDS));
        // Closing during the try: once the try returns, neither succeeded nor failed runs, and the
        // state stays UNFINISHED.
        session.close();
        release.countDown();
        runUntilClosed(session);
        // The extra wait and idle let any late success callback show up before the check.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("open", "closed"), session.events);
        assertEquals(SessionTask.SessionState.UNFINISHED, session.getSessionState());
    }

    @Test
    public void sessionsOfOneQueueRunOneAfterAnother() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger running = new AtomicInteger();
        AtomicInteger overlaps = new AtomicInteger();
        List<RecordingSession> sessions = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            sessions.add(new RecordingSession(queue("serial"), "") {
                @Override
                protected void onSessionTry() throws Exception {
                    // Counts every entry that finds another try already running.
                    if (running.incrementAndGet() > 1) {
                        overlaps.incrementAndGet();
                    }
                    // Nothing counts release down, so each try holds for the full 200 ms. That is
                    // long enough for a parallel session to overlap if the queue allowed it.
                    release.await(200, TimeUnit.MILLISECONDS);
                    running.decrementAndGet();
                }
            });
        }
        for (RecordingSession session : sessions) {
            session.open();
        }
        for (RecordingSession session : sessions) {
            runUntilClosed(session);
        }

        // Zero overlaps: the shared queue name made the two tries run one after the other.
        assertEquals(0, overlaps.get());
        for (RecordingSession session : sessions) {
            assertEquals(List.of("open", "succeeded", "closed"), session.events);
        }
    }

    @Test
    public void aRequestRebuiltFromItsBuilderKeepsItsFileAndTag() {
        File upload = new File("cover.jpg");
        Request2 request = new RequestBuilder().setUrl("http://127.0.0.1/upload").setFile(upload).setTag("cover").build();

        // toBuilder carries the file and the tag, and setting a body does not drop them.
        Request2 rebuilt = request.toBuilder().setBody(new byte[] {1}).build();

        assertEquals(upload, rebuilt.getFile());
        assertEquals("cover", rebuilt.getTag());
    }

    @Test
    public void aDownloadThatMayNotOverwriteKeepsTheFileThatIsThere() throws Exception {
        File file = File.createTempFile("kept", ".txt");
        java.nio.file.Files.writeString(file.toPath(), "kept");
        String url = startServer(200, "new");

        // With overwrite false and a file already present, downloadFile returns true without any
        // request. The content stays "kept" and hits stays 0.
        assertTrue(new HttpHelper(new RecordingSession(queue("keep"), url)).downloadFile(url, file, false));
        assertEquals("kept", java.nio.file.Files.readString(file.toPath()));
        assertEquals(0, hits.get());
        file.delete();
    }

    @Test
    public void requestsThroughTheSessionMeetTheHiddenMethodName() throws Exception {
        // The request method is a hidden string (""), which no HTTP connection accepts: the
        // session's own execute() fails as a network fault, is tried again and then fails.
        String url = startServer(200, "ok");
        RecordingSession session = new RecordingSession(queue("execute"), url) {
            @Override
            protected void onSessionTry() throws Exception {
                tries.incrementAndGet();
                body = new HttpHelper(this).fetchString(url);
            }
        };
        session.open();
        runUntilClosed(session);

        assertEquals(List.of("open", "failed", "closed"), session.events);
        assertEquals(SessionTask.MAX_TRIES, session.tries.get());
        // No request ever reached the server, even after all the tries.
        assertFalse(hits.get() > 0);
    }
}
