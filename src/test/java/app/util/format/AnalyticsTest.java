package app.util.format;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.net.ProtocolException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import app.privacy.AppLaunch;
import app.privacy.PrivacyManager2;

/**
 * The statistics that the app's start sets going: nothing is uploaded before the user agrees to
 * the app's use of the web, nor once the consent is taken back; after agreeing, going to the
 * background sends what was collected, in one upload. (The upload's request method is a hidden
 * string, so each try is refused before it leaves, and the failed upload is what the test sees.)
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /** The uploads that failed so far: sessions that gave up on a refused request. */
    private static long failedUploads() {
        return ShadowLog.getLogsForTag("SessionTask").stream()
                .filter(log -> log.throwable instanceof ProtocolException).count();
    }

    /** Lets the app's work run for the time that an upload's tries take. */
    private static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void nothingUploadsBeforeConsentAndGoingToTheBackgroundUploadsOnce() throws Exception {
        ActivityController<? extends Activity> controller = AppLaunch.launch();
        controller.pause().stop();
        runFor(2000);
        assertEquals(0, failedUploads());

        controller.start().resume();
        AppLaunch.agree();
        long before = failedUploads();
        controller.pause().stop();
        runFor(3000);

        assertEquals(before + 1, failedUploads());
    }

    @Test
    public void aTimingStartedAfterConsentIsWithdrawnIsNotUploaded() throws Exception {
        AppLaunch.launchAndAgree();
        runFor(3000);
        PrivacyManager2.getInstance().decline();
        long before = failedUploads();

        StatCollector.getInstance().startTiming();
        runFor(3000);

        assertEquals(before, failedUploads());
    }
}
