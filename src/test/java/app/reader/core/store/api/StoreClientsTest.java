/*
 * Runs store and cloud-file clients against a local HTTP server that counts every request and
 * answers each one with 403 and a "{}" body. The app's base URL is set to that server, so any call
 * that reaches the network shows up in hits. Store calls run inside a SessionTask whose end state
 * the test polls, while the cloud client is called directly and must throw. The server is stopped
 * after each test.
 */
package app.reader.core.store.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.xiaomi.accountsdk.account.data.ExtendedAuthToken;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.zalratec.app.books.api.PageContent;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.api.book.AppConfig;
import app.cloud.files.api.AccountCloudClient;
import app.http.SessionTask;
import app.login.core.AccountSnapshot;
import app.privacy.AppLaunch;
import server.SimpleHttpServer;

/**
 * The store clients and the cloud files, called on the started app against a server on this
 * machine that refuses every request (403).
 */
@RunWith(RobolectricTestRunner.class)
public class StoreClientsTest {
    private SimpleHttpServer server;
    /**
     * aRefusedStoreCallFailsItsSession expects 0 here and the cloud test expects 1.
     */
    private final AtomicInteger hits = new AtomicInteger();

    @Before
    public void startAppAndServer() throws Exception {
        AppLaunch.launchAndAgree();
        int port;
        // Port 0 makes ServerSocket pick a free loopback port; the socket is closed at once so
        // SimpleHttpServer can bind the same number.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
        // "*" sends every path to this one handler.
        registry.register("*", (request, response, context) -> {
            hits.incrementAndGet();
            response.setStatusCode(403);
            response.setEntity(new StringEntity("{}", StandardCharsets.UTF_8));
        });
        server = new SimpleHttpServer(port);
        // start must report success; the null arguments are passed as they stand.
        assertTrue(server.start(Executors.newFixedThreadPool(2), null, null, null, registry, null, null));
        AppConfig.get().setBaseUrl("http://127.0.0.1:" + port);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the call in a session and waits for how the session ended. */
    private static SessionTask.SessionState run(final StoreCall call) throws Exception {
        SessionTask session = new SessionTask() {
            @Override
            protected void onSessionTry() throws Exception {
                call.run(this);
            }
        };
        session.open();
        // Each turn idles the main looper so anything the session posts there runs. The loop stops
        // once the state leaves UNFINISHED, or after 200 turns of 50 ms (about 10 s), and then
        // UNFINISHED is returned.
        for (int i = 0; i < 200 && session.getSessionState() == SessionTask.SessionState.UNFINISHED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return session.getSessionState();
    }

    private interface StoreCall {
        void run(SessionTask session) throws Exception;
    }

    /** The store's request method is a hidden string: each call is refused before it leaves. */
    @Test
    public void aRefusedStoreCallFailsItsSession() throws Exception {
        assertEquals(SessionTask.SessionState.FAILED,
                run(session -> new PageHit(session, null).fetchAuthorInfo("1")));
        assertEquals(SessionTask.SessionState.FAILED,
                run(session -> new PageContent(session, AccountSnapshot.EMPTY).fetchTotalCount()));
        // Both sessions failed without a single request reaching the server.
        assertEquals(0, hits.get());
    }

    @Test
    public void aCloudFilesCallThatTheServerRefusesThrows() throws Exception {
        AccountCloudClient client = new AccountCloudClient("user", new ExtendedAuthToken("token", "security"), "space");
        try {
            // A 403 is expected to surface as AccessDeniedException; reaching fail() means the
            // call returned.
            client.fetchInfo();
            fail();
        } catch (AccessDeniedException expected) {
        }
        // The cloud call did reach the server, exactly once.
        assertEquals(1, hits.get());
    }
}
