/*
 * Starts SimpleHttpServer on a free loopback port with one handler that answers every path with a
 * fixed body. The tests talk to it over a plain socket or HttpURLConnection: a good request gets
 * 200 and the body, a garbage request line gets a 400 status line, and stop closes the port.
 * tearDown stops whatever server a test left in the server field.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimpleHttpServerTest {
    private SimpleHttpServer server;

    /**
     * Binds port 0 on loopback and returns the port the system gave; try-with-resources closes the
     * socket before returning, so the server can bind that port.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** A loopback server that answers every path with {@code body}. */
    static SimpleHttpServer startServer(String body, boolean withExecutor) throws Exception {
        HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
        // In HttpRequestHandlerRegistry the pattern "*" matches every request path.
        registry.register("*", (request, response, context) ->
                response.setEntity(new StringEntity(body, StandardCharsets.UTF_8)));
        SimpleHttpServer server = new SimpleHttpServer(freePort());
        // The executor is a two-thread pool or null, the case the last test calls the default
        // executor; start must return true or the test fails here.
        assertTrue(server.start(withExecutor ? Executors.newFixedThreadPool(2) : null,
                null, null, null, registry, null, null));
        return server;
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void answersARequestOnLoopback() throws Exception {
        server = startServer("pong", true);
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://127.0.0.1:" + server.getPort() + "/ping").openConnection();
        assertEquals(200, connection.getResponseCode());
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            // The body "pong" has no line break, so one readLine gets all of it.
            assertEquals("pong", reader.readLine());
        }
    }

    @Test
    public void refusesAMalformedRequest() throws Exception {
        server = startServer("pong", true);
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getPort())) {
            OutputStream out = socket.getOutputStream();
            out.write("NOT A REQUEST\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            String status = reader.readLine();
            // The status line is also the failure message; the spaces around 400 keep other
            // numbers in the line from matching.
            assertTrue(status, status.startsWith("HTTP/") && status.contains(" 400 "));
        }
    }

    @Test
    public void stopsWithTheDefaultExecutorAndClosesThePort() throws Exception {
        server = startServer("pong", false);
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://127.0.0.1:" + server.getPort() + "/").openConnection();
        assertEquals(200, connection.getResponseCode());
        server.stop();
        try {
            // Connecting after stop must throw ConnectException; if it connects instead, the
            // socket is closed and the test fails.
            new Socket(InetAddress.getLoopbackAddress(), server.getPort()).close();
            fail("the port still takes connections");
        } catch (ConnectException expected) {
            // closed
        }
        // Already stopped, so it is cleared to keep tearDown from stopping it a second time.
        server = null;
    }
}
