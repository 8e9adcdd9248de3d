/*
 * Tests the pairing of pages on a PageEntry whose book methods are overridden (no book, size 400,
 * never ready) and whose page-start table is filled in by hand. layOutPairAt asks for the pair at
 * a byte offset, takes the layout task this queues, and completes it the way the layout thread
 * would. The tests then check which half of the pair the requested page became and what task is
 * queued next. Other tests cover lookups in the page-start table and the time limit on a pair that
 * is never laid out.
 */
package app.pdf.render.pagepair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.Semaphore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PagePairLayoutTest {
    /**
     * Rebuilt by setUp before each test.
     */
    private PageEntry entry;
    /**
     * Holds the request most recently passed to the completion handler that layOutPairAt
     * registers.
     */
    private OffsetBase completed;

    /** A book laid out into four pages that start at bytes 0, 100, 200 and 300. */
    @Before
    public void setUp() {
        // getBook returns null, getSize returns 400 (four pages of 100 bytes) and isReady always
        // returns false. The semaphore is created with no permits.
        entry = new PageEntry(new TxtKernelImpl(), new ProgressModelImpl(), new Semaphore(0)) {
            @Override
            public TxtBookBase getBook() {
                return null;
            }

            @Override
            public long getSize() {
                return 400;
            }

            @Override
            public boolean isReady() {
                return false;
            }
        };
        // Of the 1000 slots, unused ones hold -1. The first four hold the page starts, and
        // breakIndex 4 records how many are filled.
        entry.breaks[0] = new int[1000];
        Arrays.fill(entry.breaks[0], -1);
        entry.breaks[0][0] = 0;
        entry.breaks[0][1] = 100;
        entry.breaks[0][2] = 200;
        entry.breaks[0][3] = 300;
        entry.breakIndex = 4;
        // setValue(4) gives four counted pages. The last test sets -1 here to mean the pages are
        // not counted yet.
        entry.offset = -1;
        entry.setValue(4);
    }

    /** Asks for the pair made from the page at the byte offset and lays that page out as the layout thread would. */
    private LayoutSpan layOutPairAt(long start, long end) {
        // The pair is built from a range that starts at the requested byte offset.
        final LayoutSpan pair = new LayoutSpan(entry, new LayoutRange(entry, start, true, 0), 0L);
        // release hands the pair to the entry and should queue exactly one layout task for the
        // requested page.
        entry.release(pair, new PageAnnotation() {
            @Override
            public void onComplete(OffsetBase request) {
                completed = request;
            }

            @Override
            public void onFailed(OffsetBase request) {
            }

            @Override
            public void onCancel(OffsetBase request) {
            }
        });
        // The queued task's range must be the very range the pair was asked for.
        final LayoutTask task = entry.peekPending();
        assertNotNull(task);
        assertSame(pair.getExtent(), task.range);
        // Sets the page's start and end positions and calls onComplete directly, as the layout
        // thread would.
        task.range.setPositions(LayoutUtils.positionOf(start), LayoutUtils.positionOf(end));
        task.handler.onComplete(task.offsets);
        assertSame(task.offsets, completed);
        return pair;
    }

    @Test
    public void pageStartTableFindsPagesAndTheirStarts() {
        // findOffset returns the page that holds a byte: 150 falls between 100 and 200, giving
        // page 1, and 399 falls in the last page, 3.
        assertEquals(0, entry.findOffset(0));
        assertEquals(1, entry.findOffset(150));
        assertEquals(3, entry.findOffset(399));
        // offsetOfPage clamps its argument: -5 gives page 0's start (0) and 10 gives the last
        // page's start (300).
        assertEquals(200, entry.offsetOfPage(2));
        assertEquals(0, entry.offsetOfPage(-5));
        assertEquals(300, entry.offsetOfPage(10));
    }

    @Test
    public void pageOnAnOddIndexIsTheSecondHalfOfItsPair() {
        // Offset 100 is page 1, an odd index, so the requested page becomes the second half of the
        // pair.
        final LayoutSpan pair = layOutPairAt(100, 200);

        assertSame(pair.getExtent(), pair.getSecond());
        final LayoutRange first = pair.getFirst();
        // The first half is the page before, asked of the layout in turn.
        assertEquals(100, first.offset);
        // The first half starts at 100 with length -1, meaning it is not laid out yet. It is
        // queued next with no handler.
        assertEquals(-1, first.length);
        final LayoutTask next = entry.peekPending();
        assertNotNull(next);
        assertSame(first, next.range);
        assertNull(next.handler);
    }

    @Test
    public void pageOnAnEvenIndexIsTheFirstHalfOfItsPair() {
        // Offset 200 is page 2, an even index, so the requested page becomes the first half of the
        // pair.
        final LayoutSpan pair = layOutPairAt(200, 300);

        assertSame(pair.getExtent(), pair.getFirst());
        final LayoutRange second = pair.getSecond();
        assertEquals(200, second.offset);
        assertEquals(1, second.length);
        assertSame(second, entry.peekPending().range);
        assertEquals(200, pair.getFirstStart().getValue());
        // The first half starts at 200, and the second half, queued for layout with length 1, is
        // marked as the end.
        assertTrue(pair.getSecond().isEnd());
    }

    @Test
    public void aPairStillBeingLaidOutIsNotReadyOnceItsTimeLimitRunsOut() throws Exception {
        // This pair is never laid out, so isAt(50) can only return through its own time limit. The
        // join waits up to 2 s; the thread must have finished, and the result must be false.
        final LayoutSpan pair = new LayoutSpan(entry, new LayoutRange(entry, 100, true, 0), 0L);
        final boolean[] ready = { true };
        final Thread waiter = new Thread(() -> ready[0] = pair.isAt(50));
        waiter.setDaemon(true);
        waiter.start();
        waiter.join(2000);

        assertFalse(waiter.isAlive());
        assertFalse(ready[0]);
    }

    @Test
    public void beforeThePagesAreCountedThePageIsTheFirstHalf() {
        // With the pages uncounted there is no index to test for odd or even, so even offset 100
        // becomes the first half.
        entry.setValue(-1);
        final LayoutSpan pair = layOutPairAt(100, 200);

        assertSame(pair.getExtent(), pair.getFirst());
        assertEquals(1, pair.getSecond().length);
    }
}
