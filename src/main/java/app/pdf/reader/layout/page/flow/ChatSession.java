/*
 * Shows one reader page backed by a kernel page that is either fixed-layout, with per-page crops
 * and zoom, or reflowed. The constructor opens the page through the session, which later calls
 * onPageReady or onPageCancelled; these set the loaded flag, take or drop a hold on the kernel
 * page, and post a main-thread step that sets ready and may start tile rendering. drawPage draws
 * tiles from the tile cache, scaled to the current zoom, and then, on reflowed pages with enough
 * padding, header and footer text; until ready it draws placeholder content. Text and geometry
 * queries acquire the kernel page, query it in page coordinates, release it, and map results to
 * view coordinates through the scale and crop helpers. release cancels the load and gives back
 * tiles, listener and handler.
 */
package app.pdf.reader.layout.page.flow;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.Gravity;

import com.duokan.kernel.DkArgbColor;
import com.duokan.kernel.DkBox;
import com.duokan.kernel.DkFlowPosition;
import com.duokan.kernel.DkFlowRenderOption;
import com.duokan.kernel.DkPos;
import com.duokan.kernel.DkRenderInfo;
import com.duokan.kernel.DkUtils;
import com.duokan.kernel.pdflib.DkpFlowParserOption;
import com.duokan.kernel.pdflib.DkpPage;
import com.duokan.kernel.pdflib.DkpPageEx;

import java.util.Arrays;
import java.util.Comparator;

import app.reader.core.util.Strings;
import app.reader.core.log.Logger;
import app.reader.core.thread.ThreadPool;
import app.reader.common.util.UiThread;
import app.pdf.layout.page.BitmapPageItem;
import app.pdf.layout.page.BookItem;
import app.pdf.layout.page.CharBox;
import app.pdf.layout.page.PageCallback;
import app.pdf.layout.page.DocumentSource;
import app.pdf.layout.page.DownloadServiceApi;
import app.pdf.layout.page.DownloadStore;
import app.pdf.layout.page.ExtendedPageItem;
import app.pdf.layout.page.FileEntry;
import app.pdf.layout.page.ItemResult;
import app.pdf.layout.page.LayoutInfo;
import app.pdf.layout.page.OutlineNode;
import app.pdf.layout.page.PageNode;
import app.pdf.layout.page.OutlineTree;
import app.pdf.layout.page.PageDescriptor;
import app.pdf.layout.page.PageHandle;
import app.pdf.layout.page.PageItem;
import app.pdf.layout.page.PageSpan;
import app.pdf.layout.page.PdfContainer;
import app.pdf.layout.page.Range;
import app.pdf.layout.page.RenderProgressListener;
import app.pdf.layout.page.RenderedItem;
import app.pdf.layout.page.RendererProvider;
import app.pdf.layout.page.SelectionRange;
import app.pdf.layout.page.SingletonHolder;
import app.pdf.layout.page.SpreadCallbacks;
import app.pdf.layout.page.TextRange;
import app.pdf.layout.page.Tile;
import app.pdf.layout.page.ViewState;

/**
 * Page content that renders a fixed or reflowing layout page
 * provided by the kernel.
 */
public class ChatSession extends PageHandle implements SingletonHolder.Listener, ItemResult, RenderProgressListener {
    /**
     * Shared document session; this page registers itself as a listener and sets the UI handler on
     * it in the constructor, and removes both in release.
     */
    private final DownloadServiceApi session;
    /**
     * Own copy of the requested range, built by the constructor from the caller's range; all
     * kernel page lookups use its start position.
     */
    private final PageRange range;
    /**
     * Tile store that tiles are acquired from and later released, completed or finished back into.
     */
    private final SpreadCallbacks tileCache;
    /**
     * Notified with onOpen from the main thread once the page is ready and not cancelled; may be
     * null.
     */
    private final PageCallback callback;
    /**
     * Compared by identity against each tile's format in drawPage, so assigning a new object
     * through setViewport makes every existing tile stale.
     */
    private LayoutInfo settings = null;
    /**
     * Handle returned by session.open and replaced by the one passed to onPageReady; its cancelled
     * flag drives isRendered, isBlank and the early return in release.
     */
    private SingletonHolder.Result loadState = null;
    /**
     * Set true at the end of onPageReady and false on cancellation or release; the polling loops
     * in isReady and animate wait on it from other threads.
     */
    private boolean loaded = false;
    /**
     * Set true only inside the runnables posted by onPageReady and onPageCancelled and never
     * cleared; until then drawPage draws only placeholder content.
     */
    private boolean ready = false;
    /**
     * Stays -1 until getPageId can compute it from the load handle; the footer text is built only
     * once it is zero or more.
     */
    private long pageId = -1L;
    /**
     * Header title, computed on the first draw that needs it and kept afterwards; set to an empty
     * string when loading was cancelled or the range is empty.
     */
    private String pageText = null;
    /**
     * Footer text, built once from pageId and then reused on every draw.
     */
    private String pageNumberText = null;
    /**
     * Tile currently drawn to the canvas; replaced when a better loaded tile becomes available.
     */
    private Tile primaryTile = null;
    /**
     * Tile being rendered in the background for the current preload area; obtainTile has already
     * released it back to the cache, so this field holds only a reference.
     */
    private Tile secondaryTile = null;

    /**
     * 创建待渲染的页面对象
     *
     * @param session session
     * @param range page
     * @param settings 设置
     * @param tileCache 渲染缓存
     * @param callback 回调
     */
    public ChatSession(DownloadServiceApi session, PageRange range, LayoutInfo settings, SpreadCallbacks tileCache,
                       PageCallback callback) {
        // Session, settings and a valid range are required; a null tile cache or callback is not
        // checked here.
        assert session != null && settings != null;
        assert range != null && range.isValid();
        Logger.getInstance().checkThread(getThread());

        this.session = session;
        // The session gets the UI handler; release clears it again.
        this.session.setHandler(UiThread.handler());
        this.session.addListener((Object) this);
        this.range = new PageRange(this.session, range, 0L);
        this.settings = settings;
        this.tileCache = tileCache;
        this.callback = callback;
        // Opening comes last so that, if the listener is invoked, the fields it reads are already
        // assigned.
        this.loadState = this.session.open(this.range, this);
    }

    /**
	 * Releases the kernel object.
	 */
    final void releaseFixedPage() {
        // Uses the same page number as acquireFixedPage2, so every acquire is balanced by a
        // release on the same kernel page.
        session.getDocument().getFixedPages().releaseFixedPage(getPageNum());
    }

    /**
	 * Releases the kernel object.
	 */
    final void releaseFlowPage2() {
        // The flow page is keyed by the range start and parser options derived from the
        // descriptor; acquireFlowPage2 must build exactly the same key for the pair to match.
        DkFlowPosition position = DownloadStore.toFlowPosition(range.getStart());
        DkpFlowParserOption option = DownloadStore.toParserOption(session.getDescriptor());
        session.getDocument().getFlowPages().releaseFlowPage(position, option);
    }

    /**
	 * Releases the kernel object if it is loaded.
	 */
    private void releaseIfLoaded() {
        // Releases the hold taken in onPageReady; when loaded is false there is nothing held and
        // this does nothing.
        if (loaded) {
            if (isFixedLayout()) {
                releaseFixedPage();
            } else {
                releaseFlowPage2();
            }
        }
    }

    /**
	 * Returns a number to identify this page.
	 * 
	 * @return the page number
	 */
    private long getPageNum() {
        // The number is derived from the fixed page table and the range, and getScale and
        // getPageCrop subtract one from it to index crops.
        return DownloadStore.toPageNumber(session.getDocument().getFixedPages(), range);
    }

    /**
	 * Acquires the kernel object.
	 * 
	 * @return the kernel object
	 */
    private DkpPage acquireFixedPage2() {
        return session.getDocument().getFixedPages().acquireFixedPage(getPageNum());
    }

    /**
	 * Acquires the kernel object.
	 * 
	 * @return the kernel object
	 */
    private DkpPageEx acquireFlowPage2() {
        DkFlowPosition position = DownloadStore.toFlowPosition(range.getStart());
        DkpFlowParserOption option = DownloadStore.toParserOption(session.getDescriptor());
        return session.getDocument().getFlowPages().acquireFlowPage(position, option);
    }

    /**
	 * Returns true if this is a fixed layout book.
	 * 
	 * @return true if fixed layout
	 */
    final boolean isFixedLayout() {
        // Fixed layout here means the descriptor reports isExpanded(); every choice between fixed
        // and flow kernel calls in this class follows this value or the same descriptor call.
        return session.getDescriptor().isExpanded();
    }

    /**
	 * Returns the render scale.
	 * 
	 * @return the scale from PDF space to view space
	 */
    private float getScale() {
        float scale;
        // A fixed page is scaled so its uncropped width fills the bounds: bounds 600 wide, page
        // 500 wide, crop left and right 0.1 each, gives 600 / (500 × 0.8) = 1.5.
        if (isFixedLayout()) {
            long pageNum = getPageNum() - 1;
            RectF[] crops = session.getDescriptor().crops;
            if (crops.length < 1) {
                scale = (float) getBounds().width() / session.getPageWidth(range);
            } else {
                // Crops are indexed by (page number - 1) modulo the crop count, so with two crops
                // pages alternate between them: page 3 gives index 2 % 2 = 0.
                RectF crop = crops[(int) pageNum % crops.length];
                scale = (float) getBounds().width() / (session.getPageWidth(range) * (1 - crop.left - crop.right));
            }
        } else {
            // Reflowed pages are laid out at the descriptor size, so view and page coordinates
            // match and no scaling applies.
            scale = 1f;
        }
        return scale;
    }

    /**
	 * Returns the view-space bounds of the preloaded area that should be rendered in full
	 * and stored in the tile cache.  The preloaded area may be larger
	 * than the visible area in both dimensions.
	 * 
	 * @return the view-space bounds of the preloaded area, or empty if none
	 */
    private Rect getPreloadRect() {
        Rect preloadRect;
        if (isFixedLayout()) {
            int boundsWidth = getBounds().width();
            int boundsHeight = getBounds().height();
            // An empty visible area yields an empty preload area, which drawPage and the tile
            // cache are then given.
            Rect visibleRect = getVisibleRect();
            if (visibleRect.isEmpty()) {
                return new Rect();
            }
            Rect bounds = new Rect(0, 0, boundsWidth, boundsHeight);
            preloadRect = new Rect(visibleRect);
            // The visible area is widened until it reaches 1.25 × density pixels or the full page
            // width; with density 480 the target is 600.
            int minimumPreloadWidth = (int) (getDensity() * 1.25);
            while (preloadRect.width() < boundsWidth && preloadRect.width() < minimumPreloadWidth) {
                int dw = minimumPreloadWidth - preloadRect.width();
                // Growth goes toward the open side when one edge touches the page bounds,
                // otherwise half on each side; for bounds 1000 wide and visible 300..700, dw is
                // 200 and the inset yields 200..800, width 600.
                if (preloadRect.left == bounds.left) {
                    preloadRect.right += dw;
                } else if (preloadRect.right == bounds.right) {
                    preloadRect.left -= dw;
                } else {
                    preloadRect.inset(-(dw + 1) / 2, 0);
                }
                // Clipping to the page keeps the rectangle inside the bounds; the loop stops once
                // the width reaches the page width even if the minimum is not met.
                preloadRect.intersect(bounds);
            }
            // The minimum height is chosen so the area stays near viewportHeight × density × 2:
            // viewport 800, density 480 and width 600 give 800 × 480 × 2 / 600 = 1280, so a wider
            // area is allowed to be shorter.
            int minimumPreloadHeight = getViewportHeight() * getDensity() * 2 / preloadRect.width();
            while (preloadRect.height() < boundsHeight && preloadRect.height() < minimumPreloadHeight) {
                int dh = minimumPreloadHeight - preloadRect.height();
                if (preloadRect.top == bounds.top) {
                    preloadRect.bottom += dh;
                } else if (preloadRect.bottom == bounds.bottom) {
                    preloadRect.top -= dh;
                } else {
                    preloadRect.inset(0, -(dh + 1) / 2);
                }
                preloadRect.intersect(bounds);
            }
        } else {
            // Reflowed pages always preload the whole descriptor-sized page.
            preloadRect = new Rect(0, 0, session.getDescriptor().width, session.getDescriptor().height);
        }
        // An odd width is bumped to even by growing the right edge, which can place it one pixel
        // past the page bounds.
        if (preloadRect.width() % 2 != 0) {
            preloadRect.right++;
        }
        return preloadRect;
    }

    /**
	 * Returns the visible crop region of the page.
	 * 
	 * @return the crop region in page relative coordinates
	 */
    private RectF getPageCrop() {
        if (isFixedLayout()) {
            long pageNum = getPageNum() - 1;
            RectF[] crops = session.getDescriptor().crops;
            // Crop values are fractions of the page size and are multiplied by page width or
            // height in the coordinate helpers; an empty RectF means no offset.
            if (crops.length < 1) {
                return new RectF();
            } else {
                // Same crop selection as getScale, so the scale and the offset always come from
                // one crop.
                return crops[(int) pageNum % crops.length];
            }
        } else {
            return new RectF();
        }
    }

    /**
	 * Returns the width of the page in PDF space.
	 * 
	 * @return the width of the page (before crops and scaling)
	 */
    private int getPageWidth() {
        return session.getPageWidth(range);
    }

    /**
	 * Returns the height of the page in PDF space.
	 * 
	 * @return the height of the page (before crops and scaling)
	 */
    private int getPageHeight() {
        return session.getPageHeight(range);
    }

    /**
     * Returns 2 when only placeholder content or no tile was drawn, 1 when a tile fully covered
     * the preload area, and 3 when a tile was drawn but still falls short, in which case a redraw
     * is also requested.
     */
    @Override
    protected int drawPage(Canvas canvas, long pageNum) {
        // Before the posted ready step runs there are no tiles worth using, so the placeholder is
        // drawn and tile work is skipped.
        if (!ready) {
            drawContent(canvas);
            return 2;
        }
        // Scale and preload area are computed once and shared by every tile check below, so all of
        // them judge against the same target.
        float scale = getScale();
        Rect preloadRect = getPreloadRect();
        // When refreshCache reports true, both tiles are handed back before new ones are looked
        // up.
        if (refreshCache()) {
            onDetach();
        }
        if (primaryTile != null) {
            // A tile is dropped when the settings object changed, the cached bitmap token changed,
            // the tile is done, or it scores 0 against the current area and scale.
            if (primaryTile.getFormat() != settings
                    || primaryTile.getToken() != getCachedBitmap()
                    || primaryTile.isDone() || primaryTile.matchScore(preloadRect, scale) == 0) {
                tileCache.complete(primaryTile);
                primaryTile = null;
            }
        }
        if (secondaryTile != null) {
            if (secondaryTile.getFormat() != settings
                    || secondaryTile.getToken() != getCachedBitmap()
                    || secondaryTile.isDone() || secondaryTile.matchScore(preloadRect, scale) == 0) {
                tileCache.complete(secondaryTile);
                secondaryTile = null;
            }
        }
        // With no current tile the cache is asked for the best existing match, which may still be
        // null.
        if (primaryTile == null) {
            primaryTile = tileCache.acquire(session,
                    range, preloadRect, settings, scale, getCachedBitmap());
        }
        else {
            // A tile that is not a perfect match (Integer.MAX_VALUE) is kept while the cache is
            // asked with a score one above the current one for something better.
            int matchScore = primaryTile.matchScore(preloadRect, scale);
            if (matchScore < Integer.MAX_VALUE) {
                Tile betterTile = tileCache.acquireWithScore(session,
                        range, preloadRect, settings, scale, getCachedBitmap(), matchScore + 1);
                if (betterTile != null) {
                    // A better tile replaces the current one only when already loaded, so the page
                    // never switches to a blank tile; an unloaded one is released back to the
                    // cache.
                    if (betterTile.isLoaded()) {
                        assert ! betterTile.isDone();
                        tileCache.complete(primaryTile);
                        primaryTile = betterTile;
                    } else {
                        tileCache.release(betterTile);
                    }
                }
            }
        }
        boolean drawCompleted = false;
        int mode = 2;
        if (primaryTile != null) {
            // Converts from the tile's render scale to the current one: a tile rendered at 1.0 and
            // drawn at 1.5 uses 1.5, and a tile left edge of 100 lands at x 150.
            float tileScale = scale / primaryTile.getScale();
            float tileX = primaryTile.getBounds().left * tileScale;
            float tileY = primaryTile.getBounds().top * tileScale;
            if (isFixedLayout()) {
                // Fixed pages get a white background so any part the tile does not cover shows as
                // paper.
                canvas.drawColor(Color.WHITE);
            }
            drawCompleted = primaryTile.matchScore(preloadRect, scale) == Integer.MAX_VALUE;
            // If the tile cannot draw yet, the placeholder is drawn and mode stays 2.
            if (! primaryTile.draw(canvas, tileX, tileY, tileScale)) {
                drawContent(canvas);
            } else {
                mode = 1;
                if (! drawCompleted) {
                    // A partial match keeps redrawing until a tile that fully covers the area
                    // replaces it.
                    invalidateSelf();
                    mode = 3;
                }
            }
        } else {
            drawContent(canvas);
        }
        // The secondary tile can be the same object the cache just returned as primary; the
        // reference is dropped without completing it because the primary slot now owns it.
        if (secondaryTile == primaryTile) {
            secondaryTile = null;
        }
        // Once the background tile has loaded its reference is dropped; obtainTile already
        // released it to the cache, where the next acquire can find it.
        if (secondaryTile != null && secondaryTile.isLoaded()) {
            secondaryTile = null;
        }
        // A new background tile is started only while no tile covers the current area perfectly.
        if (secondaryTile == null && ! drawCompleted) {
            secondaryTile = obtainTile(preloadRect, scale);
        }
        // isExpanded is overridden to return false here, so in this class only a paused session
        // skips the header and footer.
        if (isExpanded() || session.isPaused()) {
            return mode;
        }
        paint.setTextSize(settings.textSize);
        OutlineTree outlineTree = session.getDocument().getOutline();
        // Header text is drawn only on reflowed pages whose top padding is at least the text size.
        if (! isFixedLayout() && session.getDescriptor().padding.top >= settings.textSize) {
            if (settings.showTitle && pageText == null) {
                // Starts with the outline title and switches to the title of the node found after
                // this range, unless that node's destination is exactly this page's start.
                pageText = outlineTree.getTitle();
                OutlineNode node = outlineTree.findNodeAfter(range);
                if (node != null && ! node.getDestination().equals(range.getStart())) {
                    pageText = node.getTitle();
                }
                if (settings.convertToTraditional) {
                    pageText = DkUtils.chs2chtText(pageText);
                }
            }
            float titleLength = 0;
            if (settings.showPageText) {
                // Character counts serve as width weights for splitting the header between outline
                // title and page title.
                titleLength = outlineTree.getTitle().length();
            }
            float textLength = 0;
            // The page title gets space only when shown, non-empty, and either the outline title
            // is hidden or pageText is not the very string object returned for the outline title.
            if (settings.showTitle && ! TextUtils.isEmpty(pageText)
                    && (! settings.showPageText || pageText != outlineTree.getTitle())) {
                textLength = pageText.length();
            }
            int totalWidth = getBounds().width() - (getLayoutInfo().padding.left + getLayoutInfo().padding.right);
            // Each part is drawn only if longer than one character, and widths are split in
            // proportion: 10 and 30 characters over 400 pixels give 100 and 300.
            if (Float.compare(titleLength, 1) > 0) {
                drawHeaderText(canvas, outlineTree.getTitle(), Gravity.LEFT,
                        Math.round(totalWidth * titleLength / (titleLength + textLength)), paint);
            }
            if (Float.compare(textLength, 1) > 0) {
                // The page title goes left only when right alignment is set and the outline title
                // is hidden; otherwise it goes right.
                drawHeaderText(canvas, pageText, settings.alignRight && ! settings.showPageText ? Gravity.LEFT : Gravity.RIGHT,
                        Math.round(totalWidth * textLength / (titleLength + textLength)), paint);
            }
        }
        // Footer text needs bottom padding at least the text size and is also limited to reflowed
        // pages.
        if (! isFixedLayout() && session.getDescriptor().padding.bottom >= settings.textSize) {
            if (pageNumberText == null && pageId >= 0) {
                // Built once, from a string resource, the 1-based page id and the session id;
                // later pageId updates from onProgress do not rebuild it.
                pageNumberText = String.format(Strings.getString(""),
                        pageId + 1, session.getSessionId());
            }
            if (! TextUtils.isEmpty(pageNumberText)) {
                drawFooterText(canvas, pageNumberText, ! settings.alignRight ? Gravity.CENTER_HORIZONTAL : Gravity.RIGHT, paint);
            }
        }
        return mode;
    }

    /**
     * Hands both tiles back with complete; used by drawPage on cache refresh, setViewport, an
     * empty visible area and release.
     */
    @Override
    protected void onDetach() {
        if (primaryTile != null) {
            tileCache.complete(primaryTile);
            primaryTile = null;
        }
        if (secondaryTile != null) {
            tileCache.complete(secondaryTile);
            secondaryTile = null;
        }
    }

    @Override
    protected void onVisibleRectChanged(Rect visibleBounds) {
        // Tiles are driven by visibility only for fixed pages; reflowed pages start their tile in
        // onPageReady.
        if (! isFixedLayout()) {
            return;
        }
        if (visibleBounds.isEmpty()) {
            onDetach();
            return;
        }
        // Before the load finishes no tile is started here; the ready step posted by onPageReady
        // starts one if the page is visible then.
        if (! isRendered()) {
            return;
        }
        if (primaryTile == null && secondaryTile == null) {
            float scale = getScale();
            Rect preloadRect = getPreloadRect();
            secondaryTile = obtainTile(preloadRect, scale);
        }
    }

    /**
     * Returns a tile for the given area and scale without keeping a hold on it: a cached tile that
     * matches perfectly is reused, otherwise a new tile is created with a listener that renders
     * it.
     */
    private Tile obtainTile(final Rect aspectRatioRect, final float scale) {
        Tile tile = tileCache.acquire(session, range, aspectRatioRect, settings, scale, getCachedBitmap());
        if (tile != null) {
            // The acquired tile is released at once; only the reference is returned, and drawPage
            // acquires it again through the cache.
            tileCache.release(tile);
            if (tile.matchScore(aspectRatioRect, scale) == Integer.MAX_VALUE) {
                return tile;
            }
        }
        // Holds the kernel page so it stays available until the tile renders; the listener
        // releases it whether the tile is rendered or skipped.
        if (isFixedLayout()) {
            acquireFixedPage2();
        } else {
            acquireFlowPage2();
        }
        tile = tileCache.create(
                session, range, aspectRatioRect, settings, scale, getCachedBitmap(), new SpreadCallbacks.TileListener() {
                    @Override
                    public void onTileReady(Tile tile, Bitmap destination, Object token) {
                        Bitmap temp = (Bitmap) token;
                        // The token bitmap, if any, is copied in first and the kernel page
                        // rendered over it.
                        renderTile(destination, temp, aspectRatioRect, scale);
                        if (isFixedLayout()) {
                            releaseFixedPage();
                        } else {
                            releaseFlowPage2();
                        }
                    }
                    @Override
                    public void onTileSkipped(Tile tile) {
                        if (isFixedLayout()) {
                            releaseFixedPage();
                        } else {
                            releaseFlowPage2();
                        }
                    }
                });
        // The new tile stays in the cache after release, so drawPage can later acquire it when
        // loaded.
        tileCache.release(tile);
        return tile;
    }

    /**
     * Fills the destination with the token bitmap when one is given and not recycled, else white,
     * then renders the kernel page over it; for fixed pages the area is converted into page
     * coordinates, for reflowed pages the whole bitmap size is used.
     */
    final void renderTile(Bitmap destination, Bitmap temp, Rect aspectRatioRect, float scale) {
        if (temp != null) {
            // Locking the token bitmap means the recycled check and the draw run as one step with
            // respect to other code that locks the same bitmap.
            synchronized (temp) {
                if (! temp.isRecycled()) {
                    Canvas canvas = new Canvas(destination);
                    canvas.drawBitmap(temp, 0, 0, null);
                }
            }
        } else {
            destination.eraseColor(Color.WHITE);
        }
        if (isFixedLayout()) {
            long pageNum = getPageNum();
            DkRenderInfo param = new DkRenderInfo();
            param.mBitmap = destination;
            // The view-space preload area becomes the page-space box the kernel renders, using the
            // same scale and crop as the tile.
            param.mPageRect = toDkBox(aspectRatioRect);
            param.mPageNum = pageNum;
            param.mScale = scale;
            session.getDocument().getFixedPages().renderFixedPage(param);
        } else {
            DkFlowRenderOption param = new DkFlowRenderOption();
            param.mWidth = destination.getWidth();
            param.mHeight = destination.getHeight();
            param.mBitmap = destination;
            param.mNightColor = new DkArgbColor(settings.nightColor);
            param.mOptimizeForNight = settings.optimizeForNight;
            param.mOptimizeForDarkBackground = settings.optimizeForDarkBackground;
            // A textColor of 0 passes null to the kernel instead of a color.
            if (settings.textColor == 0) {
                param.mTextColor = null;
            } else {
                param.mTextColor = new DkArgbColor(settings.textColor);
            }
            DkFlowPosition position = DownloadStore.toFlowPosition(range.getStart());
            DkpFlowParserOption parserOptions = DownloadStore.toParserOption(session.getDescriptor());
            session.getDocument().getFlowPages().renderFlowPage(param, position, parserOptions);
        }
    }

    @Override
    public Range getRange() {
        // isReady may block while waiting for the load; an empty TextRange comes back if the page
        // never finishes.
        if (! isReady()) {
            return new TextRange();
        }
        return new TextRange(range.getStart(), range.getEnd());
    }

    @Override
    public int getLeft() {
        // Always 0; the assertion only checks that the page is rendered when assertions are on.
        Logger.getInstance().checkThread(getThread());
        assert isRendered();
        return 0;
    }

    @Override
    public boolean isEnd() {
        return false;
    }

    @Override
    public boolean isStart() {
        Logger.getInstance().checkThread(getThread());
        return false;
    }

    @Override
    public boolean isReady() {
        Logger.getInstance().checkThread(getThread());
        if (isRendered()) {
            return true;
        }
        // Blocks the calling thread in 50 ms sleeps until the page loads, the load is cancelled,
        // or the session goes inactive or stops; interrupts are swallowed.
        while (! loaded && ! loadState.isCancelled() && session.active && ! session.isStopped()) {
            try {
                Thread.sleep(50);
            } catch (Throwable unused) {
            }
        }
        return isRendered();
    }

    @Override
    public boolean isBlank() {
        Logger.getInstance().checkThread(getThread());
        // A page counts as blank exactly when its load was cancelled.
        return loadState.isCancelled();
    }

    @Override
    public void animate(final Runnable whenReady, final Runnable fallback) {
        Logger.getInstance().checkThread(getThread());
        // Waits for the load on a pool thread so the caller is not blocked, then picks whenReady
        // or fallback on the UI thread based on isRendered at that moment.
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                while (! loaded && ! loadState.isCancelled() && session.active && ! session.isStopped()) {
                    try {
                        Thread.sleep(50);
                    } catch (Throwable unused) {
                    }
                }
                UiThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isRendered()) {
                            whenReady.run();
                        } else {
                            fallback.run();
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean isRendered() {
        Logger.getInstance().checkThread(getThread());
        // True only while the page is loaded and the load has not been cancelled.
        return ! loadState.isCancelled() && loaded;
    }

    @Override
    public void onPageReady(SingletonHolder.Result handle) {
        assert session != null && session.active;
        assert range != null && range.isDefined();
        // The handle given here replaces the one from session.open, and later checks read it.
        loadState = handle;
        // This acquire is the hold kept for the lifetime of the loaded page; releaseIfLoaded gives
        // it back.
        if (isFixedLayout()) {
            acquireFixedPage2();
        } else {
            acquireFlowPage2();
        }
        // With a valid session id the page id is computed now; otherwise the page attaches to the
        // session and onProgress fills it in later.
        if (session.getSessionId() >= 0) {
            pageId = getPageId(loadState);
        } else {
            session.attach(this);
        }
        if (! loadState.isCancelled() && ! range.isEmpty()) {
            if (! range.isEmpty()) {
                assert secondaryTile == null;
                // Reflowed pages start their whole-page tile right away; fixed pages wait until
                // the posted step checks that they are visible.
                if (! isFixedLayout() && secondaryTile == null) {
                    float scale = getScale();
                    Rect preloadRect = getPreloadRect();
                    secondaryTile = obtainTile(preloadRect, scale);
                }
            }
        } else {
            pageText = "";
        }
        // loaded becomes true before the main-thread step is posted, so isRendered can turn true
        // before ready is set.
        loaded = true; postToMain(new Runnable() {
            @Override
            public void run() {
                ready = true;
                // If release or another path cancelled the load after it finished, the kernel page
                // hold is returned here and the page becomes unloaded.
                if (loadState.isCancelled()) {
                    releaseIfLoaded();
                    loaded = false;
                } else if(isFixedLayout()
                        && primaryTile == null
                        && secondaryTile == null
                        && ! getVisibleRect().isEmpty()) {
                    float scale = getScale();
                    Rect preloadRect = getPreloadRect();
                    secondaryTile = obtainTile(preloadRect, scale);
                }
                if (callback != null) {
                    // The callback fires whether or not the load was cancelled in the meantime.
                    callback.onOpen(null, ChatSession.this);
                }
                invalidateSelf();
            }
        });
        // The session is started last, after this page's own state is settled.
        session.start(this);
    }

    @Override
    public void onPageCancelled(SingletonHolder.Result handle) {
        assert loadState.isCancelled();
        // loaded is cleared before posting, and the posted step sets ready so drawPage stops
        // waiting for the load.
        loaded = false; postToMain(new Runnable() {
            @Override
            public void run() {
                ready = true;
                releaseIfLoaded();
                invalidateSelf();
            }
        });
        session.start(this);
    }

    @Override
    public void onProgress(ViewState state, long part, long total) {
        // Recomputes the page id once total is positive and a handle exists, then redraws unless
        // the page became blank.
        if (total > 0 && loadState != null) {
            pageId = getPageId(loadState);
        }
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (isBlank()) {
                    return;
                }
                invalidateSelf();
            }
        });
    }

    @Override
    public void release() {
        Logger.getInstance().checkThread(getThread());
        // Repeated calls return here, since the first call cancels the load.
        if (loadState.isCancelled()) {
            return;
        }
        // Cancelling first means a ready step still pending from onPageReady sees the cancellation
        // and releases the kernel page itself.
        loadState.cancel();
        // Only once ready can the hold be returned here; before that the posted step owns the
        // release.
        if (ready) {
            releaseIfLoaded();
            loaded = false;
        }
        onDetach();
        session.removeListener(this);
        session.clearHandler(UiThread.handler());
    }

    @Override
    public boolean isExpanded() {
        Logger.getInstance().checkThread(getThread());
        return false;
    }

    @Override
    public LayoutInfo getViewport() {
        Logger.getInstance().checkThread(getThread());
        return settings;
    }

    @Override
    public void setViewport(LayoutInfo layoutInfo) {
        Logger.getInstance().checkThread(getThread());
        // Tiles rendered with the old settings are handed back before the swap.
        onDetach();
        this.settings = (LayoutInfo) layoutInfo;
        this.invalidateSelf();
    }

    @Override
    public void setInverted(boolean force) {
        Logger.getInstance().checkThread(getThread());
        // Only the primary tile is dropped, either finished through the cache when forced or
        // plainly released; the next draw acquires a fresh one.
        if (primaryTile != null) {
            if (force) {
                tileCache.finish(primaryTile, true);
            } else {
                tileCache.release(primaryTile);
            }
            primaryTile = null;
        }
    }

    @Override
    public String getTitle() {
        Logger.getInstance().checkThread(getThread());
        // The title is the full text of the page's own range.
        return textOf(getRange());
    }

    @Override
    public String getSubtitle() {
        Logger.getInstance().checkThread(getThread());
        assert isRendered();
        if (! settings.convertToTraditional) {
            return getTitle();
        }
        return DkUtils.chs2chtText(getTitle());
    }

    @Override
    public String textOf(Range range) {
        Logger.getInstance().checkThread(getThread());
        assert range != null;
        // The given range is combined with the page range through union before querying; the
        // acquire and release in each branch bracket the single kernel call.
        if (isReady() && ! this.range.isEmpty()) {
            TextRange selection = ((TextRange) range).union(getRange());
            if (isFixedLayout()) {
                DkpPage page = acquireFixedPage2();
                String text = page.getTextContentOfRange(selection.getStart().toKernel(
                        session.getDocument().getFixedPages()),
                        selection.getEnd().toKernel(
                        session.getDocument().getFixedPages()));
                releaseFixedPage();
                return text;
            } else {
                DkpPageEx page = acquireFlowPage2();
                String text = page.getTextContentOfRange(
                        selection.getStart().toKernel(session.getDocument().getFlowPages()),
                        selection.getEnd().toKernel(session.getDocument().getFlowPages()));
                releaseFlowPage2();
                return text;
            }
        } else {
            return "";
        }
    }

    @Override
    public String extractText(Range range) {
        Logger.getInstance().checkThread(getThread());
        assert isRendered();
        // Same text as textOf, passed through simplified-to-traditional conversion when that
        // setting is on.
        if (! settings.convertToTraditional) {
            return textOf(range);
        }
        return DkUtils.chs2chtText(textOf(range));
    }

    @Override
    public Rect boundsOfRange(Range range) {
        Logger.getInstance().checkThread(getThread());
        Rect selectionBounds = new Rect();
        // The union of all rectangles of the range; an empty array leaves an empty Rect.
        Rect[] rects = getRects(range);
        for (Rect rect : rects) {
            selectionBounds.union(rect);
        }
        return selectionBounds;
    }

    @Override
    public Rect[] getRects(Range range) {
        Logger.getInstance().checkThread(getThread());
        if (! isReady()) {
            return new Rect[0];
        }
        // An empty combined range short-circuits before any kernel page is acquired.
        TextRange pageSelection = ((TextRange) range).union(getRange());
        if (pageSelection.isEmpty()) {
            return new Rect[0];
        }
        DkBox[] boxes;
        if (isFixedLayout()) {
            DkpPage page = acquireFixedPage2();
            boxes = page.getTextRects(pageSelection.getStart().toKernel(
                    session.getDocument().getFixedPages()),
                    pageSelection.getEnd().toKernel(
                    session.getDocument().getFixedPages()));
            releaseFixedPage();
        } else {
            DkpPageEx page = acquireFlowPage2();
            boxes = page.getTextRects(pageSelection.getStart().toKernel(
                    session.getDocument().getFlowPages()),
                    pageSelection.getEnd().toKernel(
                    session.getDocument().getFlowPages()));
            releaseFlowPage2();
        }
        // Kernel boxes are in page space and are mapped into view space before sorting.
        Rect[] rects = new Rect[boxes.length];
        for (int i = 0; i < rects.length; i ++) {
            rects[i] = toViewRect(boxes[i]);
        }
        sortRects(rects);
        return rects;
    }

    public TextRange createSelection(Point startPoint, Point endPoint) {
        Logger.getInstance().checkThread(getThread());
        // Requires a rendered page with a non-empty range; otherwise an empty selection is
        // returned.
        if (! isRendered() || range.isEmpty()) {
            return new TextRange();
        }
        DkPos pt1 = toDkPos(startPoint);
        DkPos pt2 = toDkPos(endPoint);
        TextRange selection;
        if (session.getDescriptor().isExpanded()) {
            DkpPage page = acquireFixedPage2();
            DkFlowPosition[] positions = page.getSelectionRange(pt1, pt2);
            // The kernel returns the selection as a start and end position pair.
            selection = DownloadStore.toTextSelection(positions[0], positions[1]);
            releaseFixedPage();
        } else {
            DkpPageEx page = acquireFlowPage2();
            DkFlowPosition[] positions = page.getSelectionRange(pt1, pt2);
            selection = DownloadStore.toTextSelection(positions[0], positions[1]);
            releaseFlowPage2();
        }
        return selection;
    }

    @Override
    public Range rangeBetween(Point startPoint, Point endPoint) {
        return createSelection(startPoint, endPoint);
    }

    @Override
    public Range toRange(Point textPoint) {
        return hitTestSelection(textPoint);
    }

    @Override
    public DocumentSource locate(Point textPoint) {
        Logger.getInstance().checkThread(getThread());
        // No document source is resolved for a point on this page kind; null is returned.
        return null;
    }

    @Override
    public Rect boundsOf(PageItem charPosition) {
        Logger.getInstance().checkThread(getThread());
        assert isRendered();
        return new Rect();
    }

    @Override
    public boolean isNotEnd() {
        Logger.getInstance().checkThread(getThread());
        return false;
    }

    @Override
    public int indexOf(Range range) {
        Logger.getInstance().checkThread(getThread());
        return -1;
    }

    @Override
    public int getIntrinsicWidth() {
        // Fixed pages report their kernel page size, reflowed pages the descriptor layout size.
        if (isFixedLayout()) {
            return session.getPageWidth(range);
        }
        return session.getDescriptor().width;
    }

    @Override
    public int getIntrinsicHeight() {
        if (isFixedLayout()) {
            return session.getPageHeight(range);
        }
        return session.getDescriptor().height;
    }

    @Override
    public int getDepth() {
        Logger.getInstance().checkThread(getThread());
        return 0;
    }

    @Override
    public PageDescriptor getLayoutInfo() {
        Logger.getInstance().checkThread(getThread());
        return session.getDescriptor();
    }

    @Override
    public long getDuration() {
        Logger.getInstance().checkThread(getThread());
        // Returns pageId, which is -1 until the page id is known.
        return pageId;
    }

    @Override
    public PageNode getTile(int pathIndex) {
        Logger.getInstance().checkThread(getThread());
        return null;
    }

    @Override
    public PageSpan getSelection() {
        Logger.getInstance().checkThread(getThread());
        // Returns the page's own copy of its range.
        return range;
    }

    @Override
    public RendererProvider getAnnotationAt(int annotationIndex) {
        Logger.getInstance().checkThread(getThread());
        return null;
    }

    @Override
    public Rect getContentBounds() {
        Logger.getInstance().checkThread(getThread());
        return new Rect();
    }

    @Override
    public ExtendedPageItem getLinkAt(int shapeIndex) {
        Logger.getInstance().checkThread(getThread());
        assert isRendered();
        return null;
    }

    @Override
    public BitmapPageItem getTopBounds(int imageIndex) {
        Logger.getInstance().checkThread(getThread());
        return null;
    }

    @Override
    public SelectionRange getSideState(int fontIndex) {
        Logger.getInstance().checkThread(getThread());
        assert isRendered();
        return null;
    }

    @Override
    public RenderedItem getCharAt(int linkIndex) {
        Logger.getInstance().checkThread(getThread());
        return null;
    }

    @Override
    public CharBox getPageAt(int widgetIndex) {
        Logger.getInstance().checkThread(getThread());
        assert isRendered();
        return null;
    }

    @Override
    public FileEntry getOutline(int widgetIndex) {
        Logger.getInstance().checkThread(getThread());
        assert isRendered();
        return null;
    }

    @Override
    public int charIndexAt(Point textPoint) {
        Logger.getInstance().checkThread(getThread());
        return -1;
    }

    @Override
    public int hitTestIndex(Point textPoint, int offsetHint) {
        Logger.getInstance().checkThread(getThread());
        return -1;
    }

    @Override
    public int getOffsetAt(Point textPoint) {
        return -1;
    }

    @Override
    public int lineAt(Point textPoint) {
        Logger.getInstance().checkThread(getThread());
        return -1;
    }

    @Override
    public int getHeight() {
        Logger.getInstance().checkThread(getThread());
        return 0;
    }

    @Override
    public int getPageIndex() {
        Logger.getInstance().checkThread(getThread());
        return 0;
    }

    @Override
    public int wordAt(Point textPoint) {
        Logger.getInstance().checkThread(getThread());
        return -1;
    }

    @Override
    public int columnAt(Point textPoint) {
        Logger.getInstance().checkThread(getThread());
        return -1;
    }

    @Override
    public int getLeftEdgeBounds(int lineIndex) {
        Logger.getInstance().checkThread(getThread());
        assert isRendered();
        return -1;
    }

    @Override
    public int getTop() {
        Logger.getInstance().checkThread(getThread());
        return 0;
    }

    @Override
    public int getBottom() {
        Logger.getInstance().checkThread(getThread());
        return 0;
    }

    @Override
    public int getBaseline() {
        Logger.getInstance().checkThread(getThread());
        return 0;
    }

    @Override
    public int getRight() {
        Logger.getInstance().checkThread(getThread());
        return 0;
    }

    @Override
    public int getWidth() {
        Logger.getInstance().checkThread(getThread());
        return 0;
    }

    @Override
    public Rect getRowBounds(int noteIndex) {
        Logger.getInstance().checkThread(getThread());
        return new Rect();
    }

    @Override
    public Rect getLineBounds(int regionIndex) {
        Logger.getInstance().checkThread(getThread());
        return new Rect();
    }

    @Override
    public Rect getRightBounds(int segmentIndex) {
        Logger.getInstance().checkThread(getThread());
        assert isRendered();
        return null;
    }

    @Override
    public Rect getBottomBounds(int formIndex) {
        Logger.getInstance().checkThread(getThread());
        assert isRendered();
        return null;
    }

    @Override
    public Rect getCellBounds(int cellIndex) {
        Logger.getInstance().checkThread(getThread());
        assert isRendered();
        return null;
    }

    @Override
    public Rect getWordBounds(int boxIndex) {
        Logger.getInstance().checkThread(getThread());
        return new Rect();
    }

    @Override
    public Rect getTopEdgeBounds(int imageIndex) {
        Logger.getInstance().checkThread(getThread());
        assert isRendered();
        return null;
    }

    @Override
    public Rect getMarkBounds(int shapeIndex) {
        Logger.getInstance().checkThread(getThread());
        assert isRendered();
        return null;
    }

    @Override
    public Rect getRightEdgeBounds(int annotationIndex) {
        Logger.getInstance().checkThread(getThread());
        assert isRendered();
        return null;
    }

    @Override
    public Rect getLeftBounds(int linkIndex) {
        Logger.getInstance().checkThread(getThread());
        assert isRendered();
        return null;
    }

    @Override
    public Rect getCaretBounds(int itemIndex) {
        Logger.getInstance().checkThread(getThread());
        return new Rect();
    }

    @Override
    public Rect getPadding() {
        Logger.getInstance().checkThread(getThread());
        return new Rect();
    }

    @Override
    public Rect intersectRect(Rect pageRect) {
        Logger.getInstance().checkThread(getThread());
        // Treats the given rect as page coordinates, overwrites it in place with the view-space
        // rectangle and returns the same object; before the page is ready a new empty Rect is
        // returned and the argument is left unchanged.
        if (! isReady()) {
            return new Rect();
        }
        DkBox box = new DkBox(pageRect.left, pageRect.top, pageRect.right, pageRect.bottom);
        Rect rect = toViewRect(box);
        pageRect.left = rect.left; pageRect.top = rect.top;
        pageRect.right = rect.right; pageRect.bottom = rect.bottom;
        return pageRect;
    }

    @Override
    public Rect expandRect(Rect viewRect) {
        Logger.getInstance().checkThread(getThread());
        // Inverse of intersectRect: the view rect is overwritten in place with page coordinates,
        // each edge cast to int.
        if (! isReady()) {
            return new Rect();
        }
        DkBox box = toDkBox(viewRect);
        viewRect.left = (int) box.mX0;
        viewRect.top = (int) box.mY0;
        viewRect.right = (int) box.mX1;
        viewRect.bottom = (int) box.mY1;
        return viewRect;
    }

    @Override
    public PdfContainer[] getChildren() {
        return getCharPositions2();
    }

    /**
     * Asks the kernel page for its character positions and converts each into a BookItem in the
     * same order; empty when the page never gets ready.
     */
    public BookItem[] getCharPositions2() {
        Logger.getInstance().checkThread(getThread());
        if (! isReady()) {
            return new BookItem[0];
        }
        DkFlowPosition[] positions;
        if (session.getDescriptor().isExpanded()) {
            DkpPage page = acquireFixedPage2();
            positions = page.getCharPositions();
            releaseFixedPage();
        } else {
            DkpPageEx page = acquireFlowPage2();
            positions = page.getCharPositions();
            releaseFlowPage2();
        }
        BookItem[] characterPositions = new BookItem[positions.length];
        for (int i = 0; i < characterPositions.length; i ++) {
            characterPositions[i] = DownloadStore.toBookItem(positions[i]);
        }
        return characterPositions;
    }

    /**
     * Requires a rendered page with a non-empty range; the kernel returns the text range under the
     * point, which is then combined with the page range.
     */
    public TextRange hitTestSelection(Point textPoint) {
        Logger.getInstance().checkThread(getThread());
        if (! isRendered() || range.isEmpty()) {
            return new TextRange();
        }
        DkPos pt = toDkPos(textPoint);
        TextRange selection;
        if (session.getDescriptor().isExpanded()) {
            DkpPage page = acquireFixedPage2();
            DkFlowPosition[] positions = page.hitTestTextRange(pt);
            selection = DownloadStore.toTextSelection(positions[0], positions[1]);
            releaseFixedPage();
        } else {
            DkpPageEx page = acquireFlowPage2();
            DkFlowPosition[] positions = page.hitTestTextRange(pt);
            selection = DownloadStore.toTextSelection(positions[0], positions[1]);
            releaseFlowPage2();
        }
        return selection.union(getRange());
    }

    @Override
    public Point getPointsOf(Range range) {
        Logger.getInstance().checkThread(getThread());
        assert isRendered();
        Point selectionPoint = new Point();
        Rect[] rects = getRects(range);
        // Returns the top-left of the first rectangle in sorted order, or (0, 0) when the range
        // has no rectangles.
        if (rects.length < 1) {
            return selectionPoint;
        }
        selectionPoint.x = rects[0].left;
        selectionPoint.y = rects[0].top;
        return selectionPoint;
    }

    @Override
    public Point getPointsForRange(Range range) {
        Logger.getInstance().checkThread(getThread());
        assert isRendered();
        Point selectionPoint = new Point();
        Rect[] rects = getRects(range);
        // Returns the bottom-right of the last rectangle in sorted order, or (0, 0) when there are
        // none.
        if (rects.length < 1) {
            return selectionPoint;
        }
        selectionPoint.x = rects[rects.length - 1].right;
        selectionPoint.y = rects[rects.length - 1].bottom;
        return selectionPoint;
    }

    @Override
    public CharSequence getText() {
        Logger.getInstance().checkThread(getThread());
        // Returns an empty string before the page is ready, otherwise the kernel page's
        // characters.
        if (! isReady()) {
            return "";
        }
        CharSequence chars;
        if (session.getDescriptor().isExpanded()) {
            DkpPage page = acquireFixedPage2();
            chars = page.getChars();
            releaseFixedPage();
        } else {
            DkpPageEx page = acquireFlowPage2();
            chars = page.getChars();
            releaseFlowPage2();
        }
        return chars;
    }

    private long getPageId(SingletonHolder.Result loadState) {
        // Needs a valid session id; maps the handle's start chapter, paragraph and atom to a page
        // id.
        assert loadState != null && session.getSessionId() >= 0;
        return session.getPageIdFor(loadState.startChapter, loadState.startPara, loadState.startAtom);
    }

    /**
     * View to page space: divide by scale, then add the crop offset; with scale 1.5, crop left 0.1
     * and page width 500, view x 300 becomes 200 + 50 = 250.
     */
    private DkPos toDkPos(Point point) {
        float scale = getScale();
        RectF crop = getPageCrop();
        return new DkPos(Math.round(point.x / scale + crop.left * getPageWidth()),
                Math.round(point.y / scale + crop.top * getPageHeight()));
    }

    private DkBox toDkBox(Rect viewRect) {
        float scale = getScale();
        RectF crop = getPageCrop();
        // Each edge is mapped like toDkPos and rounded on its own, so a box can differ by a unit
        // from the exact inverse of toViewRect.
        return new DkBox(Math.round(viewRect.left / scale + crop.left * getPageWidth()),
                Math.round(viewRect.top / scale + crop.top * getPageHeight()),
                Math.round(viewRect.right / scale + crop.left * getPageWidth()),
                Math.round(viewRect.bottom / scale + crop.top * getPageHeight()));
    }

    private Rect toViewRect(DkBox dkBox) {
        float scale = getScale();
        RectF crop = getPageCrop();
        RectF pageRectF = dkBox.toRectF();
        // Page to view space: remove the crop offset, then scale; page x 250 with the numbers from
        // toDkPos gives (250 - 50) × 1.5 = 300.
        pageRectF.offset(-crop.left * getPageWidth(), -crop.top * getPageHeight());
        pageRectF.left *= scale;
        pageRectF.top *= scale;
        pageRectF.right *= scale;
        pageRectF.bottom *= scale;
        Rect pageRect = new Rect();
        // Each edge is rounded to the nearest integer.
        pageRectF.round(pageRect);
        return pageRect;
    }

    // Sorts top to bottom, then left to right.
    private void sortRects(Rect[] pageRects) {
        // Arrays.sort on objects is stable, so rectangles with equal top and left keep the
        // kernel's order.
        Arrays.sort(pageRects, new Comparator() {
            @Override
            public int compare(Object left, Object right) {
                return compareRects((Rect) left, (Rect) right);
            }

            private int compareRects(Rect leftRect, Rect rightRect) {
                if (leftRect.top > rightRect.top) {
                    return 1;
                } else if (leftRect.top < rightRect.top) {
                    return -1;
                } else if (leftRect.left > rightRect.left) {
                    return 1;
                } else if (leftRect.left < rightRect.left) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
    }
}
