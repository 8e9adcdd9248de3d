/*
 * Robolectric tests of LoginApi's sign-in. The first test overrides execute to record the
 * request's parameter values and then throw, so it can check what login sends without any network.
 * The second starts a local HTTP server, points AppConfig's base URL at it and runs login inside a
 * SessionTask. It then waits for the session to end and asserts that the session failed while the
 * server counted no request.
 */
package account.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.api.book.AppConfig;
import app.http.HttpResponse;
import app.http.Request2;
import app.http.SessionTask;
import app.privacy.AppLaunch;
import server.SimpleHttpServer;

/** Signing in with an e-mail and a password goes to the account server, under the app's settings. */
@RunWith(RobolectricTestRunner.class)
public class LoginApiTest {

    @Test
    public void aSignInCarriesTheEmailAndThePassword() throws Exception {
        AppLaunch.launchAndAgree();
        final List<String> sent = new ArrayList<>();
        try {
            // A null session is passed because the overridden execute never needs one.
            new LoginApi(null) {
                @Override
                public HttpResponse execute(Request2 request) throws Exception {
                    request.getParams().forEach(param -> sent.add(param.getValue()));
                    // Throwing ends login right after the parameters are recorded; the empty catch
                    // below expects this exception.
                    throw new java.io.IOException("not sent");
                }
            }.login("reader@example.com", "secret");
        } catch (java.io.IOException expected) {
        }
        // The order is checked too: the e-mail value is sent before the password value.
        assertEquals(List.of("reader@example.com", "secret"), sent);
    }

    /** The request's method and header are hidden strings: the sign-in is refused before it leaves. */
    @Test
    public void aSignInIsRefusedBeforeItReachesTheAccountServer() throws Exception {
        AppLaunch.launchAndAgree();
        int port;
        // Binding port 0 on loopback and closing the socket at once yields a free port number for
        // the server to use.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        final AtomicInteger hits = new AtomicInteger();
        HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
        // The handler matches every path and only counts, so hits stays 0 only if no request at
        // all arrives.
        registry.register("*", (request, response, context) -> hits.incrementAndGet());
        SimpleHttpServer server = new SimpleHttpServer(port);
        assertTrue(server.start(Executors.newFixedThreadPool(2), null, null, null, registry, null, null));
        AppConfig.get().setBaseUrl("http://localhost:" + port);
        try {
            SessionTask session = new SessionTask() {
                @Override
                protected void onSessionTry() throws Exception {
                    new LoginApi(this).login("reader@example.com", "secret");
                }
            };
            session.open();
            // Polls at most 200 times with 50 ms sleeps, about 10 seconds, running main-looper
            // tasks each time so the session's callbacks can finish and change its state.
            for (int i = 0; i < 200 && session.getSessionState() == SessionTask.SessionState.UNFINISHED; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertEquals(SessionTask.SessionState.FAILED, session.getSessionState());
            assertEquals(0, hits.get());
        } finally {
            // Stopped in finally so the port and threads are released even when an assertion
            // fails.
            server.stop();
        }
    }
}
