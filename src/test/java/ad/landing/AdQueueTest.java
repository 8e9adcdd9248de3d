package ad.landing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The shopping-ad queue's fetch. Its address, charset and signing key are hidden strings (all ""
 * here), so every fetch fails: what is tested is that failures back off.
 */
@RunWith(RobolectricTestRunner.class)
public class AdQueueTest {
    /**
     * Reads the private field "state" by reflection; renaming that field breaks this test, not the
     * build.
     */
    private static AdQueueState stateOf(AdQueue queue) throws Exception {
        Field field = AdQueue.class.getDeclaredField("state");
        field.setAccessible(true);
        return (AdQueueState) field.get(queue);
    }

    /** Runs the main looper until the fetch in flight has closed. */
    private static void awaitFetch(AdQueueState state, int failures) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s. The loop stops once nothing is loading and the
        // failure count has reached the target.
        for (int i = 0; i < 500 && (state.loading || state.failures < failures); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    @Test
    public void failedFetchesBackOffForFiveMinutes() throws Exception {
        AdQueue.init(RuntimeEnvironment.getApplication());
        AdQueue queue = AdQueue.getInstance();
        AdQueueState state = stateOf(queue);
        // Three calls in a row, each starting a fetch that fails and raises the count by one.
        for (int i = 1; i <= 3; i++) {
            assertNull(queue.nextAd());
            awaitFetch(state, i);
            assertEquals(i, state.failures);
        }

        long lastAttempt = state.lastAttempt;
        // Within the back-off no fetch starts: lastAttempt is unchanged and nothing is loading.
        assertNull(queue.nextAd());
        assertEquals(lastAttempt, state.lastAttempt);
        assertFalse(state.loading);

        // Moving the last attempt 6 minutes back passes the five-minute back-off. The count then
        // reads 1 after one more failure, so it starts over rather than reaching 4.
        state.lastAttempt -= 6 * 60 * 1000;
        assertNull(queue.nextAd());
        awaitFetch(state, 1);
        assertEquals(1, state.failures);
    }
}
