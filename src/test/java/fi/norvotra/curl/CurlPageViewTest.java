/*
 * Drives a CurlPageView directly under Robolectric, with no real surface. setUp gives it a
 * provider that records flipPage and afterFlip calls in calls, a current anchor and a 1080 by 1920
 * renderer size. Each test feeds drag events or a smooth flip and calls onDrawFrame itself until
 * isAnimating turns false, then compares the recorded calls in order.
 */
package fi.norvotra.curl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** A drag on the curl view flips the page when released the way it started, else falls back. */
@RunWith(RobolectricTestRunner.class)
public class CurlPageViewTest {
    private final List<String> calls = new ArrayList<>();
    private CurlPageView view;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new CurlPageView(activity, null);
        view.setPageProvider(new PageProvider() {
            public CurlAnchor nextPageAnchor(CurlAnchor anchor) { return new CurlAnchor(); }
            public CurlAnchor prevPageAnchor(CurlAnchor anchor) { return new CurlAnchor(); }
            public Bitmap getPageBitmap(CurlAnchor anchor) { return null; }
            public Bitmap getBackgroundBitmap() { return Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888); }
            public void flipPage(CurlDirection direction) { calls.add("flip " + direction); }
            public void afterFlip(boolean isRemote) { calls.add("after flip"); }
            public void afterDrawFrame() { }
            public void afterSurfaceChanged() { }
            public void onPageSizeChanged(int width, int height) { }
        });
        view.setCurrentPageAnchor(new CurlAnchor());
        // The surface's size puts touches in the renderer's units, so the curl's times don't grow with pixels.
        CurlRenderer renderer = (CurlRenderer) ReflectionHelpers.getField(view, "mRenderer");
        renderer.onSurfaceChanged(null, 1080, 1920);
    }

    /** Drags toward the previous page's side and releases with the given horizontal speed; draws until the curl ends. */
    private void dragAndRelease(float releaseSpeed) throws InterruptedException {
        view.onDragStart(new PointF(900, 500), CurlDirection.PAGE_DOWN);
        view.onDrawFrame();
        // The drag moves 300 pixels toward smaller x (900 to 600). A release speed of -5 keeps
        // that sign and counts as the start direction; +5 counts as the other way.
        view.onDragMove(new PointF(600, 500));
        view.onDragEnd(new PointF(600, 500), new PointF(releaseSpeed, 0));
        // Up to 100 frames, each after a 10 ms real pause, so at most about a second of animation;
        // the loop stops as soon as the curl does.
        for (int i = 0; i < 100 && view.isAnimating(); i++) {
            Thread.sleep(10);
            view.onDrawFrame();
        }
    }

    @Test
    public void aDragReleasedInItsStartDirectionFlipsThePage() throws Exception {
        dragAndRelease(-5f);
        assertEquals(List.of("flip PAGE_DOWN", "after flip"), calls);
    }

    @Test
    public void aDragStartedRightAfterASmoothFlipStillRunsThatFlipsCallback() throws Exception {
        // Only the second argument is given: a callback that records "finished". The expected list
        // shows it runs after flipPage and afterFlip, and only once the main looper idles after
        // the new drag starts.
        view.pageDownSmoothly(null, () -> calls.add("finished"), null);
        for (int i = 0; i < 100 && view.isAnimating(); i++) {
            Thread.sleep(10);
            view.onDrawFrame();
        }
        view.onDragStart(new PointF(900, 500), CurlDirection.PAGE_DOWN);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("flip PAGE_DOWN", "after flip", "finished"), calls);
    }

    @Test
    public void aDragReleasedTheOtherWayFallsBack() throws Exception {
        dragAndRelease(5f);
        // Falling back still calls afterFlip, but never flipPage.
        assertEquals(List.of("after flip"), calls);
    }
}
