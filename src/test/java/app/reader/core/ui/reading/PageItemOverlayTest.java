/*
 * Robolectric tests of the overlays the reader lays over its pages when a page item is opened: a
 * group of callouts with its indicator, an animated picture with titles and frames, and a folding
 * poster. The stub items give the fixed sizes, titles, callouts and frames these overlays read.
 * openTextBook launches the app, opens a text book and waits for a ready tile, and then each
 * overlay test calls openPageItem with a rect on the page. Further tests check a callout number's
 * text size on an xhdpi screen, that a touch outside an item removes its overlay, and how
 * PageBitmapCache hands its three slots between frames.
 */
package app.reader.core.ui.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import app.book.model.BookItem;
import app.book.model.PageRange;
import app.core.ui.scroll.DisplayUtils;
import app.pdf.core.callback.ResultCallback;
import app.pdf.layout.page.BitmapPageItem;
import app.pdf.layout.page.FileEntry;
import app.pdf.layout.page.PageEntry;
import app.pdf.layout.page.RenderedItem;
import app.pdf.layout.page.TileRenderer;
import app.pdf.layout.page.ZoomTransition;
import app.privacy.AppLaunch;
import app.privacy.MainActivity;
import app.reader.common.ui.FlipLayout;
import app.reader.core.ui.ReaderFeature;
import framework.page.FeatureHost;

/** A page item that the reader opens (a group of callouts, an animated picture) shows in an overlay over the pages. */
@RunWith(RobolectricTestRunner.class)
public class PageItemOverlayTest {

    /** An item of a page with its size and titles, as the engine's page items are. */
    abstract static class Item {
        /**
         * Holds the layers handed to putBitmap, in call order. Only Picture adds to it, and tests
         * read it to see which frames were drawn and how often.
         */
        final List<Integer> drawn = new ArrayList<>();

        /**
         * Both async calls return null at once and never call the callback, so nothing is rendered
         * through them.
         */
        public Future renderAsync(ResultCallback callback) {
            return null;
        }

        public Future preloadAsync(ResultCallback callback) {
            return null;
        }

        /**
         * The width and height, the frame and the layer's image size all agree at 400 by 300.
         */
        public int getWidth() {
            return 400;
        }

        public int getHeight() {
            return 300;
        }

        public float getScaleX() {
            return 1f;
        }

        public float getScaleY() {
            return 1f;
        }

        public float getAlpha() {
            return 1f;
        }

        public boolean isLocked() {
            return false;
        }

        /**
         * A new layer object is built on each call. Its main title "A map" is what the picture
         * test expects in its popup.
         */
        public PageEntry getLayer() {
            return new PageEntry() {
                public String getImagePath() {
                    return "";
                }

                public int getImageWidth() {
                    return 400;
                }

                public int getImageHeight() {
                    return 300;
                }

                public String getMainTitle() {
                    return "A map";
                }

                public String getSubTitle() {
                    return "Its rivers";
                }
            };
        }

        public Rect getFrame() {
            return new Rect(0, 0, 400, 300);
        }
    }

    /**
     * A tile renderer with a fixed size of 100 by 20 that configures nothing and draws nothing.
     * Each callout uses it for both of its renderers.
     */
    static class Text extends TileRenderer {
        protected void onInitialize() {
            setSize(100, 20);
        }

        protected void onConfigure() {
        }

        protected void renderTile(Bitmap bmp, Rect bounds) {
        }
    }

    static class Callouts extends Item implements FileEntry {
        /**
         * Two callouts, at (100, 100) and (300, 200). Together with the whole-image cell they make
         * the three indicator cells the first test expects.
         */
        final ZoomTransition[] callouts = {callout(100, 100), callout(300, 200)};

        static ZoomTransition callout(float x, float y) {
            // Each callout runs from (x, y) to (x, y + 50). The 2f is the zoom it brings, which is
            // why the first test expects twice the minimum zoom on a callout.
            ZoomTransition callout = new ZoomTransition(new PointF(x, y), new PointF(x, y + 50), 2f, 120, 80);
            callout.setPrimaryRenderer(new Text());
            callout.setSecondaryRenderer(new Text());
            return callout;
        }

        public int getCalloutCount() {
            return callouts.length;
        }

        public ZoomTransition getCallout(int index) {
            return callouts[index];
        }
    }

    /**
     * Three layers. putBitmap records only the layer index and does not keep the bitmap.
     */
    static class Picture extends Item implements BitmapPageItem {
        public int getLayerCount() {
            return 3;
        }

        public int getSizeOf(int layer) {
            return 100;
        }

        public void putBitmap(int layer, Bitmap bitmap) {
            drawn.add(layer);
        }
    }

    /**
     * The poster is visible but never reports loaded. Its bounds are the right-hand 100 pixels of
     * its 400 by 300 bitmap.
     */
    static class Poster extends Item implements RenderedItem {
        final Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);

        public Rect getBounds() {
            return new Rect(300, 0, 400, 300);
        }

        public boolean isVisible() {
            return true;
        }

        public boolean isLoaded() {
            return false;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Polls up to 500 times, 10 ms apart, idling the main looper each round. It then asserts the
     * condition, so a timeout fails the test instead of letting it go on.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Advances the main looper by one second, so tasks posted with a delay up to then also run. A
     * plain idle would leave them waiting.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static BookReaderView openTextBook() throws Exception {
        MainActivity activity = (MainActivity) AppLaunch.launchAndAgree().get();
        File file = new File(activity.getFilesDir(), "atlas.txt");
        Files.write(file.toPath(), "a page with pictures".getBytes());
        BookItem book = PageRange.getInstance().loadBook(file);
        FeatureHost.from(activity).queryFeature(ReaderFeature.class).openBook(book);
        final BookReaderView reader = activity.getContentController().getReader();
        // Waits until the reader has a current tile and that tile is ready, so the items open over
        // a shown page.
        waitFor(() -> reader.getCurrentTile() != null && reader.getCurrentTile().isReady());
        return reader;
    }

    /**
     * Searches depth first, starting with the view itself, and children are visited in order. The
     * first match is returned, or null if there is none.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aGroupOfCalloutsOpensOverThePageAndItsIndicatorZoomsFromCalloutToCallout() throws Exception {
        BookReaderView reader = openTextBook();
        // The rect is the item's place on the page. The overlay first shows there, unexpanded.
        reader.openPageItem(new Callouts(), new Rect(10, 20, 210, 170));
        idle();
        ReadingOverlayView overlay = find(reader.getAnnotations(), ReadingOverlayView.class);
        assertNotNull(overlay);
        assertFalse(overlay.isExpanded());

        // A tap on the item's place opens the image with its callouts' panels and indicator.
        assertTrue(overlay.getWatchingView().performClick());
        idle();
        // After the tap the presenter is a child of the overlay. Closing the image takes it off
        // again.
        PresenterPageView presenter = (PresenterPageView) overlay.getPresenter();
        assertSame(overlay, presenter.getParent());
        MultiCalloutLayout panels = find(overlay, MultiCalloutLayout.class);
        CalloutIndicatorView indicator = find(overlay, CalloutIndicatorView.class);
        // In the indicator, the second child's first child holds one cell per entry: cell 0 for
        // the whole image, then one for each of the two callouts.
        ViewGroup cells = (ViewGroup) ((ViewGroup) indicator.getChildAt(1)).getChildAt(0);
        assertEquals(3, cells.getChildCount());

        // The second number zooms to the second callout, its panel and its mark's bubble show.
        cells.getChildAt(2).performClick();
        assertEquals(1, presenter.getCurrentIndex());
        assertEquals(presenter.getMinZoomFactor() * 2f, presenter.getZoomFactor(), 0.001f);
        PointF mark = presenter.getPointAt(presenter, 1);
        assertEquals(presenter.getWidth() / 2f, mark.x, 0.5f);
        assertEquals(presenter.getHeight() / 2f, mark.y, 0.5f);
        assertEquals(View.VISIBLE, panels.getChildAt(1).getVisibility());
        assertEquals(View.INVISIBLE, panels.getChildAt(0).getVisibility());
        assertTrue(cells.getChildAt(2).isSelected());

        // Back to the first, then the whole image: the panels go.
        indicator.getChildAt(0).performClick();
        assertEquals(0, presenter.getCurrentIndex());
        cells.getChildAt(0).performClick();
        idle();
        assertEquals(-1, presenter.getCurrentIndex());
        assertEquals(presenter.getMinZoomFactor(), presenter.getZoomFactor(), 0.001f);
        assertEquals(View.INVISIBLE, panels.getChildAt(0).getVisibility());

        // A tap on the opened image closes it back to its place.
        presenter.performClick();
        idle();
        assertFalse(overlay.isExpanded());
        assertNull(presenter.getParent());
    }

    @Test
    public void anAnimatedPictureShowsItsTitlesAndOpensOnItsFirstFrame() throws Exception {
        BookReaderView reader = openTextBook();
        Picture picture = new Picture();
        reader.openPageItem(picture, new Rect(0, 0, 200, 150));
        idle();
        DetailPopupView popup = find(reader.getAnnotations(), DetailPopupView.class);
        // Before it is expanded, the popup shows the layer's main title in the first TextView of
        // its watching view.
        assertEquals("A map", find(popup.getWatchingView(), TextView.class).getText().toString());

        popup.performClick();
        idle();
        AutoPageTurnView frames = find(popup, AutoPageTurnView.class);
        assertNotNull(frames);
        // The first frame is drawn into a slot of the cache and shown.
        assertEquals(0, (int) picture.drawn.get(0));
        View frameView = frames.getChildAt(0);
        // The frame view is drawn onto a 200 by 150 canvas, the size the item was opened at. This
        // moves the cache slot for frame 0 at that size to SHOW.
        frameView.draw(new Canvas(Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888)));
        BitmapSlot slot = PageBitmapCache.getInstance().getSlot(picture, 0, 200, 150);
        assertEquals(PageBitmapCache.SlotStatus.SHOW, slot.status);

        // Closing the reader's overlays lets the picture's frames go.
        reader.getAnnotations().clear();
        assertNull(PageBitmapCache.getInstance().getSlot(picture, 0, 200, 150));
    }

    @Test
    public void aChaptersPictureUnfoldsByItsButtonAndATapFoldsItBack() throws Exception {
        BookReaderView reader = openTextBook();
        reader.openPageItem(new Poster(), new Rect(0, 0, 300, 300));
        idle();
        ExpandPosterPopup poster = find(reader.getAnnotations(), ExpandPosterPopup.class);
        FlipLayout fold = find(poster.getWatchingView(), FlipLayout.class);
        // While folded, the flip layout's first child is turned -90 degrees about the Y axis.
        // Unfolded, it is at 0.
        assertEquals(-90f, fold.getChildAt(0).getRotationY(), 0.01f);

        find(poster.getWatchingView(), ImageView.class).performClick();
        idle();
        assertTrue(poster.isExpanded());
        assertEquals(0f, fold.getChildAt(0).getRotationY(), 0.01f);
        // The opened picture is the popup's second-to-last child.
        View opened = poster.getChildAt(poster.getChildCount() - 2);
        assertTrue(opened instanceof BasePageView);

        // A tap on the opened picture folds it back and closes it.
        opened.performClick();
        idle();
        assertFalse(poster.isExpanded());
        assertEquals(-90f, fold.getChildAt(0).getRotationY(), 0.01f);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void aCalloutsNumberIsEightDpHighOnADenseScreen() {
        // At xhdpi density, 8 dp is 16 px, and the number's text size must match that within half
        // a pixel.
        Context context = RuntimeEnvironment.getApplication();
        CalloutView callout = new CalloutView(context, Callouts.callout(100, 100), 1);
        assertEquals(DisplayUtils.dpToPx(context, 8), ((TextView) callout.getChildAt(0)).getTextSize(), 0.5f);
    }

    @Test
    public void aTouchOutsideAnItemTakesItsOverlayAwayAndOneInsideDoesNot() throws Exception {
        BookReaderView reader = openTextBook();
        reader.openPageItem(new Callouts(), new Rect(10, 20, 210, 170));
        idle();
        AnnotationContainer container = reader.getAnnotations();
        // Both events are ACTION_DOWN with no UP between them. (50, 50) lies inside the opened
        // rect (10, 20)-(210, 170), so the overlay stays. (300, 400) lies outside it, so the
        // overlay goes.
        long now = SystemClock.uptimeMillis();
        container.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        assertNotNull(find(container, ReadingOverlayView.class));
        container.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_DOWN, 300, 400, 0));
        assertNull(find(container, ReadingOverlayView.class));
    }

    @Test
    public void theFrameCacheKeepsThreeSlotsAPictureAndRedrawsOnlyHandedOverOnes() {
        // A new cache is used rather than the shared instance, so slots left by other tests do not
        // count.
        PageBitmapCache cache = new PageBitmapCache();
        Picture picture = new Picture();
        cache.preload(picture, 0, 20, 10);
        // Preloading the same frame at the same size twice draws it only once.
        cache.preload(picture, 0, 20, 10);
        assertEquals(1, picture.drawn.size());
        cache.preload(picture, 1, 20, 10);
        cache.preload(picture, 2, 20, 10);
        // A fourth frame waits for a slot to be handed over.
        cache.preload(picture, 3, 20, 10);
        // The three slots hold frames 0 to 2, so frame 3 has none yet.
        assertNull(cache.getSlot(picture, 3, 20, 10));
        BitmapSlot first = cache.getSlot(picture, 0, 20, 10);
        // The test hands a slot over by pointing frame 0's slot at frame 3 and marking it DIRTY.
        // The next preload of frame 3 reuses that same slot and redraws into it, so drawn reads 0,
        // 1, 2, 3.
        first.slotIndex = 3;
        first.status = PageBitmapCache.SlotStatus.DIRTY;
        cache.preload(picture, 3, 20, 10);
        assertSame(first, cache.getSlot(picture, 3, 20, 10));
        assertEquals(List.of(0, 1, 2, 3), picture.drawn);
        // Drawn at another size, a frame is not there.
        assertNull(cache.getSlot(picture, 1, 40, 20));
    }
}
