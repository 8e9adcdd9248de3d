/*
 * Robolectric tests of the shared HTTP clients, which are already set up when a test starts, and
 * of redirect checks. getClient keeps one client per id, and RedirectUtils accepts web schemes in
 * any letter case and percent-escapes a trimmed location.
 */
package app.privacy.common.util.http;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpClientManagerTest {
    @Test
    public void theAppStartSetsUpTheClientsAndAnIdKeepsItsClient() {
        assertTrue(HttpClientManager.isInitialized());
        HttpClientManager manager = HttpClientManager.getInstance();

        DefaultHttpClient client = manager.getClient("downloads");
        assertNotNull(client);
        // A second call with the same id returns the same instance, and another id gets its own.
        assertSame(client, manager.getClient("downloads"));
        assertNotSame(client, manager.getClient("covers"));
    }

    @Test
    public void redirectsOnlyToWebAddressesWithUnsafeCharactersEscaped() {
        assertTrue(RedirectUtils.isInvalidLocation(""));
        assertTrue(RedirectUtils.isInvalidLocation("ftp://127.0.0.1/a"));
        assertFalse(RedirectUtils.isInvalidLocation("HTTPS://127.0.0.1/a"));
        // The surrounding spaces are trimmed, the inner space becomes %20, and the non-ASCII
        // character becomes its three UTF-8 bytes.
        org.junit.Assert.assertEquals("http://127.0.0.1/a%20b%E4%B9%A6",
                RedirectUtils.resolveLocation(null, " http://127.0.0.1/a b\u4e66 "));
    }
}
