/*
 * Opens a book and checks the time-and-battery view over its pages. The test launches the app past
 * the privacy dialog, writes a small text file into the app's files directory and opens it as a
 * book through the reader feature. It polls the main looper until the reader has built its
 * time-and-battery view, and checks that the view sits directly inside the pages frame. It then
 * sends a battery broadcast with a charge of 40 and reads the view's battery drawable to see that
 * this level reached it.
 */
package app.reader.core.ui.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import app.book.model.PageRange;
import app.privacy.AppLaunch;
import app.privacy.MainActivity;
import app.reader.core.ui.ReaderFeature;
import framework.page.FeatureHost;

/** The time and battery over a book's pages: the battery's charge comes from the system's broadcast. */
@RunWith(RobolectricTestRunner.class)
public class TimeBatteryTest {
    @Before
    public void mountStorage() {
        // Runs before each test, so Robolectric already reports external storage as mounted when
        // the app starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void aBooksPagesShowTheBatteryAtItsBroadcastCharge() throws Exception {
        MainActivity activity = (MainActivity) AppLaunch.launchAndAgree().get();
        File file = new File(activity.getFilesDir(), "battery.txt");
        Files.write(file.toPath(), "text".getBytes());
        FeatureHost.from(activity).queryFeature(ReaderFeature.class).openBook(PageRange.getInstance().loadBook(file));
        BookReaderView reader = activity.getContentController().getReader();
        // Polls at most 500 times, 10 ms apart, for about five seconds of real time. Each round
        // idles the main looper so posted layout work can run, and the loop ends as soon as the
        // view exists.
        for (int i = 0; i < 500 && reader.getTimeBatteryView() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        TimeBatteryView status = reader.getTimeBatteryView();
        assertNotNull(status);
        assertSame(reader.getPagesView().getPagesFrameView(), status.getParent());

        // The battery broadcast's action and level key are hidden strings: the test sends them as "".
        activity.sendBroadcast(new Intent("").putExtra("", 40));
        // Idling hands the queued broadcast to its receivers before the drawable is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The drawable sits in a private field, so reflection with setAccessible opens it for the
        // level check.
        Field battery = TimeBatteryView.class.getDeclaredField("batteryDrawable");
        battery.setAccessible(true);
        assertEquals(40, ((BatteryDrawable) battery.get(status)).getBatteryLevel());
    }
}
