/*
 * Schedules page layout for a document on two background threads that share a queue of jobs, each
 * pairing a layout source with a selection. The typesetting thread works on the head job: it wraps
 * or reuses the layout, loads cached per-page fragment offsets through the TileSource, and
 * resolves pending position requests by walking fragments. When idle it typesets the remaining
 * pages one at a time and saves their offsets. The delivery thread hands resolved results from the
 * head job's holders back to their listeners, and once a newer job is queued and the head has
 * nothing pending it removes the head and wakes the typesetter. Public queries answer from the
 * newest job or the current layout, while setSource, setLayout and onShutdown only append jobs;
 * setSource must come first because it starts the typesetting thread and creates the first job.
 */
package app.render.tiles;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.reader.core.log.Logger;
import app.core.util.Digests;
import app.pdf.common.thread.ThreadHelper;
import app.reader.common.util.UiThread;
import app.pdf.layout.page.Anchor;
import app.pdf.layout.page.BookContext;
import app.pdf.layout.page.DocumentInputStream;
import app.pdf.layout.page.PageCallback;
import app.pdf.layout.page.PageMap;
import app.pdf.layout.page.DocumentModel;
import app.pdf.layout.page.PageStateListener;
import app.pdf.layout.page.LayoutInfo;
import app.pdf.layout.page.OutlineNode;
import app.pdf.layout.page.OutlineTree;
import app.pdf.layout.page.PageDescriptor;
import app.pdf.core.layout.page.DrawMode;
import app.pdf.layout.document.page.tiles.TextSelection;
import app.pdf.layout.page.PageHandle;
import app.pdf.layout.page.PageLink;
import app.pdf.layout.page.PdfContainer;
import app.pdf.layout.page.PdfElement;
import app.pdf.layout.page.Position;
import app.pdf.layout.page.Range;
import app.pdf.core.layout.page.ScrollDirection;
import app.pdf.layout.page.ViewState;
import app.reader.core.util.Strings;

public class TilePageScheduler
extends app.pdf.layout.page.PageRange
implements PageCallback
{
    /**
     * True when assertions are disabled for this class; read by the assertions throughout.
     */
    static final boolean            assertionsDisabled = !TilePageScheduler.class.desiredAssertionStatus();
    /**
     * Supplies the document source and the cached offsets: the typeset loop asks it for a source
     * when a job has none, and loadJobData and updateJobProgress read and write offsets keyed by
     * buildPageKey and the selection.
     */
    private final TileSource        listener;
    /**
     * Selection given to the first job; the typeset loop compares against it by reference and
     * skips background typesetting while a job still uses it.
     */
    private final Selection defaultStyle;
    private final Thread            typesetThread;
    private final Thread            deliveryThread;
    /**
     * Layout of the job being typeset; replaced by the typesetting thread and read by public
     * queries once isReadyToRender holds.
     */
    private AbstractLayout    currentDocument = null;
    /**
     * Guarded by this object's lock. The head is the job being typeset and delivered, and the tail
     * is the newest requested state, which public queries reach through lastJob.
     */
    final private LinkedList<Job>    jobs = new LinkedList<>();
    /**
     * Wakes the typesetting thread when a job is queued, a layout is requested or the delivery
     * loop drops the head.
     */
    final private Semaphore         jobAvailable = new Semaphore(0);
    /**
     * Wakes the delivery thread; the typeset loop releases it before and after resolving a holder
     * and on each idle pass.
     */
    final private Semaphore         workAvailable = new Semaphore(0);
    /**
     * Set while the typesetting thread resolves a holder, so the delivery thread polls every 10 ms
     * instead of blocking.
     */
    private boolean                 busy = false;
    /**
     * Time of the last typesetting work; background typesetting starts only after 2000 ms without
     * any.
     */
    private long                    lastTypesetTime = 0;
    private CopyableNode renderOptions;
    /**
     * Shut down and awaited when the typeset loop ends.
     */
    final private ExecutorService   executor = Executors.newSingleThreadExecutor();

    
    /**
     * Creates both threads but starts neither: setSource starts the typesetting thread, and the
     * first loaded job starts the delivery thread.
     */
    public TilePageScheduler(TileSource listener) {
        Logger.instance().assertTrue(isUsable());

        this.listener = listener;
        this.defaultStyle = new Selection();
        this.renderOptions = new CopyableNode();
        this.typesetThread = new Thread(new Runnable()
        {
            @Override
            public void run() {
                runTypesetLoop();
            }
        });
        this.deliveryThread = new Thread(new Runnable()
        {
            @Override
            public void run() {
                deliveryLoop();
            }
        });
    }
    
    /**
     * Each pass looks at the head job. When the head differs from the last job handled, it gets a
     * layout (fresh, rebuilt or carried over), fresh offset and state arrays, and either cached or
     * reused offsets, and is then marked started. The pass then resolves at most one pending
     * holder, or when idle either typesets in the background or waits for a new job. A closed head
     * job ends the loop.
     */
    final void runTypesetLoop() {
        RenderJob oldJob = null;
        
        while (true) {
            boolean typeSetPendingPages = false;
            RenderJob newJob;
            
            synchronized (this){
                // More than one queued job means a newer request is waiting, which suppresses
                // background typesetting below.
                typeSetPendingPages = jobs.size() > 1;
                newJob = (RenderJob) jobs.getFirst();
                
                if (newJob.closed){
                    break;
                }
            }
            if (oldJob != newJob) {
                assert !assertionsDisabled && !newJob.started;
                
                long[][] tree = null;
                
                if (oldJob != null) {
                    oldJob.started = false;
                }
                
                // A job queued by setLayout carries the previous node, so only a job without a
                // node asks the listener for a source, passing the previous node if there is one.
                if (newJob.getNode() == null){
                    newJob.setNode(listener.loadSource(this, (oldJob == null) ? null : oldJob.getNode()));
                }
                
                // For the first job a null source makes wrapSource fail, which reports onFailed
                // and ends this thread without ever starting delivery.
                if (oldJob == null) {
                    currentDocument = wrapSource(newJob.getNode());
                    if (currentDocument == null) {
                        onFailed();
                        return;
                    }
                    newJob.layout = currentDocument;
                    onLoaded();
                    deliveryThread.start();
                }
                else {
                    // The same selection object means only the source changed. compareLayout
                    // against the previous callback then chooses: 2 rebuilds the layout (falling
                    // back to the old layout and offsets if wrapping fails), 1 wraps the new node
                    // but keeps the old offsets, and anything else keeps the old layout. A changed
                    // selection keeps the old layout and lets the offsets be recomputed.
                    if (newJob.getSelection() == oldJob.getSelection()) {
                        LoadCallback oldTree = ((LayoutSource)oldJob.getLayout()).callback;
                        int newLayout = newJob.getNode().layout.compareLayout(oldTree);
                        
                        if (newLayout == 2) {
                            AbstractLayout newDocument = wrapSource(newJob.getNode());
                            if (newDocument != null) {
                                newJob.layout = newDocument;
                            }
                            else {
                                newJob.layout = oldJob.getLayout();
                                tree = oldJob.getOffsets();
                            }
                        }
                        else if (newLayout == 1) {
                            newJob.layout = new LayoutSource(newJob.getNode());
                            tree = oldJob.getOffsets();
                        }
                        else {
                            newJob.layout = oldJob.getLayout();
                        }
                    }
                    else {
                        newJob.layout = oldJob.getLayout();
                    }
                    
                    // LayoutSource equality compares callbacks, so the UI thread is asked to
                    // notify listeners and release the old layout only when the callback changed;
                    // the release runs after the listeners, on the UI thread.
                    AbstractLayout oldDocument = currentDocument;
                    currentDocument = newJob.getLayout();
                    if (!oldDocument.equals(currentDocument)) {
                        UiThread.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!closed) {
                                    for (PageStateListener dr: listeners) {
                                        assert dr != null;
                                        dr.onResume(TilePageScheduler.this);
                                    }
                                }
                                oldDocument.release();
                            }
                        });
                    }
                }
                
                // One offsets slot and one state per page of the current layout, all starting
                // NOT_TYPESETTED.
                newJob.offsets = new long[currentDocument.getDepth()][];
                newJob.states = new Job.JobState[currentDocument.getDepth()];
                Arrays.fill(newJob.states, Job.JobState.NOT_TYPESETTED);

                // Without carried-over offsets, cached ones are loaded; with them, the old job's
                // offsets array is adopted as it is.
                if (tree == null) {
                    loadJobData(newJob, oldJob);
                    lastTypesetTime = System.currentTimeMillis();
                }
                else {
                    newJob.offsets = tree;
                }
                
                onChanged();
                // started is set last, so the delivery loop sees the job only once its layout,
                // offsets and states are in place.
                newJob.started = true;
                oldJob = newJob;
            }
            
            // At most one holder is resolved per pass; workAvailable is released before and after,
            // so the delivery loop polls during the work and picks up the result afterwards.
            PageHolder nh = oldJob.getPendingHolder();
            if (nh != null) {
                busy = true;
                workAvailable.release();
                
                updateHolder(nh, oldJob);
                
                busy = false;
                lastTypesetTime = System.currentTimeMillis();
                workAvailable.release();
            }
            
            if (nh == null) {
                workAvailable.release();
                
                // Example: last work at 10000 ms and now 12500 ms gives 2500 > 2000, so background
                // typesetting may start.
                boolean timeout = (System.currentTimeMillis() - lastTypesetTime) > 2000;
                
                // Background typesetting runs only for a non-default selection, with no newer job
                // queued, after the idle timeout. Once every page is typeset the thread blocks
                // until jobAvailable is released again.
                if ((oldJob.getSelection() != defaultStyle) && !typeSetPendingPages && timeout) {
                    boolean jobRunning = updateJobProgress(oldJob, true);
                    
                    if (!jobRunning) {
                        jobAvailable.acquireUninterruptibly();
                    }
                    continue;
                }
                
                try {
                    // Otherwise it waits at most 500 ms, so new holders are still picked up
                    // without a release; an interruption is ignored.
                    jobAvailable.tryAcquire(500, TimeUnit.MILLISECONDS);
                }
                catch (Exception ie) {
                }
            }
        }
        
        // Reached only through a closed head job; the executor is stopped and the page cache and
        // current layout are released before onPageUpdated runs.
        shutdownExecutor();
        onPageUpdated();
    }
    
    /**
     * Requires a resolved result and maps its start point to a fragment index through the job that
     * owns it.
     */
    private long getJobOffset(AsyncResult fp){
        Logger.instance().assertTrue(fp.isReady());

		TriplePosition sp = fp.getStartPoint();
		return fp.getOwner().getFragmentIndex(sp.getPrimary(), sp.getSecondary(), sp.getTertiary());
    }
    
    /**
     * Cache key for the offsets. Each page range contributes its value, or nothing when empty,
     * followed by ';', and the joined string is digested, so layouts whose ranges have equal
     * values produce the same key.
     */
    private String buildPageKey(Job job) {
        LoadCallback layout = job.getNode().layout;
        StringBuilder sb = new StringBuilder();
        
        for (int i = 0; i < layout.getSize(); ++i) {
            PageRange pr = layout.getRange(i);
            sb.append(pr.isEmpty() ? "" : pr.getValue()).append(';');
        }
        return Digests.digest(sb.toString(), Strings.decode(""));
    }
    
    /**
     * A null source calls initPageCount(4) and returns null. The first job treats that as a load
     * failure, and a later job falls back to the old layout.
     */
    private AbstractLayout wrapSource(LayoutNode source) {
        if (source == null) {
            initPageCount(4);
            return null;
        }

        return new LayoutSource(source);
    }
    
    public static TriplePosition createPosition(long p, long s, long t) {
        return new TriplePosition(p, s, t);
    }
    
    /**
     * Resolves a holder whose pending state is neither end nor not-end. The target lies endOffset
     * fragments from the result's start; when the result has a ready parent, it is counted from
     * the parent's start by the difference of their end offsets. An unready parent is only checked
     * to share the result's owner. The target page is typeset first, and the next position is one
     * fragment further on the same page.
     */
    private void updateHolder(PageHolder destination, Job job) {
        assert !assertionsDisabled && destination != null;
        assert !assertionsDisabled && job != null;
        
        LayoutSource layout = (LayoutSource)job.getLayout();
        
        if (!destination.pending.isNotEnd() && !destination.pending.isEnd()) {
            long locationIndex = destination.result.startIndex;
            long locationOffset = destination.result.startOffset;
            long locationEndIndex = destination.result.endIndex;
            long locationType = destination.result.endOffset;
            
            if ((destination.result.parent == null) || !destination.result.parent.isReady()) {
				Logger.instance().assertTrue((destination.result.parent == null) || (destination.result.parent.getOwner() == destination.result.getOwner()));
            }
            else {
                TriplePosition parentPosition = destination.result.parent.getStartPoint();
                locationIndex = parentPosition.getPrimary();
                locationOffset = parentPosition.getSecondary();
                locationType -= destination.result.parent.endOffset;
            }
            
            long[] work = walkPositions(job, locationIndex, locationOffset, locationEndIndex, locationType);
            typesetPage(job, work[0]);
            destination.pending.index = work[0];
            destination.pending.offset = work[1];
            destination.pending.extra = work[2];
            destination.pending.nextIndex = destination.pending.index;
            // Outside the layout (index -1 or depth, as clamped by walkPositions) the next
            // position keeps fragment 0.
            if ((destination.pending.index < 0) || (destination.pending.index >= layout.getDepth())) {
                destination.pending.nextOffset = 0;
                destination.pending.nextExtra = 0;
            }
            else {
                destination.pending.nextOffset = destination.pending.offset + 1;
                destination.pending.nextExtra = 0;
            }
            
            RenderablePage page = layout.getRenderablePage(destination.pending.index, destination.pending.offset);
            
            // Example: selection width 600 and a 300 by 400 page give 600 by 800. A missing page,
            // or one with a non-positive side, takes the selection's width and height unchanged,
            // as unsized jobs always do.
            if (job.isSized()) {
                if ((page == null) || (page.getWidth() <= 0) || (page.getHeight() <= 0)) {
                    destination.pending.widthPx = job.getSelection().width;
                    destination.pending.heightPx = job.getSelection().height;
                }
                else {
                    // keep the page's aspect ratio at the selected width
                    int width = job.getSelection().width;
                    int height = (int) ((float) width / page.getWidth() * page.getHeight());
                    destination.pending.widthPx = width;
                    destination.pending.heightPx = height;
                }
            }
            else {
                destination.pending.widthPx = job.getSelection().width;
                destination.pending.heightPx = job.getSelection().height;
            }
            // Marking ready last lets the delivery loop, which stops at the first unready holder,
            // hand this one out.
            destination.pending.markReady();
        }
    }
    
    /**
     * Records the fragment positions of one page. Out-of-range or already typeset pages are
     * skipped; otherwise the page is walked one fragment at a time from (index, 0, 0) until a step
     * leaves the page. A range of length 3 yields fragments 0, 1 and 2, and an empty range yields
     * only fragment 0. The page is then marked TYPESETTED and the job's total count is refreshed.
     */
    private void typesetPage(Job job, long index) {
		AbstractLayout layout = job.getLayout();
        PageRange pr;
        
        if ((index < 0) || (index >= layout.getDepth())) {
            return;
        }
        if (job.states[(int) index] == Job.JobState.TYPESETTED) {
            return;
        }
        
        job.states[(int) (index)] = Job.JobState.TYPESETTING;
        pr = layout.getPageRange(index);
        LinkedList<long[]> typesetPages = new LinkedList<>();
        
        while (true) {
            if (typesetPages.isEmpty()) {
                typesetPages.push(new long[]{index, 0, 0});
            }
            if (pr.isEmpty()) {
                break;
            }
            else {
                long[] location = typesetPages.getLast(); 
                long[] result = walkPositions(job, location[0], location[1], location[2], 1);
                
                if (result[0] == location[0]){
					typesetPages.add(result);
				}
                else {
					break;
				}
            }
        }
        
        long[] pageChunkList = new long[typesetPages.size()];
        int chunkIndex = 0;
        
        // each entry packs the fragment in the high and the sub-index in the low 32 bits
        for (long[] location: typesetPages) {
            // Example: fragment 3 with sub-index 0 packs to 3 << 32 = 12884901888.
            pageChunkList[chunkIndex++] = (((long)(int)location[1]) << 32) | (((long)(int)location[2]));
        }
        job.offsets[(int)(index)] = pageChunkList;
        job.states[(int)(index)] = Job.JobState.TYPESETTED;

        updateCount(job);
    }
    
    /**
     * Adopts any offsets the listener cached under this page key and selection, then runs one
     * progress step without saving them back. With no cache, the job keeps its empty offsets and
     * is typeset on demand.
     */
    private void loadJobData(Job job, Job previousJob) {
        long[][] offsets = null;
        
        if (listener != null) {
            offsets = listener.loadOffsets(this, buildPageKey(job), job.getSelection());
        }
        
        if (offsets != null) {
            job.offsets = offsets;
            updateJobProgress(job, false);
        }
    }
    
    /**
     * Typesets at most one page per call and then recounts the typeset pages; a negative page
     * length counts as not typeset. Example: with 4 pages of which 0 and 1 are done, the backward
     * scan passes over page 3, whose predecessor is undone, and typesets page 2. Returns true
     * while pages remain. On completion it refreshes the count and, if save is set, stores the
     * offsets through the listener.
     */
    private boolean updateJobProgress(Job job, boolean save) {
        assert !assertionsDisabled && job != null;
        
        AbstractLayout tree = job.getLayout();
        assert !assertionsDisabled && (tree.getDepth() >= 0);
        
        if (job.typesetCount == tree.getDepth()) {
            return false;
        }
        // typeset the last untypeset page whose predecessor is already typeset
        for (long pageIndex = tree.getDepth() - 1; pageIndex >= 0; --pageIndex) {
            if ((pageLength(job, pageIndex) < 0) && 
                ((pageIndex == 0) || (pageLength(job, pageIndex -1) >= 0))) {
                typesetPage(job, pageIndex);
                break;
            }
        }
        long typesetPages = 0;
        
        for (long pageIndex = 0; pageIndex < tree.getDepth(); ++pageIndex) {
            if (pageLength(job, pageIndex) >= 0) {
                ++typesetPages;
            }
        }
        job.typesetCount = typesetPages;
        
        if (job.typesetCount == tree.getDepth()) {
            updateCount(job);
            if ((listener != null) && save) {
                listener.saveOffsets(this, buildPageKey(job), job.getSelection(), job.offsets);
            }
            onBusy();
            return false;
        }
        else {
            onBusy();
            return true;
        }
    }
    
    /**
     * Moves |move| fragments forward or backward from (pageIndex, pageFragment), counting each
     * page as at least one fragment and any page outside the layout as one. Example: with page
     * lengths 3 and 2, starting at (0, 2) a move of 2 reaches (1, 0) and then (1, 1), and starting
     * at (1, 0) a move of -1 gives (0, 2). Results past either end clamp to (-1, 0) or (depth, 0),
     * and the third element is always 0.
     */
    private long[] walkPositions(Job job, long
        pageIndex, long pageFragment, long fragmentCount, long move) {
        AbstractLayout tree = job.getLayout();
        
        for (int i = 0; i < Math.abs(move); ++i) {
            long currentLength = ((pageIndex >= 0) && (pageIndex < tree.getDepth())) ? Math.max(tree.getPageRange(pageIndex).getLength(), 1) : 1;
            long previousLength = (((pageIndex - 1) >= 0) && ((pageIndex - 1) < tree.getDepth())) ? Math.max(tree.getPageRange(pageIndex - 1).getLength(), 1) : 1;
            
            if (move > 0) {
                ++pageFragment;
            }
            else if (move < 0) {
                --pageFragment;
            }
            if (pageFragment < 0) {
                --pageIndex;
                pageFragment += previousLength;
            }
            else if (pageFragment >= currentLength) {
                ++pageIndex;
                pageFragment -= currentLength;
            }
        }
        if (pageIndex < 0) {
            pageIndex = -1;
            pageFragment = 0;
        }
        else if (pageIndex >= tree.getDepth()) {
            pageIndex = tree.getDepth();
            pageFragment = 0;
        }
        return new long[]{pageIndex, pageFragment, 0};
    }
    
    /**
     * Waits without limit, in 60-second rounds, for queued tasks to finish before the page cache
     * and current layout are released.
     */
    private void shutdownExecutor() {
        executor.shutdown();
        
        try {
            while (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
            }
        }
        catch (Exception ie) {
            if (!assertionsDisabled) throw new AssertionError();
        }
        
        pageCache.clear();
        currentDocument.release();
    }
    
    /**
     * Public queries use the newest job, so they reflect the latest source and selection even
     * while an older job is still being typeset. An empty queue makes getLast throw, so setSource
     * must have run.
     */
    private Job lastJob() {
		synchronized (this) {
            Job job = jobs.getLast();
            assert !assertionsDisabled && job != null;
            return job;
        }
    }
    
    private long pageLength(Job job, long index) {
		return job.getPageLength(index);
    }
    
    /**
     * Sums all page lengths. If any page is untypeset it returns false without touching the count,
     * and onChanged fires only when the total differs from the stored one.
     */
    private boolean updateCount(Job job) {
        AbstractLayout tree = job.getLayout();
        long oldCount = job.getCount();
        int newCount = 0;

        for (long i = 0; i < tree.getDepth(); ++i) {
            long length = pageLength(job, i);
            if (length < 0) {
                return false;
            }
            newCount += length;
        }
        if (oldCount == newCount) {
            return false;
        }
        job.setCount(newCount);
        onChanged();
        return true;
    }
    
    /**
     * Waits for workAvailable, then takes the head job's holders in order. It stops at the first
     * unready holder so results go out in request order, removes and reports end holders, and
     * takes out at most one not-end holder per pass, which it completes and reports outside the
     * job's lock.
     */
    private void deliveryLoop() {
        while (true) {
            boolean progressOnLoad = false;
            
            try {
                if (busy) {
                    workAvailable.tryAcquire(10, TimeUnit.MILLISECONDS);
                }
                else {
                    workAvailable.acquireUninterruptibly();
                }
            }
            catch (InterruptedException ie) {
                if (!assertionsDisabled) throw new AssertionError();
            }
            
            Job job;
            int jobCount;
            synchronized (this) {
                job = jobs.getFirst();
                jobCount = jobs.size();
            }
            // The head job is skipped until the typesetting thread has finished preparing it.
            if (!job.started) {
                continue;
            }
            job.getLayout();
            PageHolder ph = null;
            
            synchronized (job) {
                Iterator<PageHolder> it = job.holders.iterator();
                
                while (it.hasNext()) {
                    PageHolder h = it.next();
                    
                    assert !assertionsDisabled && h != null;
                    assert !assertionsDisabled && h.pending != null;
                    
                    if (!h.pending.isReady()) {
                        break;
                    }
                    if (h.pending.isEnd()) {
                        it.remove();
                        if (h.listener != null) {
                            h.listener.onEnd(h.pending);
                        }
                    }
                    else if (h.pending.isNotEnd()) {
                        it.remove();
                        ph = h; 
                        break;
                    }
                }
                // Holders still left keep the head job alive below.
                progressOnLoad = job.holders.size() > 0;
            }
            
            if (ph != null) {
                // Completes the result with the holder's position and the position after it, for
                // example page 2 fragment 4 followed by page 2 fragment 5.
                if (ph.result.isEnd()) {
                    TriplePosition p0 = createPosition(ph.pending.index, ph.pending.offset, ph.pending.extra);
                    TriplePosition p1 = createPosition(ph.pending.nextIndex, ph.pending.nextOffset, ph.pending.nextExtra);
                    
                    ph.result.complete(p0, p1);
                }
                if (ph.listener != null) {
                    ph.listener.onDone(ph.pending);
                }
            }
            // drop the finished job once a newer one is queued
            if ((jobCount > 1) && !progressOnLoad && (ph == null) && job.isActive()) {
                // The removal is checked again under the lock. After it, leftover delivery permits
                // are drained, the typesetting thread is woken for the new head, and a closed new
                // head ends this thread.
                synchronized (this) {
                    if (job.getPendingHolder() == null) {
                        job.active = false;
                        jobs.removeFirst();
                        workAvailable.drainPermits();
                        jobAvailable.release();
                        if (jobs.getFirst().closed) break;
                    }
                }
            }
        }
    }
    
    /**
     * Null until isReadyToRender holds; otherwise the layout callback of the current source when
     * that source is a LayoutNode.
     */
    public LoadCallback getLoadCallback() {
        Logger.instance().assertTrue(isUsable());
        if (!isReadyToRender()) {
            return null;
        }
        BookContext source = currentDocument.getSource();
        return (source instanceof LayoutNode) ? ((LayoutNode) source).layout : null;
    }
    
    /**
     * Page count of the current layout, or 0 before it is ready.
     */
    public int getPageCount() {
        Logger.instance().assertTrue(isUsable());
		if (!isReadyToRender()) {
            return 0;
        }
        return currentDocument.getDepth();
    }
    
    /**
     * For a LayoutSource the tree is its PageList, with one tile per page range.
     */
    public AbstractTileSet getTileSet() {
        Logger.instance().assertTrue(isUsable());
		if (!isReadyToRender()) {
            return null;
        }
        return (AbstractTileSet) currentDocument.getTree();
    }
    
    public CopyableNode getRenderOptions() {
        Logger.instance().assertTrue(isUsable());
        return renderOptions;
    }
    
    public TriplePosition getOrigin() {
        Logger.instance().assertTrue(isUsable());
		return createPosition(0, 0, 0);
    }
    
    /**
     * The anchor must be a TriplePosition; its offset is read from the newest job.
     */
    @Override
    public long getStartOffset(Anchor anchor) {
        TriplePosition sp = (TriplePosition)anchor;
        Job current = lastJob();
        assert !assertionsDisabled && current != null;
		return current.getOffsetOf(sp.getPrimary(), sp.getSecondary(), sp.getTertiary());
    }
    
    @Override
    public Bitmap renderTile(String name,  Rect size, int minGeneration, int maxGeneration) {
        Logger.instance().assertTrue(isUsable());
        return null;
    }
    
    /**
     * Both ends must be TriplePosition instances, or the casts throw.
     */
    @Override
    public Range rangeOf(PdfContainer start,  PdfContainer end) {
        Logger.instance().assertTrue(isUsable());

        TriplePosition l = (TriplePosition) start;
        TriplePosition e = (TriplePosition) end;

        return new Interval(l, e);
    }
    
	@Override
	public DocumentInputStream openStream( String name) {
        return null;
    }

    /**
     * Same as newEndPosition: a position at the origin of the newest job that carries index as its
     * generation.
     */
    @Override
    public PageLink pageAt(long index) {
        return newEndPosition(index);
    }

    /**
     * Builds a result shifted by offset in the newest job when the start is already resolved,
     * belongs to the newest job, or can still be resolved by containsItem; otherwise returns null.
     * nextLayout and previousLayout pass 1 and -1.
     */
    @Override
    public PageLink shiftItem(PageLink item, int offset) {
        Logger.instance().assertTrue(isUsable());

		assert !assertionsDisabled && (item != null && item.isStart());

        Job current = lastJob();

        if (item instanceof AsyncResult) {
            AsyncResult startNode = (AsyncResult)item;
            Job owner = startNode.getOwner();

            if (startNode.isReady() || (owner == current) || containsItem(startNode)) {
                return new AsyncResult(current, startNode, offset);
            }
        }

        return null;
    }
    
	@Override
	public PdfElement findEntry(Anchor anchor, String prefix, int direction) {
        Logger.instance().assertTrue(isUsable());
        return new PdfElement(prefix);
    }
    
	@Override
	public PdfElement shiftEntry(PdfElement focused, int offset) {
        Logger.instance().assertTrue(isUsable());
        return new PdfElement(focused.name);
    }

    /**
     * containsItem is called for its effect of resolving the start against its job. Only
     * AsyncResult starts produce a TextSelection, built over the newest job and the shared page
     * cache, using the render options when style is null.
     */
    @Override
    public PageHandle createPageDrawable(PageLink start, LayoutInfo style) {
        Logger.instance().assertTrue(isUsable());
        assert !assertionsDisabled && start != null;

        CopyableNode s = (style == null) ? getRenderOptions() : (CopyableNode)style;
        containsItem(start);

        Job current = lastJob();

        if (start instanceof AsyncResult) {
            AsyncResult anchor = (AsyncResult)start;
            return new TextSelection(current, anchor, s, this.pageCache, this);
        }
        else {
            return null;
        }
    }
    
    /**
     * Queues a job with a new Selection only when the requested one differs by equals, keeping the
     * newest node. jobAvailable is released either way to wake the typesetting thread.
     */
    @Override
    public void setLayout(PageDescriptor style) {
        Logger.instance().assertTrue(isUsable());
        assert !assertionsDisabled && style != null;

        synchronized (this) {
            Job j = lastJob();

            if (!j.getSelection().equals(style)) {
                RenderJob job = new RenderJob(j.getNode(), new Selection((Selection)style), jobAvailable);
                jobs.addLast(job);
            }
        }
        jobAvailable.release();
    }

    /**
     * The first call queues a job with the default selection and starts the typesetting thread.
     * Later calls queue a job with the newest job's selection, so that selection carries over to
     * the new source. Calls after close are ignored.
     */
    @Override
    public void setSource( BookContext source) {
        Logger.instance().assertFalse(closed);
        if (closed){
            return;
        }

        if (typesetThread.getState() == Thread.State.NEW) {
            RenderJob j = new RenderJob((LayoutNode) source, defaultStyle, jobAvailable);
            jobs.addLast(j);
            typesetThread.start();
        }
        else {
            synchronized (this) {
                Job current = lastJob();
                RenderJob j = new RenderJob((LayoutNode) source, current.getSelection(), jobAvailable);
                jobs.addLast(j);
            }
            jobAvailable.release();
        }
    }

    @Override
    public void onOpen( DocumentModel document, PageHandle widget) {
        notifyPageChanged( widget);
    }

    /**
     * Replaces the options returned by getRenderOptions and getViewport, which createPageDrawable
     * uses when no style is given.
     */
    @Override
    public void setViewport(LayoutInfo viewport) {
        Logger.instance().assertTrue(isUsable());
        assert !assertionsDisabled && viewport != null;

        this.renderOptions = (CopyableNode)viewport;
    }

    @Override
    public int getPageHeight2(int page) {
        Logger.instance().assertTrue(isUsable());
        return -1;
    }

    @Override
    public long getSize(Anchor location) {
        Logger.instance().assertTrue(isUsable());
		return -1;
    }

    /**
     * For a resolvable, unbounded item, returns its start's offset in the newest job; otherwise
     * returns -1.
     */
    @Override
    public long getLength(PageLink item) {
        Logger.instance().assertTrue(isUsable());
		if (containsItem(item) && item.isUnbounded()) {
			TriplePosition anchor = (TriplePosition) item.getStart();

			Job job = lastJob();
            assert !assertionsDisabled && job != null;

			return job.getOffsetOf(anchor.getPrimary(), anchor.getSecondary(), anchor.getTertiary());
        }
        else {
			return -1;
		}
    }

    /**
     * Label of the page range, or an empty string before the layout is ready or when the range is
     * missing.
     */
    public String getPageKey( long pageIndex) {
        Logger.instance().assertTrue(isUsable());

        if (!isReadyToRender()) {
            return "";
        }
        PageRange range = currentDocument.getPageRange(pageIndex);
        return (range != null) ? range.getLabel() : "";
    }

    @Override
    public void onClose( DocumentModel documentModel, PageHandle tile) {
        notifyPageInvalid(tile);
    }

    @Override
    public boolean isClosed() {
        Logger.instance().assertTrue(isUsable());
		return closed;
    }

    @Override
    public int getPageWidth2(int page) {
        Logger.instance().assertTrue(isUsable());
		return -1;
    }

    /**
     * Returns the page's length in the newest job. An untypeset page (negative length) or an empty
     * layout gives 0.
     */
    public long getPageOffset(long pageIndex) {
        Logger.instance().assertTrue(isUsable());

        if (getPageCount() > 0) {
            long length = pageLength(lastJob(), pageIndex);
            return (length < 0) ? 0 : length;
        }
        else {
            return 0;
        }
    }

    @Override
    public long getEnd(PageLink start) {
        Logger.instance().assertTrue(isUsable());
		return -1;
    }

    @Override
    public Position normalize(Position position) {
        Logger.instance().assertTrue(isUsable());

		return position;
    }

    @Override
    public PageLink linkAt(Anchor anchor) {
        Logger.instance().assertTrue(isUsable());

        Job owner = lastJob();
		TriplePosition sp = (TriplePosition) anchor;
        assert !assertionsDisabled && sp != null;

        return new AsyncResult(owner, sp.getPrimary(), sp.getSecondary(), sp.getTertiary(), 0);
    }

    @Override
    public ScrollDirection getScrollDirection() {
        Logger.instance().assertTrue(isUsable());

        return ScrollDirection.TOP_TO_BOTTOM;
    }

    @Override
    public PageLink getNext(PageLink item) {
        Logger.instance().assertTrue(isUsable());
        return null;
    }

    @Override
    public DrawMode getDrawMode() {
        Logger.instance().assertTrue(isUsable());
        return DrawMode.NONE;
    }

    /**
     * Before the layout is ready every page counts as ready; afterwards only a page whose range
     * exists and is empty does.
     */
    public boolean isPageReady(long pageIndex) {
        Logger.instance().assertTrue(isUsable());

        if (!isReadyToRender()) {
            return true;
        }
        PageRange range = currentDocument.getPageRange(pageIndex);
        return (range == null)
            ? false
                : range.isEmpty();
    }

    /**
     * Ready positions are contained. An unready AsyncResult is resolved against its owner job
     * under the scheduler lock, unless the delivery loop has already dropped that job (inactive),
     * which gives false. Any other unready position gives true.
     */
    @Override
    public boolean containsItem(Position position) {
        Logger.instance().assertTrue(isUsable());

        assert !assertionsDisabled && position != null;
        assert !assertionsDisabled && position.isStart();

        if (!position.isStart()) {
            return false;
        }
        if (position.isReady()) {
            return true;
        }
        if (position instanceof AsyncResult) {
            AsyncResult anchor = (AsyncResult)position;
            Job owner = anchor.getOwner();

            synchronized (this) {
                if (!owner.active) {
                    return false;
                }
                owner.resolveResult(anchor, null);
            }
        }
        return true;
    }

    /**
     * Total fragment count of the newest job, as set by updateCount.
     */
    @Override
    public long getLastOffset() {
        Logger.instance().assertTrue(isUsable());

        synchronized (this) {
            Job job = jobs.getLast();
            assert !assertionsDisabled && job != null;
            return job.getCount();
        }
    }

    public AsyncResult newEndPosition(long generation) {
        Logger.instance().assertTrue(isUsable());

        Job job = lastJob();
		return new AsyncResult(job, 0, 0, 0, generation);
    }

    @Override
    public PageLink getPrevious(PageLink item) {
        Logger.instance().assertTrue(isUsable());
		assert !assertionsDisabled && (item != null && item.isStart());

		if (item instanceof AsyncResult) {
            return shiftItem((AsyncResult) item, 0);
        }
        return null;
    }

    /**
     * Returns 0 before the layout is ready and -1 after, so getStart links to (-1, 0, 0) or (-2,
     * 0, 0).
     */
    @Override
    public int getPageIndex() {
        Logger.instance().assertTrue(isUsable());

        if (!isReadyToRender()) {
            return 0;
        }
        return -1;
    }

    @Override
    public PageLink getNextSibling(PageLink item) {
        return nextLayout(item);
    }

    /**
     * Percentage of typeset pages in the newest job; for example, 3 of 12 pages gives 25.0.
     */
    @Override
    public float getScale() {
        Logger.instance().assertTrue(isUsable());
        if (!isReadyToRender()) {
            return 0;
        }
        Job job = lastJob();
        AbstractLayout tree = job.getLayout();
        if (tree == null) {
            return 0;
        }
        return (float) job.typesetCount / tree.getDepth() * 100.0F;
    }

    @Override
    public PageLink getParent(PageLink anchor) {
        return previousLayout(anchor);
    }

    @Override
    public OutlineTree getHistory() {
        return getTileSet();
    }

    /**
     * True for a resolved result at page 0, fragment 0. An unresolved but resolvable, unbounded
     * item is resolved by containsItem and then checked again.
     */
    @Override
    public boolean isAnchor(PageLink item) {
        Logger.instance().assertTrue(isUsable());
        if ((item instanceof AsyncResult) == false) {
            return false;
        }

        AsyncResult anchor = (AsyncResult) item;

        if (anchor.isReady()) {
            return (anchor.getStartPoint().getPrimary() == 0) && (getJobOffset(anchor) == 0) ? true : false;
        }
        else {
            if (containsItem(anchor) && anchor.isUnbounded()) {
                return isAnchor(anchor);
            }
        }
        return false;
    }

    @Override
    public boolean isSearching() {
        Logger.instance().assertTrue(isUsable());

        synchronized (this) {
            return jobs.size() > 1;
        }
    }

    /**
     * True for a resolved result on the last page at that page's last fragment, for example page 4
     * of 5 pages with length 3 at fragment 2. Unresolved items are resolved first, as in isAnchor.
     */
    @Override
    public boolean isVisible(PageLink item) {
        Logger.instance().assertTrue(isUsable());
        if ((item instanceof AsyncResult) == false) {
            return false;
        }

        AsyncResult anchor = (AsyncResult) item;

        if (anchor.isReady()) {
			long startPage = anchor.getStartPoint().getPrimary();
			return (startPage == (getPageCount() - 1)) && (getJobOffset(anchor) == (anchor.getOwner().getPageLength(startPage) - 1)) ? true : false;
        }
        else {
            if (containsItem(anchor) && anchor.isUnbounded()){
                return isVisible(anchor);
            }
        }
        return false;
    }

    /**
     * Fraction of the document up to the item's start: the page index over the page count, plus
     * that page's share up to and including the fragment. Example: 4 pages, page 1, fragment 1 of
     * a 4-fragment range gives 0.25 + 0.25 × 2/4 = 0.375. An empty or missing range counts as
     * length 1, and the in-page share is capped at 1.
     */
    public float getProgress(PageLink item) {
        Logger.instance().assertTrue(isUsable());
        if (containsItem(item) && item.isUnbounded()) {
            AbstractLayout tree = currentDocument;
            TriplePosition anchor = (TriplePosition) item.getStart();
            long pageIndex = anchor.getPrimary();
            float pageLength = tree.getDepth();
            float fragmentSize = 1 / pageLength;
            float pageOffset = pageIndex / pageLength;
            PageRange range = tree.getPageRange(pageIndex);
            long rangeLength = ((range != null) && !range.isEmpty())
               ? range.getLength()
               : 1;
            float offset = Math.max(0, Math.min((rangeLength == 0) ? 1 : (float)(anchor.getSecondary() + 1) / rangeLength, 1));
            return (pageOffset + (fragmentSize * offset) * 1.0F);
        }
        return 0.0f;
    }

    @Override
    public boolean isFinished() {
        Logger.instance().assertTrue(isUsable());

        // Delegates to the newest job's isBlocked.
        return lastJob().isBlocked();
    }

    public LocatedNode nextLayout(PageLink item) {
        Logger.instance().assertTrue(isUsable());

        return (LocatedNode)shiftItem(item, 1);
    }

    @Override
    public PageDescriptor getLayoutInfo() {
        Logger.instance().assertTrue(isUsable());
        synchronized (this) {
            Job job = jobs.getLast();
            assert !assertionsDisabled && job != null;
            return job.getSelection();
        }
    }

    public LocatedNode previousLayout(PageLink position) {
        Logger.instance().assertTrue(isUsable());

        return (LocatedNode)shiftItem(position, -1);
    }

    @Override
    public LayoutInfo getViewport() {
        return getRenderOptions();
    }

    @Override
    public PageMap getMetrics() {
        Logger.instance().assertTrue(isUsable());

        if (!isReadyToRender()) {
            return null;
        }
        // The current LayoutSource returns its EmptyScheduler, which reports no pages.
        return currentDocument.getScheduler();
    }

    @Override
    public Anchor getDocumentRoot() {
        return getOrigin();
    }

    @Override
    public PageLink getStart() {
        Logger.instance().assertTrue(isUsable());

        return linkAt(createPosition(getPageIndex() - 1, 0, 0));
    }

    @Override
    public Range getRange() {
        Logger.instance().assertTrue(isUsable());
        return new Interval();
    }
    
    /**
     * Queues a closed job that carries the newest node. The typesetting loop stops when this job
     * becomes the head, which happens once the delivery loop has dropped every job before it.
     */
    @Override
    protected void onShutdown() {
        synchronized (this) {
            Job job = new RenderJob(lastJob().getNode(), new Selection(), jobAvailable);
            job.closed = true;
            jobs.add(job);
        }
        jobAvailable.release();
    }
    
    /**
     * Layout over one LayoutNode: page ranges and the page count come from its layout callback,
     * and a PageList is built once from that callback in the constructor. Two LayoutSources are
     * equal when they share the same callback object, which the typeset loop uses to decide
     * whether to release the previous layout.
     */
    private class LayoutSource
    extends AbstractLayout
    {
        /**
         * Starts at 1 for the creator; retain and release only adjust the counter and assert that
         * it is positive.
         */
        private final AtomicInteger     refCount = new AtomicInteger(1);
        private final EmptyScheduler emptyScheduler;
        final private LoadCallback callback;
        final private long offset;
        private final PageList          pages;
        final private LayoutNode source;

        public LayoutSource(LayoutNode source) {
            this.emptyScheduler = new EmptyScheduler(TilePageScheduler.this);
            this.source = source;
            this.callback = this.source.layout;
            this.offset = 0;
            this.pages = new PageList();
            this.pages.populate(callback);
        }
        
        @Override
        public File getFile() {
            return null;
        }

        @Override
        public PageRange getPageRange(long pageIndex) {
            return callback.getRange((int) pageIndex);
        }
        
        /**
         * Null for a page index outside the callback or for a missing range; otherwise the range's
         * page at the given fragment.
         */
        public RenderablePage getRenderablePage(long pageIndex, long pageFragment) {
            if ((pageIndex < 0) || (pageIndex >= callback.getSize())) {
                return null;
            }
            PageRange range = callback.getRange((int) pageIndex);
            if (range == null){
				return null;
			}
            return range.getPage((int) pageFragment);
        }
        
        @Override
        public RenderablePage getPageItem(AsyncResult result) {
			Logger.instance().assertTrue(result.isReady());
            return getRenderablePage(result.getStartPoint().getPrimary(), result.getStartPoint().getSecondary());
        }
        
        @Override
        public long getOffset() {
            return offset;
        }
        
        @Override
        public BookContext getSource() {
            return source;
        }

        @Override
        public OutlineTree getTree() {
            return getPages();
        }

        /**
         * Callbacks are compared by identity, so a new LayoutSource over the same callback equals
         * the old one.
         */
        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (getClass() != object.getClass()) {
                return false;
            }
            return callback == ((LayoutSource) object).callback;
        }
        
        @Override
        public void retain() {
            Logger.instance().assertTrue(refCount.get() > 0);
            refCount.incrementAndGet();
        }
        
        @Override
        public void release() {
	        Logger.instance().assertTrue(refCount.get() > 0);
            refCount.decrementAndGet();
        }

        @Override
        public int getDepth() {
            return callback.getSize();
        }
        
        public AbstractTileSet getPages() {
            return pages;
        }
        
        @Override
        public PageMap getScheduler(){
            return emptyScheduler;
        }
    }
    
    /**
     * Tile set with one tile per page range of a callback; populate replaces the whole array, and
     * until it runs the set is empty.
     */
    private class PageList
    extends AbstractTileSet
    {
        private String name = "";
        private Tile[] items = new Tile[] {};
        
        @Override
        public String getTitle() {
            return name;
        }

        @Override
        public OutlineNode getTile(long index) {
            return (index >= 0 && index < items.length) ? items[(int) index] : null;
        }
        
        @Override
        public void setTitle(String name) {
            this.name = name;
        }
        
        protected void populate(LoadCallback callback) {
            Tile[] pages = new Tile[callback.getSize()];
            for (int i = 0; i < pages.length; ++i) {
                pages[i] = new Tile(TilePageScheduler.this, 0, i, i, callback.getRange(i));
            }
            items = pages;
        }
        
        /**
         * An entry matches when its destination lies after the given container; findFirstMatching
         * applies this in tileAt.
         */
        @Override
        protected boolean matches(OutlineNode entry, PdfContainer match) {
            return entry.getDestination().isAfter(match);
        }

        @Override
        public OutlineNode findNodeAt(Position position) {
            return tileAt(position);
        }

        @Override
        public OutlineNode[] getNodes() {
            return items;
        }
        
        @Override
        public int getCount() {
            return  items.length;
        }
        
		/**
		 * Returns null when the position cannot be resolved, is not unbounded or has no start
		 * point, or when there are no tiles. Otherwise returns the first tile matching the start
		 * point, or the first tile when none matches.
		 */
		public Tile tileAt(Position position) {
            TriplePosition location = null;

			if (!containsItem(position) || !position.isUnbounded()) {
                return null;
            }
			if (position instanceof TriplePosition) {
                location = (TriplePosition)position;
            }
			else if (position instanceof LocatedNode) {
                location = ((LocatedNode)position).getStartPoint();
            }

			if (location == null){
                return null;
            }
			else if (items.length < 1){
                return null;
            }

			Tile match = (Tile) findFirstMatching(items, location);

			return (match == null) ? items[0] : match;
		}
    }
    
    /**
     * Job whose layout is assigned by the typesetting thread before started becomes true.
     */
    private class RenderJob
    extends Job
    {
        private AbstractLayout layout = null;
        
        public RenderJob(LayoutNode source, Selection style, Semaphore pageAvailable) {
            super(source, style, pageAvailable);
        }
        
        /**
         * Not blocked once started or after being dropped from the queue. Otherwise, under the
         * scheduler lock, it scans the queue up to itself and counts as blocked when an earlier
         * job holds a token for the calling thread.
         */
        @Override
        public boolean isBlocked() {
			if (started) {
                return false;
            }

			synchronized (TilePageScheduler.this) {
			    if (!active){
                    return false;
                }

		        Thread thread = ThreadHelper.currentThread();

		        for (ViewState ev: jobs) {
                    if (ev == this){
                        return false;
                    }
                    if (ev.containsToken(thread)){
                        return true;
                    }
                }
                return false;
			}
        }
        
        @Override
        public AbstractLayout getLayout(){
            return layout;
        }
    }
}
