/*
 * Shows one laid-out text page: it lays the page out in the background, renders it into cached
 * bitmap tiles, and draws those tiles with a header and a page-number footer. The constructor
 * starts the layout task, and the task calls back through onComplete, onCancel or onFailed.
 * onComplete acquires the kernel page and keeps it while rendered is true; whichever of release()
 * or the posted completion runnable runs second hands it back. drawPage(Canvas) keeps two tiles:
 * primaryCache is the tile being drawn and secondaryCache is a tile still rendering, made by
 * createCacheEntry. The text, selection and geometry queries each acquire the kernel page, query
 * it and release it again.
 */
package app.pdf.core.layout.page.txt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;

import com.duokan.kernel.DkArgbColor;
import com.duokan.kernel.DkBox;
import com.duokan.kernel.DkFlowRenderOption;
import com.duokan.kernel.DkPos;
import com.duokan.kernel.DkUtils;
import com.duokan.kernel.txtlib.DktPage;
import com.duokan.kernel.txtlib.DktParserOption;

import java.util.Arrays;
import java.util.Comparator;

import app.reader.core.thread.ThreadPool;
import app.reader.common.util.UiThread;
import app.reader.core.log.Logger;
import app.pdf.layout.page.BitmapPageItem;
import app.pdf.layout.page.CharBox;
import app.pdf.layout.page.DocumentSource;
import app.pdf.layout.page.ExtendedPageItem;
import app.pdf.layout.page.FileEntry;
import app.pdf.layout.page.ItemResult;
import app.pdf.layout.page.PageCallback;
import app.pdf.layout.page.PageHandle;
import app.pdf.layout.page.LayoutInfo;
import app.pdf.layout.page.OutlineNode;
import app.pdf.layout.page.OutlineTree;
import app.pdf.layout.page.PageDescriptor;
import app.pdf.layout.page.PageNode;
import app.pdf.layout.page.PageItem;
import app.pdf.layout.page.PageSpan;
import app.pdf.layout.page.PageTileCache;
import app.pdf.layout.page.Range;
import app.pdf.layout.page.RenderedItem;
import app.pdf.layout.page.RendererProvider;
import app.pdf.layout.page.RenderProgressListener;
import app.pdf.layout.page.SelectionRange;
import app.pdf.layout.page.SpreadCallbacks.TileListener;
import app.pdf.layout.page.Tile;
import app.pdf.layout.page.ViewState;
import app.pdf.render.pagepair.LayoutOptions;
import app.pdf.render.pagepair.LayoutRange;
import app.pdf.render.pagepair.LayoutUtils;
import app.pdf.render.pagepair.Offset;
import app.pdf.render.pagepair.OffsetBase;
import app.pdf.render.pagepair.OffsetPair;
import app.pdf.render.pagepair.PageAnnotation;
import app.pdf.render.pagepair.PageEntry;
import app.pdf.render.pagepair.PageImage;
import app.pdf.render.pagepair.TxtKernel;
import app.reader.core.util.Strings;

public class PagePairItem extends PageHandle implements ItemResult, RenderProgressListener, PageAnnotation {
    /**
     * Shared layout state for the book; it holds the tokens and observers that this item registers
     * and later removes in release().
     */
    private final PageEntry reader;
    /**
     * This item's own LayoutRange, built from the pair passed in, so its start position is the key
     * for every acquirePage/releasePage call.
     */
    private final LayoutRange pageInfo;
    /**
     * Replaced by setViewport; tiles are matched against it by identity in drawPage, so swapping
     * it makes existing tiles outdated.
     */
    private LayoutOptions renderOptions = null;
    private final PageTileCache bitmapCache;
    /**
     * Nullable; each use checks for null first.
     */
    private final PageCallback listener;

    /**
     * Layout task, kept so release() can cancel it and isRendered/isBlank can check whether it
     * finished; onComplete replaces it with the task it receives.
     */
    private OffsetPair renderTask = null;
    /**
     * True while the kernel page acquired in onComplete is held; releaseIfRendered uses it to
     * decide whether a releasePage call is owed.
     */
    private boolean rendered = false;
    /**
     * Set only on the main thread by the runnables posted from onComplete/onCancel; until then
     * drawPage draws only the frame.
     */
    private boolean renderDone = false;
    /**
     * Starts at the layout height and only grows, through Math.max in onComplete.
     */
    private int pageHeight = -1;

    /**
     * Zero-based page index from getTimestamp, or -1 while the total page count is unknown; the
     * footer shows it plus one.
     */
    private long lastRenderTime = -1;

    /**
     * Header title, computed lazily in drawPage; onComplete sets it to "" for an empty page, which
     * blocks the lookup and gives the title zero weight.
     */
    private String cachedText = null;
    /**
     * Built once, the first time lastRenderTime is non-negative, and kept after that.
     */
    private String pageNumberText = null;

    /**
     * Tile currently drawn; drawPage checks it every frame and completes it once it no longer
     * fits.
     */
    private Tile primaryCache = null;
    /**
     * Tile still being rendered in the background; it is dropped once loaded, and drawPage can
     * later pick it up through the cache.
     */
    private Tile secondaryCache = null;

    public PagePairItem(PageEntry reader, LayoutRange pagePair, LayoutOptions renderOptions,
            PageTileCache bitmapCache, PageCallback listener) {
        // Asserts run only when assertions are enabled; they do not guard release builds.
        assert reader != null && renderOptions != null;
        assert pagePair != null && pagePair.isStart();

        Logger.getInstance().enter(tag());

        // Init data
        this.reader = reader;
        // Registers the UI-thread token and then this item; release() removes both again.
        this.reader.addToken(UiThread.current());
        this.reader.addToken((Object) this);
        // The trailing 0L is passed to the LayoutRange constructor as given; the copy leaves the
        // caller's pair untouched.
        this.pageInfo = new LayoutRange(this.reader, pagePair, 0L);

        this.renderOptions = renderOptions;
        this.bitmapCache = bitmapCache;
        this.listener = listener;

        // Initial height comes from the layout progress; onComplete can enlarge it to the real
        // content height.
        this.pageHeight = this.reader.getProgress().height;

        // Start render right away
        renderTask = (OffsetPair) this.reader.release(pageInfo, this);
    }

    /**
     * Each call must be paired with releasePage, because the kernel page is looked up by the same
     * start position and parser option.
     */
    private DktPage acquirePage() {
        DktParserOption option = LayoutUtils.toParserOption(reader.getProgress());
        return reader.getBook().getBook().acquirePage(
                pageInfo.getStartPosition().getValue(), option, 0);
    }

    /**
     * Rebuilds the parser option from the current progress, so it has to match the option used at
     * acquire time for the release to hit the same page.
     */
    final void releasePage() {
        DktParserOption option = LayoutUtils.toParserOption(reader.getProgress());
        reader.getBook().getBook().releasePage(
                pageInfo.getStartPosition().getValue(), option);
    }

    /**
     * Returns the page held since onComplete; callers clear rendered right after so the release is
     * not repeated.
     */
    private void releaseIfRendered() {
        if (rendered) {
            releasePage();
        }
    }

    /**
     * Runs in the tile listener's onTileReady and renders the kernel page into contentBitmap,
     * first drawing the optional frame underneath.
     */
    final void drawPage(Bitmap contentBitmap, Bitmap frameBitmap) {
        assert contentBitmap != null;
        assert renderOptions != null;
        assert reader.active;

        // Fill the bitmap if necessary
        if (frameBitmap != null) {
            // Locks the frame bitmap so it cannot be recycled during the copy; a recycled frame is
            // skipped, and the content bitmap is then left as it is.
            synchronized (frameBitmap) {
                if (!frameBitmap.isRecycled()) {
                    Canvas frameCanvas = new Canvas(contentBitmap);
                    frameCanvas.drawBitmap(frameBitmap, 0, 0, null);
                }
            }
        } else {
            contentBitmap.eraseColor(Color.TRANSPARENT);
        }

        // Render the content
        TxtKernel.getInstance().getLib().setChsToCht(renderOptions.convertToTraditional);
        reader.getBook().getBook().setTextColor(new DkArgbColor(renderOptions.textColor));

        DktPage page = acquirePage();

        DkFlowRenderOption fullOption = new DkFlowRenderOption();
        fullOption.mWidth = contentBitmap.getWidth();
        fullOption.mHeight = contentBitmap.getHeight();
        fullOption.mBitmap = contentBitmap;
        fullOption.mNightColor = new DkArgbColor(renderOptions.nightColor);
        fullOption.mOptimizeForNight = renderOptions.optimizeForNight;
        fullOption.mOptimizeForDarkBackground = renderOptions.optimizeForDarkBackground;
        page.render(fullOption);

        // Any non-zero render status is passed to the listener as onClose.
        if (page.checkRenderStatus() != 0) {
            if (listener != null) {
                listener.onClose(null, this);
            }
        }

        // Balances the acquirePage above; the caller's own hold from createCacheEntry is released
        // separately.
        releasePage();
    }

    /**
     * Returns a tile for the whole page: a perfectly matching cached tile if one exists, otherwise
     * a newly created tile that renders through the listener below.
     */
    private Tile createCacheEntry() {
        final Rect bounds = pageBounds();

        // The lookup reference is released at once; a perfect match (score Integer.MAX_VALUE) is
        // returned without a new render.
        Tile entry = bitmapCache.acquire(reader, pageInfo,
                bounds, renderOptions, 1.0f, currentToken());
        if (entry != null) {
            bitmapCache.release(entry);
            if (entry.matchScore(bounds, 1.0f) == Integer.MAX_VALUE) {
                return entry;
            }
        }

        // The page stays acquired until the tile listener releases it
        acquirePage();
        // The tile listener ends in exactly one of its two callbacks, and each releases the page
        // acquired just above, whether the render was skipped or done.
        Tile newEntry = bitmapCache.create(reader, pageInfo,
                bounds, renderOptions, 1.0f, currentToken(), new TileListener() {
                    @Override
                    public void onTileSkipped(Tile tile) {
                        releasePage();
                    }

                    @Override
                    public void onTileReady(Tile tile, Bitmap bitmap, Object param) {
                        Bitmap frameBitmap = (Bitmap) param;
                        drawPage(bitmap, frameBitmap);
                        releasePage();
                    }
                });

        // Drops the creation reference; callers keep the returned tile in primaryCache or
        // secondaryCache.
        bitmapCache.release(newEntry);

        return newEntry;
    }

    /**
     * Full-page bounds at scale 1.0. An odd width is rounded up to an even one: width 1079 becomes
     * right = 1080, so the tile is 1080 wide.
     */
    private Rect pageBounds() {
        Rect bounds = new Rect(0, 0, reader.getProgress().width, pageHeight);
        if (bounds.width() % 2 != 0) {
            ++bounds.right;
        }
        return bounds;
    }

    /**
     * The result is the zero-based page index of the task's offset, so reader.getValue() (the page
     * total) must already be known, as the assertion states.
     */
    private long getTimestamp(OffsetPair task) {
        assert (task != null) && (reader.getValue() >= 0);
        return reader.findOffset(task.offset);
    }

    @Override
    public Rect getContentBounds() {
        Logger.getInstance().enter(tag());
        return new Rect();
    }

    @Override
    public int getPageIndex() {
        Logger.getInstance().enter(tag());
        assert isRendered();
        return 0;
    }

    /**
     * Blocks the calling thread, polling every 50 ms until the page is rendered, the task
     * finishes, the reader goes inactive, or the reader reports ready; interrupts are swallowed.
     */
    @Override
    public boolean isReady() {
        Logger.getInstance().enter(tag());
        if (isRendered()) {
            return true;
        }

        while (!rendered && !renderTask.isFinished() && reader.active && !reader.isReady()) {
            try {
                Thread.sleep(50);
            } catch (Throwable t) {
                // Ignore
            }
        }

        return isRendered();
    }

    @Override
    public boolean isBlank() {
        Logger.getInstance().enter(tag());
        return renderTask.isFinished();
    }

    @Override
    public boolean isRendered() {
        Logger.getInstance().enter(tag());
        return !renderTask.isFinished() && rendered;
    }

    /**
     * Once the task has finished this returns at once, so the token and observer cleanup runs only
     * for a task that was still running.
     */
    @Override
    public void release() {
        Logger.getInstance().enter(tag());
        if (renderTask.isFinished()) {
            return;
        }

        renderTask.cancel();
        // If the completion runnable has already run, the page is released here; otherwise that
        // runnable sees the finished task and releases it itself.
        if (renderDone) {
            releaseIfRendered();
            rendered = false;
        }

        // Tiles are completed before the tokens and observer are removed, leaving the reader with
        // no references to this item.
        onDetach();
        reader.removeToken(this);
        reader.removeToken(UiThread.current());
        reader.removeObserver(this);
    }

    /**
     * Returns the page's whole text content; isReady may block, and empty pages give "".
     */
    @Override
    public String getTitle() {
        Logger.getInstance().enter(tag());
        if (isReady() && !pageInfo.isEmpty()) {
            String text = acquirePage().getTextContent();
            releasePage();
            return text;
        }
        return "";
    }

    @Override
    public String getSubtitle() {
        Logger.getInstance().enter(tag());
        assert isRendered();
        // Converts to traditional script only when the options ask for it; getTitle then runs a
        // second time after the conversion check.
        if (!renderOptions.convertToTraditional) {
            return getTitle();
        }
        return DkUtils.chs2chtText(getTitle());
    }

    /**
     * Gives both tiles back to the cache, reading each into a local before the null check.
     */
    @Override
    public void onDetach() {
        Tile primary = primaryCache;
        if (primary != null) {
            bitmapCache.complete(primary);
            primaryCache = null;
        }
        Tile secondary = secondaryCache;
        if (secondary != null) {
            bitmapCache.complete(secondary);
            secondaryCache = null;
        }
    }

    @Override
    public int hitTestIndex(Point point, int index) {
        Logger.getInstance().enter(tag());
        return -1;
    }

    @Override
    public int indexOf(Range range) {
        Logger.getInstance().enter(tag());
        return -1;
    }

    @Override
    public Rect boundsOf(PageItem element) {
        Logger.getInstance().enter(tag());
        assert isRendered();
        return new Rect();
    }

    @Override
    public PageImage rangeBetween(Point pt1, Point pt2) {
        return getSelectionBetween(pt1, pt2);
    }

    @Override
    public DocumentSource locate(Point point) {
        Logger.getInstance().enter(tag());
        return null;
    }

    /**
     * Does the same wait as isReady, but on a pool thread, then reports the result on the UI
     * thread: onReady if rendered, otherwise onFailed.
     */
    @Override
    public void animate(final Runnable onReady, final Runnable onFailed) {
        Logger.getInstance().enter(tag());
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                while (!rendered && !renderTask.isFinished() && reader.active && !reader.isReady()) {
                    try {
                        Thread.sleep(50);
                    } catch (Throwable t) {
                        // Ignore
                    }
                }
                UiThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isRendered()) {
                            onReady.run();
                        } else {
                            onFailed.run();
                        }
                    }
                });
            }
        });
    }

    /**
     * Layout callback, run off the main thread: it takes the finished layout, acquires the page
     * and keeps it held, measures it, starts a tile, and hands the rest to the main thread.
     */
    @Override
    public void onComplete(OffsetBase task) {
        assert reader != null && reader.active;
        assert pageInfo != null && pageInfo.isStart();

        renderTask = (OffsetPair) task;

        // Not released here; rendered = true below marks it as held until releaseIfRendered runs.
        DktPage page = acquirePage();

        // Record the page index
        if (reader.getValue() >= 0) {
            lastRenderTime = getTimestamp(renderTask);
        } else {
            // Wait for the total page count
            reader.addObserver(this);
        }

        // Get content page height
        if (!renderTask.isFinished() && !pageInfo.isEmpty()) {
            // Measures only when the progress is visible; pageHeight takes the larger value, e.g.
            // 1200 and a content height of 1350.7 give (int) 1350, so 1350.
            if (reader.getProgress().visible) {
                int height = (int) page.getPageHeight();
                pageHeight = Math.max(pageHeight, height);
            }

            // Update secondary cache entry
            if (!pageInfo.isEmpty()) {
                assert secondaryCache == null;
                if (secondaryCache == null) {
                    secondaryCache = createCacheEntry();
                }
            }
        } else {
            // Don't render empty page
            cachedText = "";
        }

        // Set before the post so a cancel that arrives while the runnable is queued still finds
        // the page marked held.
        rendered = true;

        // Mark rendering done
        postToMain(new Runnable() {
            @Override
            public void run() {
                renderDone = true;

                // If we are stopped already
                if (renderTask.isFinished()) {
                    // Release current page
                    releaseIfRendered();
                    rendered = false;
                }

                // Inform callback
                if (listener != null) {
                    listener.onOpen(null, PagePairItem.this);
                }

                // Invalidate anyway
                invalidateSelf();
            }
        });
    }

    /**
     * Called as the page total becomes known; with a positive total the page index is recomputed
     * from the current task.
     */
    @Override
    public void onProgress(ViewState state, long current, long total) {
        if (total > 0) {
            OffsetPair task = renderTask;
            if (task != null) {
                lastRenderTime = getTimestamp(task);
            }
        }

        // Invalidate for rendering the page index
        postToMain(new Runnable() {
            @Override
            public void run() {
                // Skips the redraw once the task has finished.
                if (isBlank()) {
                    return;
                }
                invalidateSelf();
            }
        });
    }

    /**
     * The new options are cast to LayoutOptions; tiles built for the old options are completed
     * first because drawPage matches them by identity.
     */
    @Override
    public void setViewport(LayoutInfo layoutCache) {
        onDetach();
        renderOptions = (LayoutOptions) layoutCache;
        invalidateSelf();
    }

    /**
     * Ends the primary tile: true finishes it in the cache, false just releases it; either way
     * primaryCache is cleared.
     */
    @Override
    public void setInverted(boolean isValid) {
        Logger.getInstance().enter(tag());
        Tile primary = primaryCache;
        if (primary != null) {
            if (isValid) {
                bitmapCache.finish(primary, true);
            } else {
                bitmapCache.release(primary);
            }
            primaryCache = null;
        }
    }

    @Override
    public boolean isStart() {
        Logger.getInstance().enter(tag());
        return false;
    }

    /**
     * Draws the tiled page, keeps the primary and secondary tiles current, and then adds the
     * header and footer when the padding has room for them.
     */
    @Override
    protected int drawPage(Canvas canvas, long timestamp) {
        assert pageInfo != null;

        // Status: 1 drawn, 2 frame only, 3 partially drawn
        if (!renderDone) {
            // Draw frame
            drawContent(canvas);
            return 2;
        }

        // Draw empty page
        if (pageInfo.isEmpty()) {
            // An empty page shows the options' placeholder drawable stretched to this item's
            // bounds, with no tiles.
            renderOptions.placeholder.setBounds(0, 0, getBounds().width(), getBounds().height());
            renderOptions.placeholder.draw(canvas);
            return 1;
        }

        // Get the bounds on the screen
        Rect pageBounds = pageBounds();

        // Release outdated caches if necessary
        if (refreshCache()) {
            onDetach();
        }

        // Check outdated cache
        if (primaryCache != null && ((primaryCache.getFormat() != renderOptions)
                || (primaryCache.getToken() != currentToken()) || primaryCache.isDone()
                || (primaryCache.matchScore(pageBounds, 1.0f) == 0))) {
            bitmapCache.complete(primaryCache);
            primaryCache = null;
        }

        if (secondaryCache != null && ((secondaryCache.getFormat() != renderOptions)
                || (secondaryCache.getToken() != currentToken()) || secondaryCache.isDone()
                || (secondaryCache.matchScore(pageBounds, 1.0f) == 0))) {
            bitmapCache.complete(secondaryCache);
            secondaryCache = null;
        }

        // Find a suitable cache
        if (primaryCache == null) {
            primaryCache = bitmapCache.acquire(reader, pageInfo,
                    pageBounds, renderOptions, 1.0f, currentToken());
        } else {
            // Integer.MAX_VALUE is a perfect fit; for anything less, a better cached tile is asked
            // for with score + 1 and swapped in only if it is already loaded.
            int score = primaryCache.matchScore(pageBounds, 1.0f);
            if (score < Integer.MAX_VALUE) {
                Tile newCache = bitmapCache.acquireWithScore(reader, pageInfo,
                        pageBounds, renderOptions, 1.0f, currentToken(), score + 1);
                if (newCache != null) {
                    if (newCache.isLoaded()) {
                        assert !newCache.isDone();
                        bitmapCache.complete(primaryCache);
                        primaryCache = newCache;
                    } else {
                        bitmapCache.release(newCache);
                    }
                }
            }
        }

        // Draw the cache
        int status;
        boolean skip;
        if (primaryCache != null) {
            // skip records a perfect fit, which means no further tile needs to be rendered.
            skip = (primaryCache.matchScore(pageBounds, 1.0f)
                    == Integer.MAX_VALUE);
            if (!primaryCache.draw(canvas, 0.0f, 0.0f, 1.0f)) {
                drawContent(canvas);
                status = 2;
            } else if (!skip) {
                // A tile that draws but does not fit exactly is shown for now, and a redraw is
                // requested so a better tile can replace it.
                invalidateSelf();
                status = 3;
            } else {
                status = 1;
            }
        } else {
            drawContent(canvas);
            skip = false;
            status = 2;
        }

        // The secondary cache cannot equal to the primary cache here
        if (secondaryCache == primaryCache) {
            secondaryCache = null;
        }

        // Drop a secondary cache that is ready
        if ((secondaryCache != null) && secondaryCache.isLoaded()) {
            secondaryCache = null;
        }

        // Acquire a secondary cache if necessary
        if ((secondaryCache == null) && !skip) {
            secondaryCache = createCacheEntry();
        }

        // Skip header and footer when they are suppressed
        if (isExpanded() || !reader.active) {
            // Done
            return status;
        }

        // Set param
        this.paint.setTextSize(renderOptions.textSize);

        OutlineTree tree = reader.getBook().getOutline();

        // Draw outline
        if (reader.getProgress().padding.top >= renderOptions.textSize) {
            // Setup the text
            if (renderOptions.showTitle) {
                if (cachedText == null) {
                    // Starts from the book title and switches to the title of the outline node
                    // found after this page when that node does not point at this page's start.
                    cachedText = tree.getTitle();
                    OutlineNode node = tree.findNodeAfter(pageInfo);
                    if ((node != null) && !node.getDestination().equals(pageInfo.getStartPosition())) {
                        cachedText = node.getTitle();
                    }
                    if (renderOptions.convertToTraditional) {
                        cachedText = DkUtils.chs2chtText(cachedText);
                    }
                }
            }

            // Calculate text weights
            float prevWeight = renderOptions.showTitle
                    ? ((TextUtils.isEmpty(cachedText) || (renderOptions.showPageText
                    && (cachedText == tree.getTitle())))
                    ? 0.0f : cachedText.length()) : 0.0f;
            float nextWeight = renderOptions.showPageText
                    ? tree.getTitle().length() : 0.0f;
            int contentWidth = getBounds().width()
                    - (getLayoutInfo().padding.left + getLayoutInfo().padding.right);

            // Draw outline section with text only
            if (Float.compare(nextWeight, 1.0f) > 0) {
                drawHeaderText(canvas, tree.getTitle(), Gravity.LEFT,
                        Math.round(contentWidth
                                * nextWeight / (prevWeight + nextWeight)), this.paint);
            }
            if (Float.compare(prevWeight, 1.0f) > 0) {
                // The section title sits left only when right alignment is on and the book title
                // is hidden; otherwise it sits right.
                drawHeaderText(canvas, cachedText, renderOptions.alignRight && !renderOptions.showPageText ?
                                Gravity.LEFT : Gravity.RIGHT,
                        Math.round(contentWidth
                                * prevWeight / (prevWeight + nextWeight)), this.paint);
            }
        }

        // Draw page num
        if (reader.getProgress().padding.bottom >= renderOptions.textSize) {
            if (pageNumberText == null) {
                long page = lastRenderTime;
                if (page >= 0) {
                    // Uses the one-based page number and reader.getValue() as format arguments.
                    pageNumberText = String.format(Strings.resolve(""), page + 1, reader.getValue());
                }
            }

            if (!TextUtils.isEmpty(pageNumberText)) {
                drawFooterText(canvas, pageNumberText,
                        renderOptions.alignRight ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL, this.paint);
            }
        }

        // Done
        return status;
    }

    @Override
    public Rect intersectRect(Rect rect) {
        Logger.getInstance().enter(tag());
        return new Rect(rect);
    }

    /**
     * Clips the range to this page before asking the kernel, so offsets outside the page are never
     * passed on; isReady may block.
     */
    @Override
    public String textOf(Range range) {
        Logger.getInstance().enter(tag());
        assert range != null;

        if (isReady() && !pageInfo.isEmpty()) {
            PageImage localRange = (PageImage) range.intersect(getRange());
            String text = acquirePage().getTextContentOfRange(
                    LayoutUtils.offsetOf((Offset) localRange.getStart()),
                    LayoutUtils.offsetOf((Offset) localRange.getEnd()));
            releasePage();
            return text;
        }
        return "";
    }

    @Override
    public Range toRange(Point point) {
        return getTextRangeAt(point);
    }

    /**
     * Maps two view points to a text range through the kernel; fewer than two returned positions
     * give an empty PageImage, and the page is released on both paths.
     */
    public PageImage getSelectionBetween(Point pt1, Point pt2) {
        Logger.getInstance().enter(tag());
        assert isRendered();

        if (!isRendered() || pageInfo.isEmpty()) {
            return new PageImage();
        }

        DktPage page = acquirePage();
        assert page != null;

        DkPos dpt1 = new DkPos();
        dpt1.mX = pt1.x;
        dpt1.mY = pt1.y;

        DkPos dpt2 = new DkPos();
        dpt2.mX = pt2.x;
        dpt2.mY = pt2.y;

        long[] positions = page.getSelectionRange(dpt1, dpt2);
        if (positions.length < 2) {
            releasePage();
            return new PageImage();
        }

        PageImage range = LayoutUtils.rangeOf(
                LayoutUtils.positionOf(positions[0]),
                LayoutUtils.positionOf(positions[1]));

        releasePage();

        return range;
    }

    /**
     * Ends the item after a cancel: rendered is cleared at once, renderDone is set on the main
     * thread, and the observer added in onComplete is removed.
     */
    @Override
    public void onCancel(OffsetBase task) {
        assert renderTask.isFinished();
        rendered = false;

        // Mark rendering done
        postToMain(new Runnable() {
            @Override
            public void run() {
                renderDone = true;

                // Release current page
                releaseIfRendered();

                // Invalidate anyway (to trigger refresh)
                invalidateSelf();
            }
        });

        reader.removeObserver(this);
    }

    /** A layout that failed ends as a cancelled one. */
    @Override
    public void onFailed(OffsetBase task) {
        onCancel(task);
    }

    @Override
    public boolean isNotEnd() {
        Logger.getInstance().enter(tag());
        return false;
    }

    @Override
    public int charIndexAt(Point pt) {
        Logger.getInstance().enter(tag());
        return -1;
    }

    @Override
    public Rect expandRect(Rect rect) {
        Logger.getInstance().enter(tag());
        return new Rect(rect);
    }

    @Override
    public String extractText(Range range) {
        Logger.getInstance().enter(tag());
        assert isRendered();
        if (!renderOptions.convertToTraditional) {
            return textOf(range);
        }
        return DkUtils.chs2chtText(textOf(range));
    }

    @Override
    public ExtendedPageItem getLinkAt(int index) {
        Logger.getInstance().enter(tag());
        return null;
    }

    @Override
    public boolean isEnd() {
        return false;
    }

    @Override
    public int lineAt(Point pt) {
        Logger.getInstance().enter(tag());
        return -1;
    }

    /**
     * Returns the union of all text boxes in the range, each corner rounded. Rect.union ignores
     * empty boxes and adopts the first non-empty one, so boxes (10,20)-(50,40) and (0,45)-(30,60)
     * give (0,20)-(50,60).
     */
    @Override
    public Rect boundsOfRange(Range range) {
        Logger.getInstance().enter(tag());
        assert isRendered();
        assert range != null;

        if (!isRendered() || pageInfo.isEmpty() || (range == null) || range.isEmpty()) {
            return new Rect();
        }

        DktPage page = acquirePage();

        DkBox[] boxes = page.getTextRects(
                ((Offset) range.getStart()).getValue(),
                ((Offset) range.getEnd()).getValue());

        Rect bounds = new Rect();
        for (int i = 0; i < boxes.length; ++i) {
            Rect bound = new Rect(
                    Math.round(boxes[i].mX0), Math.round(boxes[i].mY0),
                    Math.round(boxes[i].mX1), Math.round(boxes[i].mY1));
            bounds.union(bound);
        }

        releasePage();

        return bounds;
    }

    @Override
    public RenderedItem getCharAt(int layoutIndex) {
        Logger.getInstance().enter(tag());
        return null;
    }

    /**
     * Converts each kernel char position to an Offset in order; a page that is not ready gives an
     * empty array.
     */
    public Offset[] getCharOffsets() {
        Logger.getInstance().enter(tag());
        if (!isReady()) {
            return new Offset[0];
        }

        DktPage page = acquirePage();

        long[] positionLongs = page.getCharPositions();
        Offset[] positions = new Offset[positionLongs.length];
        for (int i = 0; i < positions.length; ++i) {
            positions[i] = LayoutUtils.positionOf(positionLongs[i]);
        }

        releasePage();

        return positions;
    }

    @Override
    public int wordAt(Point pt) {
        Logger.getInstance().enter(tag());
        return -1;
    }

    @Override
    public RendererProvider getAnnotationAt(int index) {
        Logger.getInstance().enter(tag());
        return null;
    }

    /**
     * Returns one rounded Rect per kernel text box, for the part of the range on this page only,
     * sorted into reading order.
     */
    @Override
    public Rect[] getRects(Range range) {
        Logger.getInstance().enter(tag());
        assert isRendered();
        assert range != null;

        if (!isRendered() || pageInfo.isEmpty() || (range == null) || range.isEmpty()) {
            return new Rect[0];
        }

        Range localRange = range.intersect(getRange());
        if ((localRange == null) || localRange.isEmpty()) {
            return new Rect[0];
        }

        DkBox[] boxes = acquirePage().getTextRects(
                ((Offset) localRange.getStart()).getValue(),
                ((Offset) localRange.getEnd()).getValue());

        Rect[] rects = new Rect[boxes.length];
        for (int i = 0; i < rects.length; ++i) {
            rects[i] = new Rect(
                    Math.round(boxes[i].mX0), Math.round(boxes[i].mY0),
                    Math.round(boxes[i].mX1), Math.round(boxes[i].mY1));
        }

        // Order by top, then by left
        Arrays.sort(rects, new Comparator<Rect>() {
            @Override
            public int compare(Rect rect, Rect other) {
                if (rect.top > other.top) {
                    return 1;
                }
                if (rect.top < other.top) {
                    return -1;
                }
                if (rect.left > other.left) {
                    return 1;
                }
                if (rect.left < other.left) {
                    return -1;
                }
                return 0;
            }
        });

        releasePage();

        return rects;
    }

    @Override
    public int columnAt(Point pt) {
        Logger.getInstance().enter(tag());
        return -1;
    }

    /**
     * Depends on getRects' sort: the first rect is the top-most, left-most one. An empty range
     * gives (0,0).
     */
    @Override
    public Point getPointsOf(Range range) {
        Logger.getInstance().enter(tag());
        assert isRendered();

        Point startPt = new Point();
        Rect[] rangeRects = getRects(range);
        if (rangeRects.length < 1) {
            return startPt;
        }

        // Return the top left of the first rect.
        startPt.x = rangeRects[0].left;
        startPt.y = rangeRects[0].top;
        return startPt;
    }

    @Override
    public CharBox getPageAt(int index) {
        Logger.getInstance().enter(tag());
        return null;
    }

    @Override
    public int getOffsetAt(Point pt) {
        return -1;
    }

    /**
     * Uses the last rect of the sorted list, so the end point is the bottom-right of the lowest,
     * right-most box, or (0,0) when there are no rects.
     */
    @Override
    public Point getPointsForRange(Range range) {
        Logger.getInstance().enter(tag());
        assert isRendered();

        Point endPt = new Point();
        Rect[] rangeRects = getRects(range);
        if (rangeRects.length < 1) {
            return endPt;
        }

        // Return the bottom right of the last rect.
        endPt.x = rangeRects[rangeRects.length - 1].right;
        endPt.y = rangeRects[rangeRects.length - 1].bottom;
        return endPt;
    }

    @Override
    public Rect getRowBounds(int index) {
        Logger.getInstance().enter(tag());
        return new Rect();
    }

    @Override
    public int getIntrinsicHeight() {
        return pageHeight;
    }

    @Override
    public Rect getCellBounds(int index) {
        Logger.getInstance().enter(tag());
        return null;
    }

    /**
     * Hit-tests one point for a text range, given as mode 2 to the kernel, and clips the result to
     * this page's range.
     */
    public PageImage getTextRangeAt(Point point) {
        Logger.getInstance().enter(tag());
        assert isRendered();

        if (!isRendered() || pageInfo.isEmpty()) {
            return new PageImage();
        }

        DktPage page = acquirePage();
        assert page != null;

        DkPos pos = new DkPos();
        pos.mX = point.x;
        pos.mY = point.y;

        long[] positions = page.hitTestTextRangeByMode(pos, 2);
        if (positions.length < 2) {
            releasePage();
            return new PageImage();
        }

        PageImage range = LayoutUtils.rangeOf(
                LayoutUtils.positionOf(positions[0]),
                LayoutUtils.positionOf(positions[1]));

        releasePage();

        // Return local range
        return (PageImage) range.intersect(getRange());
    }

    @Override
    public Rect getLineBounds(int index) {
        Logger.getInstance().enter(tag());
        return new Rect();
    }

    @Override
    public long getDuration() {
        Logger.getInstance().enter(tag());
        return lastRenderTime;
    }

    @Override
    public Rect getWordBounds(int index) {
        Logger.getInstance().enter(tag());
        return new Rect();
    }

    @Override
    public PageNode getTile(int index) {
        Logger.getInstance().enter(tag());
        assert isRendered();
        return null;
    }

    @Override
    public boolean isExpanded() {
        Logger.getInstance().enter(tag());
        return false;
    }

    @Override
    public Rect getCaretBounds(int index) {
        Logger.getInstance().enter(tag());
        assert isRendered();
        return null;
    }

    @Override
    public PageSpan getSelection() {
        Logger.getInstance().enter(tag());
        return pageInfo;
    }

    @Override
    public Rect getRightEdgeBounds(int index) {
        Logger.getInstance().enter(tag());
        assert isRendered();
        return null;
    }

    /**
     * Blocks through isReady; until the page is ready the range is an empty PageImage.
     */
    @Override
    public Range getRange() {
        if (!isReady()) {
            return new PageImage();
        }

        return new PageImage(
                pageInfo.getStartPosition(), pageInfo.getEndPosition());
    }

    @Override
    public FileEntry getOutline(int index) {
        Logger.getInstance().enter(tag());
        assert isRendered();
        return null;
    }

    @Override
    public Offset[] getChildren() {
        return getCharOffsets();
    }

    @Override
    public Rect getMarkBounds(int index) {
        Logger.getInstance().enter(tag());
        assert isRendered();
        return null;
    }

    /**
     * Returns the page's characters as the kernel gives them; not ready gives "".
     */
    @Override
    public CharSequence getText() {
        Logger.getInstance().enter(tag());
        if (!isReady()) {
            return "";
        }

        DktPage page = acquirePage();

        CharSequence text = page.getChars();

        releasePage();

        return text;
    }

    @Override
    public Rect getLeftBounds(int index) {
        Logger.getInstance().enter(tag());
        assert isRendered();
        return null;
    }

    @Override
    public PageDescriptor getLayoutInfo() {
        Logger.getInstance().enter(tag());
        return reader.getProgress();
    }

    @Override
    public BitmapPageItem getTopBounds(int index) {
        Logger.getInstance().enter(tag());
        assert isRendered();
        return null;
    }

    @Override
    public LayoutOptions getViewport() {
        Logger.getInstance().enter(tag());
        return renderOptions;
    }

    @Override
    public int getHeight() {
        Logger.getInstance().enter(tag());
        return 0;
    }

    @Override
    public Rect getRightBounds(int index) {
        Logger.getInstance().enter(tag());
        assert isRendered();
        return null;
    }

    @Override
    public int getWidth() {
        Logger.getInstance().enter(tag());
        return 0;
    }

    @Override
    public SelectionRange getSideState(int index) {
        Logger.getInstance().enter(tag());
        assert isRendered();
        return null;
    }

    @Override
    public int getBottom() {
        Logger.getInstance().enter(tag());
        return 0;
    }

    @Override
    public Rect getBottomBounds(int index) {
        Logger.getInstance().enter(tag());
        assert isRendered();
        return null;
    }

    @Override
    public int getTop() {
        Logger.getInstance().enter(tag());
        return 0;
    }

    @Override
    public Rect getTopEdgeBounds(int index) {
        Logger.getInstance().enter(tag());
        assert isRendered();
        return null;
    }

    @Override
    public int getLeft() {
        Logger.getInstance().enter(tag());
        return 0;
    }

    @Override
    public int getLeftEdgeBounds(int index) {
        Logger.getInstance().enter(tag());
        assert isRendered();
        return -1;
    }

    @Override
    public int getRight() {
        Logger.getInstance().enter(tag());
        return 0;
    }

    @Override
    public int getDepth() {
        Logger.getInstance().enter(tag());
        return 0;
    }

    @Override
    public int getBaseline() {
        Logger.getInstance().enter(tag());
        return 0;
    }

    @Override
    public Rect getPadding() {
        Logger.getInstance().enter(tag());
        return new Rect();
    }
}
