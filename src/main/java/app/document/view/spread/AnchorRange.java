/*
 * Represents a page span whose start and end flow positions may be filled in later by another
 * thread. A range is built either already resolved from two positions, or pending from chapter,
 * paragraph and atom indices, from a chapter id, or from a parent range plus an offset; setRange
 * then supplies the positions once. Callers wait through isAt or isUnbounded on a latch that is
 * created only when first needed. The anchor getters block through isUnbounded and give up when
 * the owning Engine stops being active or reports itself blocked.
 */
package app.document.view.spread;

import app.pdf.layout.page.Anchor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AnchorRange extends AbstractPageSpan {
    protected final long		chapterIndex;
    protected final String		chapterId;
    protected final long		paraIndex;
    protected final long		atomIndex;
    protected final long		offset;
    protected final float		scale;
    private final Engine		owner;
    protected final AnchorRange		parent;
    /**
     * Volatile, so a reader that sees false also sees the start and end that setRange wrote before
     * clearing it.
     */
    private volatile boolean pending = true;
    private FlowPosition	start = null;
    private FlowPosition	end = null;
    /**
     * Created on the first wait, under the object lock; setRange counts it down under the same
     * lock.
     */
    private CountDownLatch		readyLatch = null;

    protected AnchorRange( final Engine engine, long chapterIndex, long paraIndex, long atomIndex, long offset ) {
        this.owner	= engine;
        this.parent		= null;
        this.chapterIndex	= chapterIndex;
        this.scale			= Float.NaN;
        this.chapterId		= "";
        this.paraIndex	= paraIndex;
        this.atomIndex	= atomIndex;
        this.offset		= offset;
    }

    protected AnchorRange( final Engine engine, long chapterIndex, String chapterId, long offset ) {
        this.owner	= engine;
        this.parent		= null;
        this.chapterIndex	= chapterIndex;
        this.scale			= Float.NaN;
        this.chapterId		= chapterId;
        this.paraIndex	= 0;
        this.atomIndex	= 0;
        this.offset		= offset;
    }

    protected AnchorRange(final Engine engine, final AnchorRange parent, long offset){
        assert engine != null;
        assert parent != null;
        this.owner	= engine;
        // Reading the parent's start anchor goes through isUnbounded, so this branch can block
        // until the parent is resolved or its engine stops.
        if ( parent.isNotEnd( ) ) {
            this.parent		= null;
            this.chapterIndex	= parent.getStartAnchor( ).getChapterIndex( );
            this.scale			= Float.NaN;
            this.chapterId		= "";
            this.paraIndex	= parent.getStartAnchor( ).getParaIndex( );
            this.atomIndex	= parent.getStartAnchor( ).getAtomIndex( );
            this.offset		= offset;
        } else {
            // Keeps the parent and adds the offsets, e.g. a parent offset of 5 plus an offset of 3
            // gives 8; indices, chapter id and scale are copied from the parent.
            this.parent		= parent;
            this.chapterIndex	= this.parent.chapterIndex;
            this.scale			= parent.scale;
            this.chapterId		= this.parent.chapterId;
            this.paraIndex	= this.parent.paraIndex;
            this.atomIndex	= this.parent.atomIndex;
            this.offset		= this.parent.offset + offset;
        }
    }

    /**
     * Builds a range that is already resolved, so pending starts false and no caller ever waits on
     * it.
     */
    protected AnchorRange( final Engine engine, final FlowPosition start, final FlowPosition end ) {
        assert start != null;
        assert start.isNotEnd( );
        assert end != null;
        assert end.isNotEnd( );
        this.owner	= engine;
        this.parent		= null;
        this.chapterIndex	= start.getChapterIndex( );
        this.scale			= Float.NaN;
        this.chapterId		= "";
        this.paraIndex	= start.getParaIndex( );
        this.atomIndex	= start.getAtomIndex( );
        this.offset		= 0;
        this.start		= start;
        this.end			= end;
        this.pending		= false;
    }

    protected void setRange( final FlowPosition start, final FlowPosition end ) {
        assert start != null;
        assert end != null;
        assert pending;
        // The positions are stored before pending is cleared, so anyone who reads pending as false
        // finds them set.
        this.start	= start;
        this.end		= end;
        this.pending	= false;
        // A waiter that saw pending true inside its own locked check has already created the
        // latch, so releasing it under the lock here means no wakeup is lost.
        synchronized ( this ) {
            if ( null != readyLatch ) {
                readyLatch.countDown( );
            }
        }
    }

    @Override
    public boolean isStart( ) {
        // While pending, reports whether the owner is still active; once resolved, always true.
        return pending ? owner.active : true;
    }

    /**
     * Waits at most offset_model milliseconds until resolved or the engine stops. Interrupts
     * are swallowed and the wait continues. Returns whether the range got resolved.
     */
    @Override
    public boolean isAt( long offset_model ) {
        if ( !pending ) {
            return true;
        }
        synchronized ( this ) {
            if ( !pending ) {
                return true;
            }
            if ( null == readyLatch ) {
                readyLatch = new CountDownLatch( 1 );
            }
        }
        // One deadline covers every retry: each await gets only the time left, so an interrupt
        // does not stretch the total, e.g. a 500 ms budget stays 500 ms.
        final long deadline = System.currentTimeMillis( ) + offset_model;
        do {
            try {
                readyLatch.await( deadline - System.currentTimeMillis( ), TimeUnit.MILLISECONDS );
            } catch ( InterruptedException e ) {
            }
        } while ( pending && owner.active && !owner.isBlocked( ) && System.currentTimeMillis( ) < deadline );

        return !pending;
    }

    @Override
    public boolean isEnd( ) {
        // True only while the range is still unresolved.
        return pending;
    }

    @Override
    public boolean isUnbounded( ) {
        if ( !pending ) {
            return true;
        }
        synchronized ( this ) {
            if ( !pending ) {
                return true;
            }
            if ( null == readyLatch ) {
                readyLatch = new CountDownLatch( 1 );
            }
        }
        // No deadline here: it waits in one-second slices so a stopped or blocked engine is
        // noticed even if setRange never comes, and then returns false.
        while ( pending && owner.active && !owner.isBlocked( ) ) {
            try {
                readyLatch.await( 1, TimeUnit.SECONDS );
            } catch ( InterruptedException e ) {
            }
        }
        return !pending;
    }

    @Override
    public Anchor getStart( ) {
        return getStartAnchor( );
    }

    @Override
    public Anchor getEnd( ) {
        return getEndAnchor( );
    }

    public Engine getOwner( ){
        return owner;
    }

    public FlowPosition getStartAnchor( ) {
        // Blocks until resolved; null means the engine stopped or blocked first.
        if ( !isUnbounded( ) ) {
            return null;
        }
        return this.start;
    }

    public FlowPosition getEndAnchor( ) {
        if ( !isUnbounded( ) ) {
            return null;
        }
        return this.end;
    }
}
