/*
 * Drives the reading brightness panel through the real UI. After consent, a short text file is
 * written and opened as a book. A tap in the middle of the pages opens the reading menu, and its
 * brightness button shows the options panel. The test then checks how the seek bar, the system
 * brightness switch and the slide animation toggle change the reader's modes and the window's
 * brightness.
 */
package app.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import app.book.model.PageRange;
import app.reader.core.ui.ReaderFeature;
import app.reader.core.ui.reading.AnimationMode;
import app.reader.core.ui.reading.BookReaderView;
import app.reader.core.ui.reading.BrightnessOptionsView;
import app.reader.res.AppResources;
import framework.page.BrightnessMode;
import framework.page.FeatureHost;

/** The brightness options, opened from the menu of a text book opened on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class BrightnessOptionsTest {
    @Test
    public void theSeekBarSetsTheWindowsBrightnessUntilSystemBrightnessIsPickedAndTheSlideAnimationToggles() throws Exception {
        // External storage is reported as mounted before launch, so the app starts in that state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = (MainActivity) AppLaunch.launchAndAgree().get();
        File file = new File(activity.getFilesDir(), "light.txt");
        Files.write(file.toPath(), "Some text to read.".getBytes());
        FeatureHost.from(activity).queryFeature(ReaderFeature.class).openBook(PageRange.getInstance().loadBook(file));
        final BookReaderView reader = activity.getContentController().getReader();
        // Waits until the first page tile is ready, so the pages view has its size for the tap
        // below.
        ReaderTest.waitFor(() -> reader.getCurrentTile() != null && reader.getCurrentTile().isReady());
        View pages = reader.getPagesView().getPagesFrameView();
        // A tap in the centre of the pages opens the reading menu, whose brightness button is
        // clicked next.
        ReaderTest.tap(pages, pages.getWidth() / 2f, pages.getHeight() / 2f);
        reader.getMenu().getContentView().findViewById(AppResources.IdRes.reading__panel_buttons__brightness).performClick();
        assertTrue(reader.getShownPanel() instanceof BrightnessOptionsView);
        View panel = reader.getShownPanel().getContentView();

        // Touching the bar takes the brightness over from the system; its far end is the brightest.
        SeekBar bar = panel.findViewById(AppResources.IdRes.reading__reading_options_view__seek_brightness);
        // Calling the bar's listener directly stands for a drag without synthesizing touch events.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        assertEquals(BrightnessMode.MANUAL, reader.getBrightnessMode());
        listener.onProgressChanged(bar, 1000, true);
        // Progress 1000 gives a window brightness of 1.0, the brightest value.
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0.001f);

        panel.findViewById(AppResources.IdRes.reading__reading_options_view__auto_brightness).performClick();
        assertEquals(BrightnessMode.SYSTEM, reader.getBrightnessMode());
        // BRIGHTNESS_OVERRIDE_NONE is -1 and means the window follows the system brightness.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.getWindow().getAttributes().screenBrightness, 0.001f);

        View slide = panel.findViewById(AppResources.IdRes.reading__reading_options_view__slide_show_anim);
        slide.performClick();
        // Each click flips between SIMPLE and NONE, and the view's selected flag follows the
        // state.
        assertEquals(AnimationMode.SIMPLE, reader.getGestureState());
        assertTrue(slide.isSelected());
        slide.performClick();
        assertEquals(AnimationMode.NONE, reader.getGestureState());
        assertFalse(slide.isSelected());
    }
}
