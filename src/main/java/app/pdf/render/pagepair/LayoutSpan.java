/*
 * Holds a two-page pair made of first and second LayoutRange halves that assignRange fills in once
 * the starting range is known. Until then every accessor blocks on a latch, either within a time
 * budget or in one-second slices, ending early when the source entry becomes inactive or reports
 * ready. Start positions come from the first half and the end position from the second, so the
 * pair reports one span covering both pages.
 */
package app.pdf.render.pagepair;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.pdf.layout.page.Anchor;
import app.pdf.layout.page.PageSpan;

public class LayoutSpan extends MarketUrls implements BookItem {
    /**
     * A settled neighbour restarts from its first half with span delta * 2; an unsettled one keeps
     * its base and grows, e.g. span 4 with delta 1 becomes 6.
     */
    protected LayoutSpan(PageEntry source, LayoutSpan other, long delta) {
        this.source = source;
        if (other.isNotEnd()) {
            this.base = other.getFirst();
            this.span = delta * 2;
        } else {
            this.base = other.base;
            this.span = other.span + delta * 2;
        }
        this.extent = new LayoutRange(source, this.base, this.span);
    }

    protected LayoutSpan(PageEntry source, LayoutRange base, long span) {
        this.source = source;
        this.base = base;
        this.span = span;
        this.extent = new LayoutRange(this.source, this.base, this.span);
    }

    /**
     * Bounded wait for assignRange with the same deadline and early-exit rules as
     * LayoutRange.isAt.
     */
    private boolean awaitWithin(long epoch) {
        if (this.loaded) {
            return true;
        }
        synchronized (this) {
            if (this.loaded) {
                return true;
            }
            if (this.latch == null) {
                this.latch = new CountDownLatch(1);
            }
        }
        final long deadline = System.currentTimeMillis() + epoch;
        do {
            try {
                this.latch.await(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
            }
        } while (!this.loaded && this.source.active && !this.source.isReady() && System.currentTimeMillis() < deadline);
        return this.loaded;
    }

    /**
     * Unbounded wait for assignRange in one-second slices, ending when loaded or the source stops
     * being active or reports ready.
     */
    private boolean awaitFully() {
        if (this.loaded) {
            return true;
        }
        synchronized (this) {
            if (this.loaded) {
                return true;
            }
            if (this.latch == null) {
                this.latch = new CountDownLatch(1);
            }
        }
        while (!this.loaded && this.source.active && !this.source.isReady()) {
            try {
                this.latch.await(1, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
            }
        }
        return this.loaded;
    }

    /**
     * The range must be settled. When the source value is negative, the range is always the first
     * half; otherwise its start is looked up, and a found odd index such as 5 makes it the second
     * half with the first chained one page back, while index 4 or a miss (-1) keeps it first.
     */
    protected void assignRange(LayoutRange range) {
        assert range.isNotEnd();
        if (this.source.getValue() < 0) {
            this.first = range;
            this.second = new LayoutRange(this.source, range, 1);
        } else {
            // When the range sits on an odd page, it becomes the second half of the pair.
            Offset pos = range.getStartPosition();
            long index = this.source.findOffset(pos.getValue());
            if (index >= 0 && index % 2 != 0) {
                this.first = new LayoutRange(this.source, range, -1L);
                this.second = range;
            } else {
                this.first = range;
                this.second = new LayoutRange(this.source, range, 1);
            }
        }
        // loaded is volatile and set only after both halves exist, so readers that see it true
        // also see first and second.
        this.loaded = true;
        synchronized (this) {
            if (this.latch != null) {
                this.latch.countDown();
            }
        }
    }

    @Override
    public boolean isStart() { return this.isEnd() ? this.source.active : true; }

    /**
     * One budget covers three waits in turn; e.g. epoch 100 with 30 ms spent on loading leaves 70
     * for the first half, and Math.max keeps a negative remainder at zero.
     */
    @Override
    public boolean isAt(long epoch) {
        long now = System.currentTimeMillis();
        if (!this.awaitWithin(epoch)) {
            return false;
        }
        long elapsed = System.currentTimeMillis() - now;
        if (!this.first.isAt(Math.max(0, epoch - elapsed))) {
            return false;
        }
        elapsed = System.currentTimeMillis() - now;
        if (!this.second.isAt(Math.max(0, epoch - elapsed))) {
            return false;
        }
        return true;
    }

    /**
     * Stays true until assigned, then while either half is still pending.
     */
    @Override
    public boolean isEnd() { return !this.loaded ? true : this.first.isEnd() || this.second.isEnd(); }

    @Override
    public boolean isFinite() { return this.isNotEnd() && this.first.isFinite() && this.second.isFinite(); }

    /**
     * Blocks without a deadline for the pair and then for each half; false means some wait gave
     * up.
     */
    @Override
    public boolean isUnbounded() {
        if (!this.awaitFully()) {
            return false;
        }
        if (!this.first.isUnbounded()) {
            return false;
        }
        if (!this.second.isUnbounded()) {
            return false;
        }
        return true;
    }

    @Override
    public Anchor getStart() { return this.getStartPosition(); }

    @Override
    public Anchor getEnd() { return this.getEndPosition(); }

    protected LayoutRange getExtent() { return this.extent; }

    /**
     * Returns null when the unbounded wait gave up before assignRange ran.
     */
    public LayoutRange getFirst() {
        if (!this.awaitFully()) {
            return null;
        }
        return this.first;
    }

    public LayoutRange getSecond() {
        if (!this.awaitFully()) {
            return null;
        }
        return this.second;
    }

    protected boolean hasLoaded() { return this.loaded; }

    @Override
    public Offset getStartPosition() {
        if (!this.awaitFully()) {
            return null;
        }
        return this.first.getStartPosition();
    }

    @Override
    public Offset getEndPosition() {
        if (!this.awaitFully()) {
            return null;
        }
        // Taken from the second half, so the pair's end is the end of its second page.
        return this.second.getEndPosition();
    }

    /** Where the first page of the pair starts; waits like {@link #getStartPosition()}. */
    public Offset getFirstStart() {
        if (!this.awaitFully()) {
            return null;
        }
        return this.first.getStartPosition();
    }

    /** Where the second page of the pair starts; waits like {@link #getStartPosition()}. */
    public Offset getSecondStart() {
        if (!this.awaitFully()) {
            return null;
        }
        return this.second.getStartPosition();
    }

    /**
     * Delegates to getSecond, so it can block and can return null.
     */
    @Override
    public PageSpan getSecondRange() {
        return this.getSecond();
    }

    private final LayoutRange base;
    private final long span;
    private LayoutRange first = null;
    private LayoutRange second = null;
    private volatile boolean loaded = false;
    private CountDownLatch latch = null;
    private final LayoutRange extent;
    private final PageEntry source;
}
