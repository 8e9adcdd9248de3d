/*
 * A page range whose start and end positions are filled in later by setPositions, while readers
 * block on a latch until they arrive. A range is either a root, with its own offset, direction and
 * length, or chained to an unsettled base whose offset and direction it inherits while adding to
 * its length. Waits end early when the owning entry becomes inactive or reports ready, so a reader
 * may get null or false instead of positions.
 */
package app.pdf.render.pagepair;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.pdf.layout.page.Anchor;

public class LayoutRange extends MarketUrls {
    protected LayoutRange(PageEntry source, long start, boolean forward, long span) {
        assert(source != null);
        this.owner = source;
        this.parent = null;
        this.offset = start;
        this.flag = forward;
        this.length = span;
    }

    /**
     * A settled base becomes the new forward root at its start position; an unsettled one is
     * chained instead, e.g. base length 2 plus span 1 gives length 3.
     */
    public LayoutRange(PageEntry source, LayoutRange base, long span) {
        assert(source != null);
        assert(base != null);
        this.owner = source;
        if (base.isNotEnd()) {
            this.parent = null;
            this.offset = base.getStartPosition().getValue();
            this.flag = true;
            this.length = span;
        } else {
            this.parent = base;
            this.offset = this.parent.offset;
            this.flag = this.parent.flag;
            this.length = this.parent.length + span;
        }
    }

    /**
     * Must be called once, while still pending. Positions are stored before the volatile flag is
     * cleared, so a reader that sees pending false also sees them; the latch is created and
     * counted down under the same lock, so no waiter misses the release.
     */
    protected void setPositions(Offset first, Offset second) {
        assert(first != null);
        assert(second != null);
        assert(this.pending);
        this.startPos = first;
        this.endPos = second;
        this.pending = false;
        synchronized (this) {
            if (this.latch != null) {
                this.latch.countDown();
            }
        }
    }

    @Override
    public boolean isStart() {
        // A settled range always counts as started; a pending one only while its owner is active.
        return this.isEnd() ? this.owner.active : true;
    }

    /**
     * Waits at most epoch milliseconds; interrupts are swallowed and the wait retried until the
     * deadline, settlement, or the owner going inactive or ready.
     */
    @Override
    public boolean isAt(long epoch) {
        if (!this.pending) {
            return true;
        }
        synchronized (this) {
            if (!this.pending) {
                return true;
            }
            if (this.latch == null) {
                this.latch = new CountDownLatch(1);
            }
        }
        final long deadline = System.currentTimeMillis() + epoch;
        do {
            try {
                // Once the deadline has passed the timeout is zero or negative, so await returns
                // at once and the loop condition ends the wait.
                this.latch.await(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
            }
        } while (this.pending && this.owner.active && !this.owner.isReady() && System.currentTimeMillis() < deadline);
        return !this.pending;
    }

    @Override
    public boolean isEnd() { return this.pending; }

    /**
     * Unlike isAt there is no deadline: it waits in one-second slices until settled or until the
     * owner stops being active or reports ready.
     */
    @Override
    public boolean isUnbounded() {
        if (!this.pending) {
            return true;
        }
        synchronized (this) {
            if (!this.pending) {
                return true;
            }
            if (this.latch == null) {
                this.latch = new CountDownLatch(1);
            }
        }
        while (this.pending && this.owner.active && !this.owner.isReady()) {
            try {
                this.latch.await(1, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
            }
        }
        return !this.pending;
    }

    @Override
    public Anchor getStart() { return this.getStartPosition(); }

    @Override
    public Anchor getEnd() { return this.getEndPosition(); }

    public PageEntry getOwner() { return this.owner; }

    /**
     * Blocks through isUnbounded, so it returns null only when the wait gave up before positions
     * arrived.
     */
    @Override
    public Offset getStartPosition() {
        if (!this.isUnbounded()) {
            return null;
        }
        return this.startPos;
    }

    @Override
    public Offset getEndPosition() {
        if (!this.isUnbounded()) {
            return null;
        }
        return this.endPos;
    }

    private final PageEntry owner;
    protected final LayoutRange parent;
    protected final long offset;
    protected final boolean flag;
    protected final long length;
    private volatile boolean pending = true;
    private Offset startPos = null;
    private Offset endPos = null;
    private CountDownLatch latch = null;
}
