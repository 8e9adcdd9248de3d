/*
 * Stands up a JDK HttpServer on the loopback address and launches the app past its consent. It
 * points AppConfig's base url at that server and asks PelnofenSession for two programs' urls. The
 * callback's map lands in got, which the test polls while idling the main looper, and then it
 * checks one entry per program id.
 */
package pelnofen.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.api.book.AppConfig;
import app.book.model.PageRequest;
import app.privacy.AppLaunch;
import app.privacy.PrivacyManager2;

/** The partner audio session, installed by the app, asks the partner's server (here on this machine) for programs. */
@RunWith(RobolectricTestRunner.class)
public class PelnofenSessionTest {
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Each program gets its own result: its url, or the server's error code. */
    @Test
    public void programUrlsGiveOneResultPerProgram() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/programs/7/", exchange -> {
            // Only program 1's editions path is known. Any other path under /programs/7/, such as
            // program 2's, gets a 404 with no body, since a length of -1 sends none.
            boolean known = exchange.getRequestURI().getPath().equals("/programs/7/1/editions");
            byte[] body = "{\"editions\":[{\"url\":[\"http://localhost/one.mp3\"]}]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(known ? 200 : 404, known ? body.length : -1);
            if (known) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        AppLaunch.launchAndAgree();
        PrivacyManager2.getInstance().agree();
        AppConfig.get().setBaseUrl("http://localhost:" + server.getAddress().getPort());

        AtomicReference<Map<String, PageRequest>> got = new AtomicReference<>();
        PelnofenSession.requestProgramUrls("7", Arrays.asList("1", "2"), result -> got.set((Map<String, PageRequest>) result));
        // Polls for at most 10 s, idling the main looper on each pass so that a result posted
        // there is delivered.
        for (long end = System.currentTimeMillis() + 10000; got.get() == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull(got.get());
        assertEquals(2, got.get().size());
        assertEquals("http://localhost/one.mp3", got.get().get("1").url);
        // A found program carries status code 0, while the server's 404 comes through for program
        // 2.
        assertEquals(0, got.get().get("1").headers.statusCode);
        assertEquals(404, got.get().get("2").headers.statusCode);
        assertNotNull(PelnofenSession.getInstance().getDeviceId());
    }
}
