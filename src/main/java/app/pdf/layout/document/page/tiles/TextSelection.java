/*
 * Draws one page of a paged document as a drawable that fills itself from tiles held in a shared
 * tile cache, and answers text and geometry queries with empty, zero, -1 or null results. The
 * constructor registers tokens with the session, wraps the composite task in an AsyncResult and
 * asks the session for page info, passing itself as the load callback. When the session calls
 * onLoad or onUnload, state is updated on the calling thread and a runnable posted to the main
 * thread sets initialized, notifies the listener and invalidates. Once initialized, drawPage
 * discards stale tiles, tries to upgrade to a better-matching one, draws it, and paints header and
 * footer text into the page padding. Tiles created here render through onTileRendered, which draws
 * the layout's renderable into the tile bitmap and may change the reported height.
 */
package app.pdf.layout.document.page.tiles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;

import com.duokan.kernel.DkUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.pdf.layout.page.FileEntry;
import app.pdf.layout.page.BitmapPageItem;
import app.pdf.layout.page.CharBox;
import app.pdf.layout.page.PageCallback;
import app.pdf.layout.page.DocumentSource;
import app.pdf.layout.page.ExtendedPageItem;
import app.pdf.layout.page.ItemResult;
import app.pdf.layout.page.LayoutInfo;
import app.pdf.layout.page.SelectionRange;
import app.pdf.layout.page.OutlineNode;
import app.pdf.layout.page.PageNode;
import app.pdf.layout.page.OutlineTree;
import app.pdf.layout.page.PageDescriptor;
import app.pdf.layout.page.PageItem;
import app.pdf.layout.page.PageSpan;
import app.pdf.layout.page.PdfContainer;
import app.pdf.layout.page.Range;
import app.pdf.layout.page.RenderProgressListener;
import app.pdf.layout.page.RenderedItem;
import app.pdf.layout.page.RendererProvider;
import app.pdf.layout.page.SpreadCallbacks;
import app.pdf.layout.page.Tile;
import app.pdf.layout.page.SpreadCallbacks.TileListener;
import app.pdf.layout.page.PageHandle;
import app.pdf.layout.page.ViewState;

import app.reader.core.util.Strings;
import app.reader.core.log.Logger;
import app.reader.core.thread.ThreadPool;
import app.reader.common.util.UiThread;
import app.render.tiles.AsyncResult;
import app.render.tiles.CopyableNode;
import app.render.tiles.Interval;
import app.render.tiles.Job;
import app.render.tiles.PageListener;
import app.render.tiles.RenderablePage;
import app.render.tiles.SingletonHolder;
import app.render.tiles.TriplePosition;

public class TextSelection extends
        PageHandle implements
        ItemResult, RenderProgressListener, PageListener, app.pdf.layout.page.PageCapabilities {
    /**
     * Holds the inverse of the class's desired assertion status, set in the static block at the
     * end; every check guarded by it runs only when assertions are enabled for this class.
     */
    static final boolean assertionsDisabled;

    /**
     * Shared session; the constructor adds the UI-thread token and this object as tokens, onLoad
     * and onUnload remove this object, and release removes the UI-thread token.
     */
    private final Job session;

    /**
     * Page task built over the composite task with a zero offset; getRenderer returns null until
     * it is ready, and drawPage stops drawing tiles once it is finished.
     */
    private final AsyncResult task;

    /**
     * Current layout style; drawPage compares it by reference with each tile's format, so
     * replacing it through setViewport makes existing tiles stale.
     */
    private CopyableNode style;

    /**
     * Page info first produced by session.createPageInfo, then replaced by the argument of onLoad;
     * its blank state gates loading, release and polling, and its pixel size sets the tile bitmap
     * scale.
     */
    private SingletonHolder pageInfo;

    /**
     * True from onLoad until onUnload, release or a blank page clears it; isReady and animate poll
     * on it.
     */
    private boolean loaded;

    /**
     * Set only inside runnables posted to the main thread; until then drawPage skips tiles and
     * only draws content.
     */
    private boolean initialized;

    /**
     * True when no renderer was available at the moment onLoad finished; isStart reports it once
     * isReady holds.
     */
    private boolean textReady;

    /**
     * Page height in pixels: the descriptor height at construction, the page info height after
     * onLoad, and the scaled renderer height in layout mode; tile bounds and getIntrinsicHeight
     * use it.
     */
    private int height;

    /**
     * Raised by onTileRendered when height changes; drawPage consumes it with one extra
     * invalidation.
     */
    private boolean heightChanged;

    /**
     * Page index from session.toIndex, or -1 until the session's value is non-negative; the footer
     * number waits for it.
     */
    private long pageIndex;

    /**
     * Cached header text; null means not yet resolved, and onLoad sets it empty for a blank or
     * finished page so no outline lookup happens.
     */
    private String pageText;

    /**
     * Cached footer text, built once and then reused.
     */
    private String pageNumberText;

    /**
     * Tile drawn by drawPage; it is handed back with tileCache.complete when it goes stale or the
     * page detaches.
     */
    private Tile tile;

    /**
     * Extra tile requested ahead of time so a full-match bitmap can arrive while a partial one is
     * shown; dropped once loaded or once it became the main tile.
     */
    private Tile fallbackTile;

    private final SpreadCallbacks tileCache;

    /**
     * May be null; receives onOpen after loading and onClose when rendering fails.
     */
    private final PageCallback listener;

    /**
     * Messages from the renderer after a failed draw, otherwise empty; when non-empty,
     * invalidateSelf drops the tiles.
     */
    private List<String> textLines;

    /**
     * Needs a non-null session and style and a composite task that has started; the tile cache and
     * observer are stored as given.
     */
    public TextSelection(final Job sess,
                         final AsyncResult compositeTask,
                         final CopyableNode newStyle,
                         final SpreadCallbacks pageTiles,
                         final PageCallback observer) {
        super();

        // Fields start in their unloaded state; the -1 height is replaced below by the descriptor
        // height.
        this.style = null;
        this.pageInfo = null;
        this.loaded = false;
        this.initialized = false;
        this.textReady = false;
        this.height = -1;
        this.heightChanged = false;
        this.pageIndex = -1;
        this.pageText = null;
        this.pageNumberText = null;
        this.tile = null;
        this.fallbackTile = null;
        this.textLines = Collections.emptyList();

        // Precondition: session and style must both be present.
        if (!assertionsDisabled) {
            if (!(sess != null && newStyle != null)) {
                throw new AssertionError();
            }
        }
        // Precondition: the composite task must already be started, since the page task derives
        // from it.
        if (!assertionsDisabled) {
            if (!(compositeTask != null && compositeTask.isStart())) {
                throw new AssertionError();
            }
        }
        Logger.getInstance().enter(this.tag());
        this.session = sess;
        // Both tokens are added before any callback can fire; onLoad, onUnload and release remove
        // them again.
        this.session.addToken(UiThread.current());
        this.session.addToken(this);
        this.task = new AsyncResult(this.session, compositeTask, 0L);
        this.style = newStyle;
        this.tileCache = pageTiles;
        this.listener = observer;
        // Uses the descriptor height until the real page size is known from onLoad.
        this.height = this.session.getDescriptor().height;
        // Runs last so that session, task, style, cache and height are set before this object is
        // handed to the session as the load callback.
        this.pageInfo = this.session.createPageInfo(this.task, this);
    }

    /**
     * Renders the page into a tile bitmap: the bitmap is cleared to fully transparent, then the
     * renderable is scaled either to the page width (layout mode) or to fit inside the page and
     * centred. On failure the renderer's message is kept in textLines and the listener is told
     * through onClose; on success textLines is emptied.
     */
    final void onTileRendered(final Bitmap result, final Bitmap bitmap) {
        if (!assertionsDisabled) {
            if (!(result != null)) {
                throw new AssertionError();
            }
        }
        if (!assertionsDisabled) {
            if (!(this.style != null)) {
                throw new AssertionError();
            }
        }
        if (!assertionsDisabled) {
            // Precondition: the session must still be visible when a tile renders.
            if (!(this.session.visible)) {
                throw new AssertionError();
            }
        }

        final RenderablePage r = this.getRenderer();

        final Canvas cv = new Canvas(result);
        // Clears leftover pixels, since tile bitmaps may be reused between renders.
        result.eraseColor(0);

        boolean ok = false;
        if ((r != null) && r.isVisible()) {
            // Layout mode scales only by width, so height follows. Example: widthPx 1080 and
            // renderer 540 wide gives ratio 2.0; a renderer height of 800 then yields h 1600,
            // which replaces height and raises heightChanged.
            if (this.session.isLayoutEnabled()) {
                final float ratio = (float) this.pageInfo.widthPx / (float) r.getWidth();
                cv.scale(ratio, ratio);
                final int h = (int) ((float) r.getHeight() * ratio);
                if (this.height != h) {
                    this.height = h;
                    this.heightChanged = true;
                }
            } else {
                // Fit mode takes the smaller of the two ratios and centres the result. Example:
                // page 1080x1920 and renderer 540x800 gives min(2.0, 2.4) = 2.0, so dx = 0 and dy
                // = (1920 - 1600) / 2 = 160.
                final float ratio = Math
                        .min(this.pageInfo.widthPx / (float) r.getWidth(), this.pageInfo.heightPx
                                / (float) r.getHeight());
                final float dx = ((float) this.pageInfo.widthPx - r.getWidth() * ratio) / 2.0f;
                final float dy = (this.pageInfo.heightPx - r.getHeight() * ratio) / 2.0f;
                // Translation comes before scaling so the offsets stay in bitmap pixels rather
                // than renderer units.
                cv.translate(dx, dy);
                cv.scale(ratio, ratio);
            }
            // Destination rect is in renderer coordinates because the canvas is already scaled.
            final Rect dstChildRect = new Rect(0, 0, r.getWidth(), r.getHeight());
            ok = r.draw(cv, dstChildRect);
        }

        if (!ok) {
            if (r != null) {
                this.textLines = Arrays.asList(r.getMessage());
            }
            if (this.listener != null) {
                this.listener.onClose(null, this);
            }
        } else {
            this.textLines = Collections.emptyList();
        }
    }

    /**
     * Returns null until the page task is ready, and otherwise whatever the session layout gives
     * for this task.
     */
    private RenderablePage getRenderer() {
        if (!this.task.isReady()) {
            return null;
        }
        return this.session.getLayout().getRenderable(this.task);
    }

    /**
     * Covers the descriptor width by the current height, widening an odd width by one pixel so it
     * is always even. Example: width 1081 gives a right edge of 1082.
     */
    private Rect getTileBounds() {
        final Rect bounds = new Rect(0, 0, this.session.getDescriptor().width, this.height);
        if (((bounds.width() % 2) != 0)) {
            bounds.right++;
        }
        return bounds;
    }

    /**
     * Returns an existing tile only when it matches the bounds at zoom 1 with the top score
     * Integer.MAX_VALUE; otherwise creates a new tile whose listener renders it through
     * onTileRendered. Either tile is released back to the cache before being returned.
     */
    private Tile requestTile() {
        final Rect bounds = this.getTileBounds();
        final float zoom = 1;
        Tile found = this.tileCache.acquire(this.session, this.task, bounds,
                this.style, zoom, this.currentToken());
        if (found != null) {
            this.tileCache.release(found);
            if (found.matchScore(bounds, zoom) == Integer.MAX_VALUE) {
                return found;
            }
        }
        TileListener observer = new TileListener() {
            @Override
            public void onTileSkipped(final Tile taskData) {
            }

            @Override
            public void onTileReady(final Tile taskData, final Bitmap data, final Object token) {
                // The token given with the ready tile is passed on as the second bitmap.
                final Bitmap aux = (Bitmap) token;
                TextSelection.this.onTileRendered(data, aux);
            }
        };

        final Tile tmp = this.tileCache.create(this.session, this.task, bounds,
                this.style, zoom, this.currentToken(), observer);
        this.tileCache.release(tmp);
        return tmp;
    }

    private void resetText() {
        if (this.loaded) {
            // NOTE: empty implementation
        }
    }

    /**
     * Maps the page info's index, offset and extra through the session; requires a non-negative
     * session value.
     */
    private long computeIndex(final SingletonHolder info) {
        if (!assertionsDisabled) {
            if (!(info != null && this.session.getValue() >= 0)) {
                throw new AssertionError();
            }
        }
        return this.session.toIndex(info.index, info.offset, info.extra);
    }

    /**
     * Always an empty rect.
     */
    @Override
    public Rect getContentBounds() {
        Logger.getInstance().enter(this.tag());
        return new Rect();
    }

    /**
     * Returns 0 whenever the check passes.
     */
    @Override
    public int getPageIndex() {
        Logger.getInstance().enter(this.tag());
        if (!assertionsDisabled) {
            if (!(this.isLoading())) {
                throw new AssertionError();
            }
        }
        return 0;
    }

    /**
     * Returns the renderer's failure messages, or an empty list after a successful draw.
     */
    @Override
    public List<String> getLabels() {
        Logger.getInstance().enter(this.tag());
        return this.textLines;
    }

    /**
     * Returns at once when isLoading holds; otherwise blocks the calling thread, polling every 50
     * ms while the page is unloaded, not blank, the session visible and not ready. Interruptions
     * during the sleep are swallowed and polling continues.
     */
    @Override
    public boolean isReady() {
        Logger.getInstance().enter(this.tag());
        if (this.isLoading()) {
            return true;
        }

        // Poll until the page has loaded or loading can no longer finish.
        while (!this.loaded && !this.pageInfo.isBlank() && this.session.visible
                && !this.session.isReady()) {
            try {
                Thread.sleep(50);
            } catch (final Throwable t1) {
            }
        }

        return this.isLoading();
    }

    @Override
    public boolean isBlank() {
        Logger.getInstance().enter(this.tag());

        return this.pageInfo.isBlank();
    }

    /**
     * Rendered means loaded with non-blank page info.
     */
    @Override
    public boolean isRendered() {
        Logger.getInstance().enter(this.tag());
        return (!this.pageInfo.isBlank() && this.loaded);
    }

    /**
     * Does nothing for a blank page. Otherwise closes the page info, resets loaded state only when
     * the main thread has seen the load, hands both tiles back, then unregisters the observer and
     * the UI-thread token.
     */
    @Override
    public void release() {
        Logger.getInstance().enter(this.tag());
        if (this.pageInfo.isBlank()) {
            return;
        }
        this.pageInfo.close();

        if (this.initialized) {
            this.resetText();
            this.loaded = false;
        }

        this.onDetach();

        this.session.removeObserver(this);
        this.session.removeToken(UiThread.current());
    }

    @Override
    public String getTitle() {
        Logger.getInstance().enter(this.tag());
        return "";
    }

    /**
     * Applies the traditional-character conversion to getTitle only when the style asks for it.
     */
    @Override
    public String getSubtitle() {
        Logger.getInstance().enter(this.tag());
        assert isLoading();

        if (!this.style.convertToTraditional) {
            return this.getTitle();
        }

        return DkUtils.chs2chtText(this.getTitle());
    }

    /**
     * Completes both tiles with the cache and clears the fields, so the next draw must acquire
     * fresh ones.
     */
    @Override
    protected void onDetach() {
        if (this.tile != null) {
            this.tileCache.complete(this.tile);
            this.tile = null;
        }

        if (this.fallbackTile != null) {
            this.tileCache.complete(this.fallbackTile);
            this.fallbackTile = null;
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // text access
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public int hitTestIndex(final Point sp, final int leftMargin) {
        Logger.getInstance().enter(this.tag());
        return -1;
    }

    @Override
    public int indexOf(final Range range) {
        Logger.getInstance().enter(this.tag());
        return -1;
    }

    @Override
    public Rect boundsOf(final PageItem item) {
        Logger.getInstance().enter(this.tag());
        if (!assertionsDisabled) {
            if (!(this.isLoading())) {
                throw new AssertionError();
            }
        }
        return new Rect();
    }

    @Override
    public Range rangeBetween(final Point from, final Point to) {
        return this.getIntervalBetween(from, to);
    }

    @Override
    public DocumentSource locate(final Point where) {
        Logger.getInstance().enter(this.tag());
        return null;
    }

    /**
     * Runs the wait of isReady on a pool thread instead of the caller, then posts the outcome to
     * the UI thread, so whenReady or otherwise always runs there, chosen by isLoading at that
     * moment.
     */
    @Override
    public void animate(final Runnable whenReady, final Runnable otherwise) {
        Logger.getInstance().enter(this.tag());

        final Runnable r1 = new Runnable() {
            @Override
            public void run() {
                // Same polling condition as isReady: stops once loaded, blank, hidden or the
                // session is ready.
                while (!TextSelection.this.loaded && !TextSelection.this.pageInfo.isBlank()
                        && TextSelection.this.session.visible
                        && !TextSelection.this.session.isReady()) {
                    try {
                        Thread.sleep(50);
                    } catch (final Throwable t1) {
                    }
                }

                final Runnable r2 = new Runnable() {
                    @Override
                    public void run() {
                        if (TextSelection.this.isLoading()) {
                            whenReady.run();
                        } else {
                            otherwise.run();
                        }
                    }
                };

                UiThread.post(r2);
            }
        };

        ThreadPool.execute(r1);
    }

    /**
     * Load callback from the session: requires a visible session and a ready task. Stores the new
     * page info, computes the page index now or registers for progress so onProgress computes it
     * later, and starts a fallback tile for a non-blank page.
     */
    @Override
    public void onLoad(final SingletonHolder info) {
        if (!assertionsDisabled) {
            if (!(this.session != null && this.session.visible)) {
                throw new AssertionError();
            }
        }
        if (!assertionsDisabled) {
            if (!(this.task != null && this.task.isReady())) {
                throw new AssertionError();
            }
        }
        this.pageInfo = info;
        // A negative session value means the index cannot be computed yet, so this object waits
        // for onProgress.
        if (this.session.getValue() >= 0) {
            this.pageIndex = this.computeIndex(this.pageInfo);
        } else {
            this.session.addObserver(this);
        }

        // Blank or finished pages get an empty header so drawPage never looks up the outline for
        // them.
        if (this.pageInfo.isBlank() || this.task.isFinished()) {
            this.pageText = "";
        } else {
            // The loaded page height replaces the descriptor height used until now.
            this.height = this.pageInfo.heightPx;
            if (!this.task.isFinished()) {
                if (!assertionsDisabled) {
                    if (!(this.fallbackTile == null)) {
                        throw new AssertionError();
                    }
                }
                if (this.fallbackTile == null) {
                    // Requesting a tile here starts rendering before the first drawPage.
                    this.fallbackTile = this.requestTile();
                }
            }
        }

        this.loaded = true;
        // textReady is true only when no renderer can be obtained at this point.
        this.textReady = this.getRenderer() == null;

        // Main-thread half of loading: marks initialized, drops the loaded flag again for a blank
        // page, notifies the listener with onOpen and redraws.
        final Runnable r1 = new Runnable() {
            @Override
            public void run() {
                TextSelection.this.initialized = true;
                if (TextSelection.this.pageInfo.isBlank()) {
                    TextSelection.this.resetText();
                    TextSelection.this.loaded = false;
                }
                if (TextSelection.this.listener != null) {
                    TextSelection.this.listener.onOpen(null, TextSelection.this);
                }
                TextSelection.this.invalidateSelf();
            }
        };

        this.postToMain(r1);

        // Removed last, balancing the token added in the constructor once loading has been
        // handled.
        this.session.removeToken(this);
    }

    /**
     * Recomputes the page index once progress reports a positive total, then redraws on the main
     * thread unless the page is blank.
     */
    @Override
    public void onProgress(final ViewState item, final long size, final long total) {
        if (total > 0) {
            if (this.pageInfo != null) {
                this.pageIndex = this.computeIndex(this.pageInfo);
            }
        }

        final Runnable r1 = new Runnable() {
            @Override
            public void run() {
                if (TextSelection.this.isBlank()) {
                    return;
                }
                TextSelection.this.invalidateSelf();
            }
        };

        this.postToMain(r1);
    }

    /**
     * Hands back both tiles because they were made for the old style, then stores the new one; the
     * argument must be a CopyableNode.
     */
    @Override
    public void setViewport(final LayoutInfo style) {
        this.onDetach();
        this.style = (CopyableNode) style;
        this.invalidateSelf();
    }

    /**
     * Gives the current tile up, finishing it with the flag set when inverted and releasing it
     * otherwise; either way the next draw acquires a new one.
     */
    @Override
    public void setInverted(final boolean inverted) {
        Logger.getInstance().enter(this.tag());
        if (this.tile != null) {
            if (inverted) {
                this.tileCache.finish(this.tile, true);
            } else {
                this.tileCache.release(this.tile);
            }
            this.tile = null;
        }
    }

    /**
     * Blocks through isReady first, then reports whether no renderer was present at load time.
     */
    @Override
    public boolean isStart() {
        Logger.getInstance().enter(this.tag());
        if (!this.isReady()) {
            return false;
        }
        return this.textReady;
    }

    /**
     * Returns 2 when content is drawn in place of a tile, 1 when the task is finished or a fully
     * matching tile was drawn, and 3 when a partial tile was drawn and another frame is requested.
     */
    @Override
    protected int drawPage(final Canvas canvas, final long timestamp) {
        if (!assertionsDisabled) {
            if (!(this.task != null)) {
                throw new AssertionError();
            }
        }

        // Before the main thread has seen the load, only content is drawn.
        if (!this.initialized) {
            this.drawContent(canvas);
            return 2;
        } else if (this.task.isFinished()) {
            return 1;
        }

        boolean complete = false;

        final Rect bounds = this.getTileBounds();

        // A tile is stale when its format is not the current style object, its token differs, it
        // is done, or it scores 0 for the current bounds; stale tiles go back to the cache.
        if ((this.tile != null) && ((this.tile.getFormat() != this.style)
                || (this.tile.getToken() != this.currentToken()) || (this.tile.isDone())
                || (this.tile.matchScore(bounds, 1) == 0))) {
            this.tileCache.complete(this.tile);
            this.tile = null;
        }

        if ((this.fallbackTile != null) && ((this.fallbackTile.getFormat() != this.style)
                || (this.fallbackTile.getToken() != this.currentToken())
                || (this.fallbackTile.isDone()) || (this.fallbackTile.matchScore(bounds, 1) == 0))) {
            this.tileCache.complete(this.fallbackTile);
            this.fallbackTile = null;
        }

        // With no tile, any match from the cache is taken; with one, a better match is sought.
        if (this.tile == null) {
            this.tile = this.tileCache.acquire(this.session, this.task, bounds,
                    this.style, 1.0f, this.currentToken());
        } else {
            final float zoom = 1;
            final int bestScore = this.tile.matchScore(bounds, zoom);
            // Asks only for a strictly better score. Example: a current score of 5 requests at
            // least 6; a score of Integer.MAX_VALUE skips the search.
            if (bestScore < Integer.MAX_VALUE) {
                final Tile tmp = this.tileCache.acquireWithScore(this.session, this.task, bounds,
                        this.style, zoom, this.currentToken(), bestScore + 1);
                if (tmp != null) {
                    // The better tile replaces the current one only once its bitmap is loaded;
                    // otherwise it goes back to the cache and the current tile stays.
                    if (tmp.isLoaded()) {
                        if (!assertionsDisabled) {
                            if (!(!tmp.isDone())) {
                                throw new AssertionError();
                            }
                        }
                        this.tileCache.complete(this.tile);
                        this.tile = tmp;
                    } else {
                        this.tileCache.release(tmp);
                    }
                }
            }
        }

        int result = 1;
        if (this.tile != null) {
            // complete means the drawn tile matches the bounds exactly.
            complete = ((this.tile.matchScore(bounds, 1) == Integer.MAX_VALUE));
            // A tile that cannot draw falls back to plain content; a partial one asks for another
            // frame so an upgrade can happen.
            if (this.tile.draw(canvas, 0, 0, 1)) {
                if (!complete) {
                    this.invalidateSelf();
                    result = 3;
                }
            } else {
                this.drawContent(canvas);
                result = 2;
            }
        } else {
            this.drawContent(canvas);
            result = 2;
        }

        // The fallback is dropped once it became the main tile or finished loading, so the cache
        // owns it again.
        if (this.fallbackTile == this.tile) {
            this.fallbackTile = null;
        }

        if ((this.fallbackTile != null) && this.fallbackTile.isLoaded()) {
            this.fallbackTile = null;
        }

        // Keeps one request in flight until a fully matching tile is on screen.
        if ((this.fallbackTile == null) && !complete) {
            this.fallbackTile = this.requestTile();
        }

        // One more frame after a height change, so the new intrinsic height is taken up.
        if (this.heightChanged) {
            this.invalidateSelf();
            this.heightChanged = false;
        }

        // Header and footer are painted only outside layout mode, since isExpanded here always
        // returns false.
        if (!this.isExpanded() && !this.session.isLayoutEnabled()) {
            this.paint.setTextSize(this.style.textSize);

            final OutlineTree outline = this.session.getLayout().getOutline();
            final PageDescriptor format = this.session.getDescriptor();

            // The header is drawn only when the top padding can hold one line of text.
            if (format.padding.top >= this.style.textSize) {
                // The header text is resolved once: the outline title, replaced by the title of
                // the node after this task unless that node's destination equals the task start.
                if (this.style.showTitle && this.pageText == null) {
                    this.pageText = outline.getTitle();

                    final OutlineNode node = outline.findNodeAfter(this.task);
                    if ((node != null) && !node.getDestination().equals(this.task.getStartPoint())) {
                        this.pageText = node.getTitle();
                    }
                    if (this.style.convertToTraditional) {
                        this.pageText = DkUtils.chs2chtText(this.pageText);
                    }
                }

                // Widths are split by text length. titleWeight counts the outline title when page
                // text is shown; outlineWeight is 0 when titles are off, the text is empty, or
                // page text is shown and pageText is the same object as the outline title (a
                // reference comparison).
                final float titleWeight = this.style.showPageText ? outline.getTitle().length() : 0;
                final float outlineWeight = (!this.style.showTitle)
                        || TextUtils.isEmpty(this.pageText) || (this.style.showPageText
                        && (this.pageText == outline.getTitle()))
                        ? 0
                        : this.pageText.length();

                final Rect rect = this.getBounds();
                // Usable width excludes left and right layout padding.
                final int rgt = this.getLayoutInfo().padding.left
                        + this.getLayoutInfo().padding.right;
                final int width = rect.width() - rgt;

                // Each part is drawn only when its weight exceeds 1, so a single-character text is
                // never drawn. Example: width 1000 with weights 10 and 30 gives 250 pixels for the
                // title and 750 for the outline text.
                if (Float.compare(titleWeight, 1.0f) > 0) {
                    final int titleAlign = Gravity.LEFT;
                    final int titleWidth = Math.round(width * titleWeight / (titleWeight + outlineWeight));
                    this.drawHeaderText(canvas, outline.getTitle(),
                            titleAlign, titleWidth, this.paint);
                }

                if (Float.compare(outlineWeight, 1.0f) > 0) {
                    // The outline text sits left only when right alignment is set and page text is
                    // hidden; otherwise it sits right.
                    final int outlineAlign = this.style.alignRight && (!this.style.showPageText) ? Gravity.LEFT
                            : Gravity.RIGHT;
                    final int outlineWidth = Math.round(width * outlineWeight / (titleWeight + outlineWeight));
                    this.drawHeaderText(canvas, this.pageText,
                            outlineAlign, outlineWidth, this.paint);
                }
            }

            // The footer needs bottom padding of at least one line of text.
            if (format.padding.bottom >= this.style.textSize) {
                if (this.pageNumberText == null) {
                    if (this.pageIndex >= 0) {
                        final long physicalIndex = this.pageIndex;
                        // The stored index is zero-based, so one is added for display, together
                        // with the session's value.
                        final String format1 = String.format(Strings.decode(""), physicalIndex + 1,
                                this.session.getValue());
                        this.pageNumberText = format1;
                    }
                }

                if (!TextUtils.isEmpty(this.pageNumberText)) {
                    // Right alignment sets the page number at the right edge; otherwise it is
                    // centred.
                    final int pageAlign = this.style.alignRight ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL;
                    this.drawFooterText(canvas, this.pageNumberText, pageAlign, this.paint);
                }
            }
        }

        return result;
    }

    /**
     * Returns a copy of the given rect unchanged.
     */
    @Override
    public Rect intersectRect(final Rect outer) {
        Logger.getInstance().enter(this.tag());
        return new Rect(outer);
    }

    /**
     * Requires a non-null range; always returns an empty string.
     */
    @Override
    public String textOf(final Range range) {
        Logger.getInstance().enter(this.tag());
        if (!assertionsDisabled) {
            if (!(range != null)) {
                throw new AssertionError();
            }
        }
        return "";
    }

    /**
     * Delegates to intervalAt, which yields an empty Interval.
     */
    @Override
    public Range toRange(final Point where) {
        return this.intervalAt(where);
    }

    /**
     * Always an empty Interval whenever the check passes.
     */
    public Interval getIntervalBetween(final Point low, final Point high) {
        Logger.getInstance().enter(this.tag());
        if (!assertionsDisabled) {
            if (!(this.isLoading())) {
                throw new AssertionError();
            }
        }
        return new Interval();
    }

    /**
     * Unload callback: requires blank page info, clears loaded, then on the main thread marks
     * initialized, resets text and redraws; the token added in the constructor is removed.
     */
    @Override
    public void onUnload(final SingletonHolder info) {
        if (!assertionsDisabled) {
            if (!(this.pageInfo.isBlank())) {
                throw new AssertionError();
            }
        }
        this.loaded = false;

        final Runnable r1 = new Runnable() {
            @Override
            public void run() {
                TextSelection.this.initialized = true;
                TextSelection.this.resetText();
                TextSelection.this.invalidateSelf();
            }
        };

        this.postToMain(r1);

        this.session.removeToken(this);
    }

    @Override
    public boolean isNotEnd() {
        Logger.getInstance().enter(this.tag());
        return false;
    }

    @Override
    public int charIndexAt(final Point pt) {
        Logger.getInstance().enter(this.tag());
        return -1;
    }

    /**
     * Returns a copy of the given rect unchanged.
     */
    @Override
    public Rect expandRect(final Rect rect) {
        Logger.getInstance().enter(this.tag());
        return new Rect(rect);
    }

    /**
     * Applies the traditional-character conversion to textOf only when the style asks for it.
     */
    @Override
    public String extractText(final Range range) {
        Logger.getInstance().enter(this.tag());
        if (!assertionsDisabled) {
            if (!(this.isLoading())) {
                throw new AssertionError();
            }
        }
        if (!this.style.convertToTraditional) {
            return this.textOf(range);
        }

        return DkUtils.chs2chtText(this.textOf(range));
    }

    @Override
    public ExtendedPageItem getLinkAt(final int i) {
        Logger.getInstance().enter(this.tag());
        return null;
    }

    @Override
    public boolean isEnd() {
        return false;
    }

    @Override
    public int lineAt(final Point pt) {
        Logger.getInstance().enter(this.tag());
        return -1;
    }

    /**
     * Reads the index field of the current page info.
     */
    public long getChapterIndex() {
        Logger.getInstance().enter(this.tag());
        return this.pageInfo.index;
    }

    /**
     * Requires a non-null range; always an empty rect.
     */
    @Override
    public Rect boundsOfRange(final Range range) {
        Logger.getInstance().enter(this.tag());
        if (!assertionsDisabled) {
            if (!(this.isLoading())) {
                throw new AssertionError();
            }
        }
        if (!assertionsDisabled) {
            if (!(range != null)) {
                throw new AssertionError();
            }
        }
        return new Rect();
    }

    @Override
    public RenderedItem getCharAt(final int i) {
        Logger.getInstance().enter(this.tag());
        return null;
    }

    @Override
    public int wordAt(final Point pt) {
        Logger.getInstance().enter(this.tag());
        return -1;
    }

    @Override
    public RendererProvider getAnnotationAt(final int i) {
        Logger.getInstance().enter(this.tag());
        return null;
    }

    /**
     * Requires a non-null range; always an empty array, so callers below get their empty-case
     * result.
     */
    @Override
    public Rect[] getRects(final Range range) {
        Logger.getInstance().enter(this.tag());
        if (!assertionsDisabled) {
            if (!(this.isLoading())) {
                throw new AssertionError();
            }
        }
        if (!assertionsDisabled) {
            if (!(range != null)) {
                throw new AssertionError();
            }
        }
        return new Rect[0];
    }

    /**
     * Always an empty array; getChildren returns it as containers.
     */
    public TriplePosition[] getLevels() {
        Logger.getInstance().enter(this.tag());
        return new TriplePosition[0];
    }

    @Override
    public int columnAt(final Point pt) {
        Logger.getInstance().enter(this.tag());
        return -1;
    }

    /**
     * Top-left corner of the first rect for the range, or (0, 0) when there are no rects.
     */
    @Override
    public Point getPointsOf(final Range range) {
        Logger.getInstance().enter(this.tag());
        if (!assertionsDisabled) {
            if (!(this.isLoading())) {
                throw new AssertionError();
            }
        }
        final Point point = new Point();
        final Rect[] arr = this.getRects(range);
        if (arr.length < 1) {
            return point;
        }
        point.x = arr[0].left;
        point.y = arr[0].top;
        return point;
    }

    @Override
    public CharBox getPageAt(final int i) {
        Logger.getInstance().enter(this.tag());
        return null;
    }

    @Override
    public int getOffsetAt(final Point pt) {
        return -1;
    }

    /**
     * Bottom-right corner of the last rect for the range, or (0, 0) when there are no rects.
     */
    @Override
    public Point getPointsForRange(final Range range) {
        Logger.getInstance().enter(this.tag());
        if (!assertionsDisabled) {
            if (!(this.isLoading())) {
                throw new AssertionError();
            }
        }
        final Point point = new Point();
        final Rect[] arr = this.getRects(range);
        if (arr.length < 1) {
            return point;
        }
        point.x = arr[arr.length - 1].right;
        point.y = arr[arr.length - 1].bottom;
        return point;
    }

    @Override
    public Rect getRowBounds(final int i) {
        Logger.getInstance().enter(this.tag());
        return new Rect();
    }

    /**
     * Reports the height field, which onLoad and onTileRendered may change.
     */
    @Override
    public int getIntrinsicHeight() {
        return this.height;
    }

    @Override
    public Rect getCellBounds(final int i) {
        Logger.getInstance().enter(this.tag());
        return null;
    }

    /**
     * Always an empty Interval whenever the check passes.
     */
    public Interval intervalAt(final Point w) {
        Logger.getInstance().enter(this.tag());
        if (!assertionsDisabled) {
            if (!(this.isLoading())) {
                throw new AssertionError();
            }
        }
        return new Interval();
    }

    @Override
    public Rect getLineBounds(final int i) {
        Logger.getInstance().enter(this.tag());
        return new Rect();
    }

    /**
     * After a failed render the tiles are handed back, so the next draw does not reuse their
     * bitmaps.
     */
    @Override
    public void invalidateSelf() {
        if (!this.textLines.isEmpty()) {
            this.onDetach();
        }

        super.invalidateSelf();
    }

    /**
     * Returns the page index, -1 until it is known.
     */
    @Override
    public long getDuration() {
        Logger.getInstance().enter(this.tag());
        return this.pageIndex;
    }

    @Override
    public Rect getWordBounds(final int i) {
        Logger.getInstance().enter(this.tag());
        return new Rect();
    }

    @Override
    public PageNode getTile(final int i) {
        Logger.getInstance().enter(this.tag());
        if (!assertionsDisabled) {
            if (!(this.isLoading())) {
                throw new AssertionError();
            }
        }
        return null;
    }

    @Override
    public boolean isExpanded() {
        Logger.getInstance().enter(this.tag());
        return false;
    }

    @Override
    public Rect getCaretBounds(final int j) {
        Logger.getInstance().enter(this.tag());
        if (!assertionsDisabled) {
            if (!(this.isLoading())) {
                throw new AssertionError();
            }
        }
        return null;
    }

    /**
     * The page task itself serves as the selection span.
     */
    @Override
    public PageSpan getSelection() {
        Logger.getInstance().enter(this.tag());
        return this.task;
    }

    @Override
    public Rect getRightEdgeBounds(final int n) {
        Logger.getInstance().enter(this.tag());
        if (!assertionsDisabled) {
            if (!(this.isLoading())) {
                throw new AssertionError();
            }
        }
        return null;
    }

    /**
     * Empty until isReady holds, which can block; otherwise spans the task's start and end points.
     */
    @Override
    public Range getRange() {
        if (!this.isReady()) {
            return new Interval();
        }
        return new Interval(this.task.getStartPoint(), this.task.getEndPoint());
    }

    @Override
    public FileEntry getOutline(final int j) {
        Logger.getInstance().enter(this.tag());
        if (!assertionsDisabled) {
            if (!(this.isLoading())) {
                throw new AssertionError();
            }
        }
        return null;
    }

    @Override
    public PdfContainer[] getChildren() {
        return this.getLevels();
    }

    @Override
    public Rect getMarkBounds(final int n) {
        Logger.getInstance().enter(this.tag());
        if (!assertionsDisabled) {
            if (!(this.isLoading())) {
                throw new AssertionError();
            }
        }
        return null;
    }

    @Override
    public CharSequence getText() {
        Logger.getInstance().enter(this.tag());
        return "";
    }

    @Override
    public Rect getLeftBounds(final int n) {
        Logger.getInstance().enter(this.tag());
        if (!assertionsDisabled) {
            if (!(this.isLoading())) {
                throw new AssertionError();
            }
        }
        return null;
    }

    /**
     * The session's descriptor, whose padding drawPage reads for header and footer.
     */
    @Override
    public PageDescriptor getLayoutInfo() {
        Logger.getInstance().enter(this.tag());
        return this.session.getDescriptor();
    }

    @Override
    public BitmapPageItem getTopBounds(final int j) {
        Logger.getInstance().enter(this.tag());
        if (!assertionsDisabled) {
            if (!(this.isLoading())) {
                throw new AssertionError();
            }
        }
        return null;
    }

    /**
     * The style most recently set by the constructor or setViewport.
     */
    @Override
    public LayoutInfo getViewport() {
        Logger.getInstance().enter(this.tag());
        return this.style;
    }

    /**
     * Fixed geometry: height, width and edges below are all reported as 0.
     */
    @Override
    public int getHeight() {
        Logger.getInstance().enter(this.tag());
        return 0;
    }

    @Override
    public Rect getRightBounds(final int m) {
        Logger.getInstance().enter(this.tag());
        if (!assertionsDisabled) {
            if (!(this.isLoading())) {
                throw new AssertionError();
            }
        }
        return null;
    }

    @Override
    public int getWidth() {
        Logger.getInstance().enter(this.tag());
        return 0;
    }

    @Override
    public SelectionRange getSideState(final int j) {
        Logger.getInstance().enter(this.tag());
        if (!assertionsDisabled) {
            if (!(this.isLoading())) {
                throw new AssertionError();
            }
        }
        return null;
    }

    @Override
    public int getBottom() {
        Logger.getInstance().enter(this.tag());
        return 0;
    }

    @Override
    public Rect getBottomBounds(final int m) {
        Logger.getInstance().enter(this.tag());
        if (!assertionsDisabled) {
            if (!(this.isLoading())) {
                throw new AssertionError();
            }
        }
        return null;
    }

    @Override
    public int getTop() {
        Logger.getInstance().enter(this.tag());
        return 0;
    }

    @Override
    public Rect getTopEdgeBounds(final int n) {
        Logger.getInstance().enter(this.tag());
        if (!assertionsDisabled) {
            if (!(this.isLoading())) {
                throw new AssertionError();
            }
        }
        return null;
    }

    @Override
    public int getLeft() {
        Logger.getInstance().enter(this.tag());
        return 0;
    }

    @Override
    public int getLeftEdgeBounds(final int w) {
        Logger.getInstance().enter(this.tag());
        if (!assertionsDisabled) {
            if (!(this.isLoading())) {
                throw new AssertionError();
            }
        }
        return -1;
    }

    @Override
    public int getRight() {
        Logger.getInstance().enter(this.tag());
        return 0;
    }

    @Override
    public int getDepth() {
        Logger.getInstance().enter(this.tag());
        return 0;
    }

    @Override
    public int getBaseline() {
        Logger.getInstance().enter(this.tag());
        return 0;
    }

    @Override
    public Rect getPadding() {
        Logger.getInstance().enter(this.tag());
        return new Rect();
    }

    static {
        // Evaluated once when the class loads, before any instance exists.
        assertionsDisabled = !TextSelection.class.desiredAssertionStatus();
    }
}
