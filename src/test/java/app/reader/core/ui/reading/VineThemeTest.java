/*
 * Checks the vine themes' tiled paper in two ways. The first test opens a book and taps the middle
 * of the pages to bring up the reading menu, then opens the theme panel and picks the first vine
 * swatch. It then expects the renderer to be THEME17, the pages' background to be a
 * TiledBitmapDrawable bound to the reader's animator, and the background's corner pixel to match
 * that theme's colour. The second test builds a TiledBitmapDrawable straight from the reading
 * prefs and two vine tiles, then samples four pixels to check the order in which the tiles
 * alternate. Both tests read colours through the pixel helper, which renders any drawable into a
 * fresh bitmap.
 */
package app.reader.core.ui.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import app.book.model.PageRange;
import app.privacy.AppLaunch;
import app.privacy.MainActivity;
import app.reader.core.ui.ReaderFeature;
import app.reader.res.AppResources;
import framework.page.FeatureHost;

/** The vine themes' paper: a tile repeated over the pages (TiledBitmapDrawable). */
@RunWith(RobolectricTestRunner.class)
public class VineThemeTest {
    /**
     * Sets the drawable's bounds to the whole bitmap, draws it into a new ARGB_8888 bitmap and
     * returns the packed ARGB colour at (x, y). The point must lie inside width by height, or
     * getPixel throws.
     */
    private static int pixel(Drawable drawable, int width, int height, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    public void aVineThemePickedInTheThemePanelTilesItsPaperUnderThePages() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = (MainActivity) AppLaunch.launchAndAgree().get();
        File file = new File(activity.getFilesDir(), "vine.txt");
        Files.write(file.toPath(), "Under the vine.".getBytes());
        FeatureHost.from(activity).queryFeature(ReaderFeature.class).openBook(PageRange.getInstance().loadBook(file));
        BookReaderView reader = activity.getContentController().getReader();
        // Waits at most 500 rounds of 10 ms for the reader's current tile to exist and report
        // ready, so the paper can be tiled before the theme is picked.
        for (int i = 0; i < 500 && (reader.getCurrentTile() == null || !reader.getCurrentTile().isReady()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View pages = reader.getPagesView().getPagesFrameView();
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same centre point, 50 ms apart, make a single tap. The menu this
        // tap brings up is the one whose theme button is clicked next.
        pages.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pages.getWidth() / 2f, pages.getHeight() / 2f, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, pages.getWidth() / 2f, pages.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
        reader.getMenu().getContentView().findViewById(AppResources.IdRes.reading__panel_buttons__theme).performClick();
        ViewGroup vineBar = (ViewGroup) reader.getShownPanel().getContentView().findViewById(AppResources.IdRes.reading__reading_options_view__theme_bar_vine);

        // The vine bar starts at the seventeenth theme.
        vineBar.getChildAt(0).performClick();
        assertEquals(ReadingTheme.THEME17, reader.getPageRenderer());
        Drawable paper = pages.getBackground();
        assertTrue(paper instanceof TiledBitmapDrawable);
        assertSame(reader.getAnimator(), ((TiledBitmapDrawable) paper).host);
        int color = reader.getAnimator().getThemeColor(ReadingTheme.THEME17);
        // The pixel at (19, 19) of a 20 by 20 render is the bottom-right corner, so the whole tile
        // width has been drawn.
        assertEquals(color, pixel(paper, 20, 20, 19, 19));
        assertTrue(((ThemeSwatchView) vineBar.getChildAt(0)).getSwatch() instanceof TiledBitmapDrawable);
    }

    @Test
    public void theTilesTakeTurnsAlongEachRowAndTheNextRowGoesOnFromTheLastTurn() {
        ReadingPrefs prefs = new ReadingPrefs(org.robolectric.RuntimeEnvironment.getApplication(), null);
        int first = prefs.getThemeColor(ReadingTheme.THEME13);
        int second = prefs.getThemeColor(ReadingTheme.THEME14);
        TiledBitmapDrawable paper = new TiledBitmapDrawable(prefs, AppResources.DrawableIds.reading__reading_themes_vine_1,
                AppResources.DrawableIds.reading__reading_themes_vine_2);
        // Tiles of 8 pixels: tiles 0 and 1 in the first row; the row's end counts one more, so
        // the second row holds tiles 3 and 4.
        assertEquals(first, pixel(paper, 16, 16, 2, 2));
        // With 8-pixel tiles on a 16 by 16 render, the point (10, 2) falls in tile 1 and takes the
        // second colour. Tile 3 at (2, 10) also takes the second colour, and tile 4 at (10, 10)
        // returns to the first.
        assertEquals(second, pixel(paper, 16, 16, 10, 2));
        assertEquals(second, pixel(paper, 16, 16, 2, 10));
        assertEquals(first, pixel(paper, 16, 16, 10, 10));
    }
}
