package app.reader.core.ui.reading;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The reading view's ad pacing: 1,200 in all, over three steps or more, since the last ad. */
public class SwipeTrackerTest {
    @Test
    public void anAdMayLoadOnlyAfter1200OverThreeStepsAndNotAgainUntilThen() {
        AdLoader tracker = new BookReaderView$SwipeTracker();
        tracker.setPage(700);
        tracker.setPage(700);
        assertFalse(tracker.canLoad());
        // 700 + 700 = 1,400 already passes 1,200, but two steps are too few; this third step makes
        // the load allowed.
        tracker.setPage(1);
        assertTrue(tracker.canLoad());
        tracker.onAdShown();
        tracker.setPage(400);
        tracker.setPage(400);
        tracker.setPage(399);
        // Counting starts again at the shown ad: 400 + 400 + 399 = 1,199 is one short, even over
        // three steps.
        assertFalse(tracker.canLoad());
    }
}
