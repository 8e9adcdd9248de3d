/*
 * Holds a two-page spread whose ranges arrive later through setResult, possibly from another
 * thread. Readers such as getFirst, getSecond, getStart, getEnd and isUnbounded block until the
 * result arrives or the owning engine goes inactive or blocked, while isAt waits only within a
 * time budget. A volatile ready flag and a lazily created one-shot latch, guarded by this object's
 * lock, coordinate producer and waiters.
 */
package app.document.view.spread;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.pdf.layout.page.Anchor;
import app.pdf.layout.page.PageSpan;
import app.pdf.render.pagepair.BookItem;

public class DualPageFuture extends AbstractPageSpan
        implements BookItem {
    private final Engine owner;
    private final AnchorRange start;
    private final long length;
    private final AnchorRange whole;

    private AnchorRange first;
    private AnchorRange second;

    private volatile boolean ready;
    private CountDownLatch readyLatch;

    /**
     * If end is not an end, the span starts at end's first range (getFirst blocks until end is
     * ready) and covers two pages; otherwise it reuses end's start and adds two pages, e.g.
     * end.length 4 with pageLength 1 gives 6.
     */
    protected DualPageFuture(Engine owner, DualPageFuture end, long pageLength) {
        this.ready = false;
        this.readyLatch = null;
        this.first = null;
        this.second = null;
        this.owner = owner;
        if (end.isNotEnd()) {
            this.start = end.getFirst();
            this.length = pageLength * 2L;
        } else {
            this.start = end.start;
            this.length = end.length + pageLength * 2L;
        }

        this.whole = new AnchorRange(this.owner, this.start, this.length);
    }

    protected DualPageFuture(Engine owner, AnchorRange start, long length) {
        this.ready = false;
        this.readyLatch = null;
        this.first = null;
        this.second = null;
        this.owner = owner;
        this.start = start;
        this.length = length;

        this.whole = new AnchorRange(this.owner, this.start, this.length);
    }

    /**
     * Waits at most timeoutMs until ready or the owner stops or is cancelled; interrupts are
     * swallowed.
     */
    private boolean waitReady(long timeoutMs) {
        if (this.ready) {
            return true;
        } else {
            synchronized (this) {
                if (this.ready) {
                    return true;
                }

                // The latch is created under the lock so that either setResult, which counts down
                // under the same lock after setting ready, sees it, or this waiter sees ready
                // first.
                if (this.readyLatch == null) {
                    this.readyLatch = new CountDownLatch(1);
                }
            }

            final long deadline = System.currentTimeMillis() + timeoutMs;
            // Re-waits with the remaining time after wakeups; a zero or negative timeout makes
            // await return at once and the deadline check end the loop.
            do {
                try {
                    this.readyLatch.await(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                } catch (InterruptedException ignored) {
                }
            } while (!this.ready && this.owner.active && !this.owner.isBlocked() && System.currentTimeMillis() < deadline);

            return this.ready;
        }
    }

    private boolean awaitReady() {
        if (this.ready) {
            return true;
        } else {
            synchronized (this) {
                if (this.ready) {
                    return true;
                }

                if (this.readyLatch == null) {
                    this.readyLatch = new CountDownLatch(1);
                }
            }

            // Polls in one-second slices with no deadline, so it returns false soon after the
            // owner goes inactive or blocked.
            while (!this.ready && this.owner.active && !this.owner.isBlocked()) {
                try {
                    this.readyLatch.await(1L, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }

            return this.ready;
        }
    }

    protected void setResult(AnchorRange result) {
        assert result.isNotEnd();

        // With a negative owner value the result is always the first page, and the partner is
        // built from it with offset 1.
        if (this.owner.getValue() < 0L) {
            this.first = result;
            this.second = new AnchorRange(this.owner, result, 1L);
        } else {
            // a result starting on an odd page becomes the second page of the pair
            FlowPosition startPos = result.getStartAnchor();
            long startIndex = this.owner.pageIndexOf(startPos.getChapterIndex(), startPos.getParaIndex(), startPos.getAtomIndex());
            // A page index of -1 takes the even branch. Example: index 5 gives first = result
            // offset -1 and second = result; index 4 gives first = result and second = result
            // offset 1.
            if (startIndex >= 0L && startIndex % 2L != 0L) {
                this.first = new AnchorRange(this.owner, result, -1L);
                this.second = result;
            } else {
                this.first = result;
                this.second = new AnchorRange(this.owner, result, 1L);
            }
        }

        // ready is set before the lock, so a waiter that still saw it false inside the lock has
        // already created the latch counted down here.
        this.ready = true;

        synchronized (this) {
            if (this.readyLatch != null) {
                this.readyLatch.countDown();
            }
        }

    }

    @Override
    public boolean isStart() {
        // Until ready, isEnd is true, so this reports whether the owner is still active.
        return this.isEnd() ? this.owner.active : true;
    }

    @Override
    public boolean isAt(long gap) {
        // One budget is shared by three waits. With gap 100, if readiness takes 30 ms the first
        // range gets 70; if that returns at 80 ms elapsed, the second gets 20. Math.max keeps each
        // budget non-negative.
        long start = System.currentTimeMillis();
        if (!this.waitReady(gap)) {
            return false;
        } else {
            long then = System.currentTimeMillis();
            long leftGap = then - start;
            if (!this.first.isAt(Math.max(0L, gap - leftGap))) {
                return false;
            } else {
                then = System.currentTimeMillis();
                leftGap = then - start;
                return !this.second.isAt(Math.max(0L, gap - leftGap)) ? false : true;
            }
        }
    }

    @Override
    public boolean isEnd() {
        // Never blocks: before setResult there are no ranges, so the spread counts as an end.
        return !this.ready ? true : this.first.isEnd() || this.second.isEnd();
    }

    @Override
    public boolean isFinite() {
        return this.isNotEnd() ? this.first.isFinite() && this.second.isFinite() : false;
    }

    @Override
    public boolean isUnbounded() {
        if (!this.awaitReady()) {
            return false;
        } else if (!this.first.isUnbounded()) {
            return false;
        } else {
            return !this.second.isUnbounded() ? false : true;
        }
    }

    @Override
    public Anchor getStart() {
        return this.loadFirstPageInfo();
    }

    @Override
    public Anchor getEnd() {
        return this.loadSecondPageInfo();
    }

    protected AnchorRange getWhole() {
        return this.whole;
    }

    public AnchorRange getFirst() {
        return !this.awaitReady() ? null : this.first;
    }

    public AnchorRange getSecond() {
        return !this.awaitReady() ? null : this.second;
    }

    public boolean isReady() {
        return this.ready;
    }

    /**
     * Backs getStart. Returns null if the owner stops or is blocked before readiness.
     */
    public FlowPosition loadFirstPageInfo() {
        return !this.awaitReady() ? null : this.first.getStartAnchor();
    }

    /**
     * Backs getEnd with the second range's end anchor, so the spread runs from the first page's
     * start to the second page's end.
     */
    public FlowPosition loadSecondPageInfo() {
        return !this.awaitReady() ? null : this.second.getEndAnchor();
    }

    @Override
    public PageSpan getSecondRange() {
        return this.getSecond();
    }
}
