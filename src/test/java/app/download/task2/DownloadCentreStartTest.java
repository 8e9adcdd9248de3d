package app.download.task2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.duokan.reader.DkApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import app.download.task.DownloadManager;
import app.privacy.AppLaunch;
import app.reader.domain.personal.downloads.DownloadTaskManager;

/**
 * The app's start reaches the download centre: the app starts its download database, whose file
 * name is hidden, so the centre stops there and the app goes on to its main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCentreStartTest {

    @Test
    public void theStartReachesTheDownloadCentreAndGoesOnWithoutIt() {
        Activity main = AppLaunch.launchAndAgree().get();
        assertFalse(main.isFinishing());
        assertEquals(DkApp.get().getMainActivityClass(), main.getClass());
        // Neither manager exists, because the centre stopped during the start.
        assertNull(DownloadManager.getInstance());
        assertNull(DownloadTaskManager.getInstance());
        // The first line DkApp logs gives the reason the centre stopped, and the database path
        // lookup appears in its message.
        String log = ShadowLog.getLogsForTag("DkApp").get(0).msg;
        assertTrue(log, log.startsWith("no download centre") && log.contains("ContextImpl.getDatabasePath"));

        // the notifications' actions come to the service that the manifest names
        Context context = DkApp.get();
        // Checks only that the manifest declares the service, not that it runs.
        assertNotNull(context.getPackageManager().resolveService(new Intent(context, TtsIntentService.class), 0));
    }
}
