/*
 * Checks the upload mark by drawing it onto a Canvas subclass that records the calls it receives.
 * Each clipRect adds the clip in short form, and each drawRect adds its paint colour in hex
 * without drawing anything. Comparing these lists shows the fill clipped to the part the level
 * covers, then the arrow, and shows nothing drawn while the device is not interactive.
 */
package app.bookshelf.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The upload mark of a book being uploaded: its background fills with the progress (level), its arrow runs. */
@RunWith(RobolectricTestRunner.class)
public class LoadingDrawableTest {
    /**
     * Colours are compared as Integer.toHexString of the paint's ARGB value, which drops leading
     * zeros.
     */
    private static final String FILL = "80ed6c00";
    private static final String ARROW = "ffffffff";
    private final Context context = RuntimeEnvironment.getApplication();

    /** The clips and the colours of the rectangles that the mark draws (its placeholders are solid rectangles). */
    private static List<String> drawn(LoadingDrawable mark) {
        final List<String> seen = new ArrayList<>();
        // A 100 by 100 bitmap backs the canvas, so the real clipRect still runs after the clip is
        // recorded.
        mark.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public boolean clipRect(Rect rect) {
                seen.add(rect.toShortString());
                return super.clipRect(rect);
            }

            @Override
            public void drawRect(RectF rect, Paint paint) {
                // Only the paint colour is recorded; the rectangle itself is not drawn.
                seen.add(Integer.toHexString(paint.getColor()));
            }
        });
        return seen;
    }

    @Test
    public void theProgressFillsTheBackgroundFromTheBottomUnderTheArrowWhichRunsTillStopped() {
        LoadingDrawable mark = new LoadingDrawable(context);
        mark.setBounds(0, 0, 100, 100);
        // At level 0 only the arrow is drawn, with no clip and no fill.
        assertEquals(Collections.singletonList(ARROW), drawn(mark));
        // setLevel returns true when the drawable reports that the level change altered it.
        assertTrue(mark.setLevel(5000));
        // Level 5000 of the 10000 maximum fills half the mark: the clip runs from y 50 down to the
        // bottom at 100, then the fill and the arrow are drawn.
        assertEquals(Arrays.asList("[0,50][100,100]", FILL, ARROW), drawn(mark));

        mark.start();
        assertTrue(mark.isRunning());
        mark.stop();
        assertFalse(mark.isRunning());
    }

    @Test
    public void nothingIsDrawnWhileTheScreenIsOff() {
        LoadingDrawable mark = new LoadingDrawable(context);
        mark.setBounds(0, 0, 100, 100);
        mark.setLevel(10000);
        // The power service is made non-interactive, the state in which the mark draws nothing.
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        assertTrue(drawn(mark).isEmpty());
    }
}
