/*
 * Checks the shared MarketDownloadManager in two ways. A real requestDownload whose signing fails
 * must reach the listener's onFailure once and onSuccess never. Listeners registered under a
 * package name must hear notifySuccess or notifyFailure for that package. The first test polls the
 * main looper for up to 15 seconds because its result arrives later.
 */
package ad.landing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Installing an advertised app through the market: the manager that the app starts with. */
@RunWith(RobolectricTestRunner.class)
public class MarketDownloadTest {
    @Test
    public void aDownloadWhoseSigningFailsTellsTheListener() throws Exception {
        MarketDownloadManager manager = MarketDownloadManager.getInstance();
        assertNotNull(manager);
        final AtomicInteger failures = new AtomicInteger();
        final AtomicInteger successes = new AtomicInteger();
        manager.requestDownload("org.example.game", "reader", new MarketDownloadListener() {
            @Override
            public void onSuccess() {
                successes.incrementAndGet();
            }

            @Override
            public void onFailure() {
                failures.incrementAndGet();
            }
        });
        long deadline = System.currentTimeMillis() + 15000;
        // The loop ends as soon as either counter moves, or at the deadline.
        while (failures.get() + successes.get() == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, failures.get());
        assertEquals(0, successes.get());
    }

    @Test
    public void theMarketsResultReachesEachListenerOfThePackageOnce() {
        MarketDownloadManager manager = MarketDownloadManager.getInstance();
        final AtomicInteger done = new AtomicInteger();
        final AtomicInteger failed = new AtomicInteger();
        MarketDownloadListener listener = new MarketDownloadListener() {
            @Override
            public void onSuccess() {
                done.incrementAndGet();
            }

            @Override
            public void onFailure() {
                failed.incrementAndGet();
            }
        };
        // The same listener is added twice for one package and once for another. The assertions
        // fix the totals the two notifySuccess calls may produce, whatever the manager does with
        // the repeated add.
        manager.addListener("org.example.game", listener);
        manager.addListener("org.example.game", listener);
        manager.addListener("org.example.other", listener);

        manager.notifySuccess("org.example.game");
        manager.notifySuccess("org.example.game");
        assertEquals(2, done.get());

        // A failure for the other package reaches the listener registered there once.
        manager.notifyFailure("org.example.other");
        assertEquals(1, failed.get());
    }
}
