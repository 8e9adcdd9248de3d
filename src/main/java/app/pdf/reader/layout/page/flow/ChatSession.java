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

import app.pdf.reader.common.Strings;
import app.pdf.core.debug.Logger;
import app.pdf.core.concurrent.ThreadPool;
import app.pdf.core.concurrent.UiThread;
import app.pdf.reader.layout.page.BaseDrawable;
import app.pdf.reader.layout.page.ContentItem;
import app.pdf.layout.page.DocumentListener;
import app.pdf.reader.layout.page.FileEntry;
import app.pdf.layout.page.LayoutInfo;
import app.pdf.layout.page.OutlineNode;
import app.pdf.layout.page.OutlineTree;
import app.pdf.reader.layout.page.PageAnnotation;
import app.pdf.layout.page.PageCapabilities;
import app.pdf.layout.page.PageDescriptor;
import app.pdf.reader.layout.page.PageHit;
import app.pdf.reader.layout.page.PageImage;
import app.pdf.layout.page.PageItem;
import app.pdf.reader.layout.page.PageLayer;
import app.pdf.reader.layout.page.PageLink;
import app.pdf.layout.page.PdfContainer;
import app.pdf.layout.page.Range;
import app.pdf.layout.page.RenderedItem;
import app.pdf.layout.page.RendererProvider;
import app.pdf.reader.layout.page.SelectionRange;
import app.pdf.reader.layout.page.SpreadCallbacks;
import app.pdf.layout.page.ViewState;

/**
 * Page content that renders a fixed or reflowing layout page
 * provided by the kernel.
 */
public class ChatSession extends PageDrawableBase implements PageContent, PageCapabilities, PageLayer {
    private final BookSession session;
    private final PageRange range;
    private final SpreadCallbacks tileCache;
    private final DocumentListener callback;
    private FlowLayoutInfo settings = null;
    private MarketUrls loadState = null;
    private boolean loaded = false;
    private boolean ready = false;
    private long pageId = -1L;
    private String pageText = null;
    private String pageNumberText = null;
    private SpreadCallbacks.Tile primaryTile = null;
    private SpreadCallbacks.Tile secondaryTile = null;

    /**
     * 创建待渲染的页面对象
     *
     * @param session session
     * @param range page
     * @param settings 设置
     * @param tileCache 渲染缓存
     * @param callback 回调
     */
    public ChatSession(BookSession session, PageRange range, FlowLayoutInfo settings, SpreadCallbacks tileCache,
                       DocumentListener callback) {
        assert session != null && settings != null;
        assert range != null && range.isValid();
        Logger.getInstance().checkThread(getThread());

        this.session = session;
        this.session.setHandler(UiThread.handler());
        this.session.addListener((Object) this);
        this.range = new PageRange(this.session, range, 0L);
        this.settings = settings;
        this.tileCache = tileCache;
        this.callback = callback;
        this.loadState = this.session.open(this.range, this);
    }

    /**
	 * Releases the kernel object.
	 */
    final void releaseFixedPage() {
        session.getDocument().getFixedPages().releaseFixedPage(getPageNum());
    }

    /**
	 * Releases the kernel object.
	 */
    final void releaseFlowPage2() {
        DkFlowPosition position = DownloadStore.toFlowPosition(range.getStart());
        DkpFlowParserOption option = DownloadStore.toParserOption(session.getDescriptor());
        session.getDocument().getFlowPages().releaseFlowPage(position, option);
    }

    /**
	 * Releases the kernel object if it is loaded.
	 */
    private void releaseIfLoaded() {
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
        return session.getDescriptor().isExpanded();
    }

    /**
	 * Returns the render scale.
	 * 
	 * @return the scale from PDF space to view space
	 */
    private float getScale() {
        float scale;
        if (isFixedLayout()) {
            long pageNum = getPageNum() - 1;
            RectF[] crops = session.getDescriptor().crops;
            if (crops.length < 1) {
                scale = (float) getBounds().width() / session.getPageWidth(range);
            } else {
                RectF crop = crops[(int) pageNum % crops.length];
                scale = (float) getBounds().width() / (session.getPageWidth(range) * (1 - crop.left - crop.right));
            }
        } else {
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
            Rect visibleRect = getVisibleRect();
            if (visibleRect.isEmpty()) {
                return new Rect();
            }
            Rect bounds = new Rect(0, 0, boundsWidth, boundsHeight);
            preloadRect = new Rect(visibleRect);
            int minimumPreloadWidth = (int) (getDensity() * 1.25);
            while (preloadRect.width() < boundsWidth && preloadRect.width() < minimumPreloadWidth) {
                int dw = minimumPreloadWidth - preloadRect.width();
                if (preloadRect.left == bounds.left) {
                    preloadRect.right += dw;
                } else if (preloadRect.right == bounds.right) {
                    preloadRect.left -= dw;
                } else {
                    preloadRect.inset(-(dw + 1) / 2, 0);
                }
                preloadRect.intersect(bounds);
            }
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
            preloadRect = new Rect(0, 0, session.getDescriptor().width, session.getDescriptor().height);
        }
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
            if (crops.length < 1) {
                return new RectF();
            } else {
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

    @Override
    protected int drawPage(Canvas canvas, long pageNum) {
        if (!ready) {
            drawPlaceholder(canvas);
            return 2;
        }
        float scale = getScale();
        Rect preloadRect = getPreloadRect();
        if (isStale()) {
            releaseTiles();
        }
        if (primaryTile != null) {
            if (primaryTile.getFormat() != settings
                    || primaryTile.getToken() != getRenderToken()
                    || primaryTile.isDone() || primaryTile.matchScore(preloadRect, scale) == 0) {
                tileCache.complete(primaryTile);
                primaryTile = null;
            }
        }
        if (secondaryTile != null) {
            if (secondaryTile.getFormat() != settings
                    || secondaryTile.getToken() != getRenderToken()
                    || secondaryTile.isDone() || secondaryTile.matchScore(preloadRect, scale) == 0) {
                tileCache.complete(secondaryTile);
                secondaryTile = null;
            }
        }
        if (primaryTile == null) {
            primaryTile = tileCache.acquire(session,
                    range, preloadRect, settings, scale, getRenderToken());
        }
        else {
            int matchScore = primaryTile.matchScore(preloadRect, scale);
            if (matchScore < Integer.MAX_VALUE) {
                SpreadCallbacks.Tile betterTile = tileCache.acquireWithScore(session,
                        range, preloadRect, settings, scale, getRenderToken(), matchScore + 1);
                if (betterTile != null) {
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
            float tileScale = scale / primaryTile.getScale();
            float tileX = primaryTile.getBounds().left * tileScale;
            float tileY = primaryTile.getBounds().top * tileScale;
            if (isFixedLayout()) {
                canvas.drawColor(Color.WHITE);
            }
            drawCompleted = primaryTile.matchScore(preloadRect, scale) == Integer.MAX_VALUE;
            if (! primaryTile.draw(canvas, tileX, tileY, tileScale)) {
                drawPlaceholder(canvas);
            } else {
                mode = 1;
                if (! drawCompleted) {
                    invalidateSelf();
                    mode = 3;
                }
            }
        } else {
            drawPlaceholder(canvas);
        }
        if (secondaryTile == primaryTile) {
            secondaryTile = null;
        }
        if (secondaryTile != null && secondaryTile.isLoaded()) {
            secondaryTile = null;
        }
        if (secondaryTile == null && ! drawCompleted) {
            secondaryTile = obtainTile(preloadRect, scale);
        }
        if (isLocked() || session.isPaused()) {
            return mode;
        }
        paint.setTextSize(settings.textSize);
        OutlineTree outlineTree = session.getDocument().getOutline();
        if (! isFixedLayout() && session.getDescriptor().padding.top >= settings.textSize) {
            if (settings.showTitle && pageText == null) {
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
                titleLength = outlineTree.getTitle().length();
            }
            float textLength = 0;
            if (settings.showTitle && ! TextUtils.isEmpty(pageText)
                    && (! settings.showPageText || pageText != outlineTree.getTitle())) {
                textLength = pageText.length();
            }
            int totalWidth = getBounds().width() - (getPageInfo().padding.left + getPageInfo().padding.right);
            if (Float.compare(titleLength, 1) > 0) {
                drawText(canvas, outlineTree.getTitle(), Gravity.LEFT,
                        Math.round(totalWidth * titleLength / (titleLength + textLength)), paint);
            }
            if (Float.compare(textLength, 1) > 0) {
                drawText(canvas, pageText, settings.alignRight && ! settings.showPageText ? Gravity.LEFT : Gravity.RIGHT,
                        Math.round(totalWidth * textLength / (titleLength + textLength)), paint);
            }
        }
        if (! isFixedLayout() && session.getDescriptor().padding.bottom >= settings.textSize) {
            if (pageNumberText == null && pageId >= 0) {
                pageNumberText = String.format(Strings.getString(""),
                        pageId + 1, session.getSessionId());
            }
            if (! TextUtils.isEmpty(pageNumberText)) {
                drawText(canvas, pageNumberText, ! settings.alignRight ? Gravity.CENTER_HORIZONTAL : Gravity.RIGHT, paint);
            }
        }
        return mode;
    }

    @Override
    protected void releaseTiles() {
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
    protected void adjustTileForBounds(Rect visibleBounds) {
        if (! isFixedLayout()) {
            return;
        }
        if (visibleBounds.isEmpty()) {
            releaseTiles();
            return;
        }
        if (! isReady()) {
            return;
        }
        if (primaryTile == null && secondaryTile == null) {
            float scale = getScale();
            Rect preloadRect = getPreloadRect();
            secondaryTile = obtainTile(preloadRect, scale);
        }
    }

    private SpreadCallbacks.Tile obtainTile(final Rect aspectRatioRect, final float scale) {
        SpreadCallbacks.Tile tile = tileCache.acquire(session, range, aspectRatioRect, settings, scale, getRenderToken());
        if (tile != null) {
            tileCache.release(tile);
            if (tile.matchScore(aspectRatioRect, scale) == Integer.MAX_VALUE) {
                return tile;
            }
        }
        if (isFixedLayout()) {
            acquireFixedPage2();
        } else {
            acquireFlowPage2();
        }
        tile = tileCache.create(
                session, range, aspectRatioRect, settings, scale, getRenderToken(), new SpreadCallbacks.TileListener() {
                    @Override
                    public void onTileReady(SpreadCallbacks.Tile tile, Bitmap destination, Object token) {
                        Bitmap temp = (Bitmap) token;
                        renderTile(destination, temp, aspectRatioRect, scale);
                        if (isFixedLayout()) {
                            releaseFixedPage();
                        } else {
                            releaseFlowPage2();
                        }
                    }
                    @Override
                    public void onTileSkipped(SpreadCallbacks.Tile tile) {
                        if (isFixedLayout()) {
                            releaseFixedPage();
                        } else {
                            releaseFlowPage2();
                        }
                    }
                });
        tileCache.release(tile);
        return tile;
    }

    final void renderTile(Bitmap destination, Bitmap temp, Rect aspectRatioRect, float scale) {
        if (temp != null) {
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
    public Range getSelection() {
        if (! waitForLoad()) {
            return new TextSelection();
        }
        return new TextSelection(range.getStart(), range.getEnd());
    }

    @Override
    public int getSelectionStart() {
        Logger.getInstance().checkThread(getThread());
        assert isReady();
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
    public boolean waitForLoad() {
        Logger.getInstance().checkThread(getThread());
        if (isReady()) {
            return true;
        }
        while (! loaded && ! loadState.isCancelled() && session.active && ! session.isStopped()) {
            try {
                Thread.sleep(50);
            } catch (Throwable unused) {
            }
        }
        return isReady();
    }

    @Override
    public boolean isCancelled() {
        Logger.getInstance().checkThread(getThread());
        return loadState.isCancelled();
    }

    @Override
    public void runWhenReady(final Runnable whenReady, final Runnable fallback) {
        Logger.getInstance().checkThread(getThread());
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
                        if (isReady()) {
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
    public boolean isReady() {
        Logger.getInstance().checkThread(getThread());
        return ! loadState.isCancelled() && loaded;
    }

    @Override
    public void onLoadComplete(MarketUrls handle) {
        assert session != null && session.active;
        assert range != null && range.isDefined();
        loadState = handle;
        if (isFixedLayout()) {
            acquireFixedPage2();
        } else {
            acquireFlowPage2();
        }
        if (session.getSessionId() >= 0) {
            pageId = getPageId(loadState);
        } else {
            session.attach(this);
        }
        if (! loadState.isCancelled() && ! range.isEmpty()) {
            if (! range.isEmpty()) {
                assert secondaryTile == null;
                if (! isFixedLayout() && secondaryTile == null) {
                    float scale = getScale();
                    Rect preloadRect = getPreloadRect();
                    secondaryTile = obtainTile(preloadRect, scale);
                }
            }
        } else {
            pageText = "";
        }
        loaded = true; postToUi(new Runnable() {
            @Override
            public void run() {
                ready = true;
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
                    callback.onOpen(null, ChatSession.this);
                }
                invalidateSelf();
            }
        });
        session.start(this);
    }

    @Override
    public void onLoadDone(MarketUrls handle) {
        assert loadState.isCancelled();
        loaded = false; postToUi(new Runnable() {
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
        if (total > 0 && loadState != null) {
            pageId = getPageId(loadState);
        }
        postToUi(new Runnable() {
            @Override
            public void run() {
                if (isCancelled()) {
                    return;
                }
                invalidateSelf();
            }
        });
    }

    @Override
    public void cancel() {
        Logger.getInstance().checkThread(getThread());
        if (loadState.isCancelled()) {
            return;
        }
        loadState.cancel();
        if (ready) {
            releaseIfLoaded();
            loaded = false;
        }
        releaseTiles();
        session.removeListener(this);
        session.clearHandler(UiThread.handler());
    }

    @Override
    public boolean isLocked() {
        Logger.getInstance().checkThread(getThread());
        return false;
    }

    @Override
    public LayoutInfo getSettings() {
        Logger.getInstance().checkThread(getThread());
        return settings;
    }

    @Override
    public void setSettings(LayoutInfo layoutInfo) {
        Logger.getInstance().checkThread(getThread());
        releaseTiles();
        this.settings = (FlowLayoutInfo) layoutInfo;
        this.invalidateSelf();
    }

    @Override
    public void releasePrimaryTile(boolean force) {
        Logger.getInstance().checkThread(getThread());
        if (primaryTile != null) {
            if (force) {
                tileCache.release(primaryTile, true);
            } else {
                tileCache.release(primaryTile);
            }
            primaryTile = null;
        }
    }

    @Override
    public String getText() {
        Logger.getInstance().checkThread(getThread());
        return getTextOfRange(getSelection());
    }

    @Override
    public String getTextForDisplay() {
        Logger.getInstance().checkThread(getThread());
        assert isReady();
        if (! settings.convertToTraditional) {
            return getText();
        }
        return DkUtils.chs2chtText(getText());
    }

    @Override
    public String getTextOfRange(Range range) {
        Logger.getInstance().checkThread(getThread());
        assert range != null;
        if (waitForLoad() && ! this.range.isEmpty()) {
            TextSelection selection = (TextSelection) range.union(getSelection());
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
    public String getTextOfSelection(Range range) {
        Logger.getInstance().checkThread(getThread());
        assert isReady();
        if (! settings.convertToTraditional) {
            return getTextOfRange(range);
        }
        return DkUtils.chs2chtText(getTextOfRange(range));
    }

    @Override
    public Rect getSelectionBounds(Range range) {
        Logger.getInstance().checkThread(getThread());
        Rect selectionBounds = new Rect();
        Rect[] rects = getSelectionRects(range);
        for (Rect rect : rects) {
            selectionBounds.union(rect);
        }
        return selectionBounds;
    }

    @Override
    public Rect[] getSelectionRects(Range range) {
        Logger.getInstance().checkThread(getThread());
        if (! waitForLoad()) {
            return new Rect[0];
        }
        TextSelection pageSelection = (TextSelection) range.union(getSelection());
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
        Rect[] rects = new Rect[boxes.length];
        for (int i = 0; i < rects.length; i ++) {
            rects[i] = toViewRect(boxes[i]);
        }
        sortRects(rects);
        return rects;
    }

    public TextSelection createSelection(Point startPoint, Point endPoint) {
        Logger.getInstance().checkThread(getThread());
        if (! isReady() || range.isEmpty()) {
            return new TextSelection();
        }
        DkPos pt1 = toDkPos(startPoint);
        DkPos pt2 = toDkPos(endPoint);
        TextSelection selection;
        if (session.getDescriptor().isExpanded()) {
            DkpPage page = acquireFixedPage2();
            DkFlowPosition[] positions = page.getSelectionRange(pt1, pt2);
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
    public Range selectRange(Point startPoint, Point endPoint) {
        return createSelection(startPoint, endPoint);
    }

    @Override
    public Range hitTestRange(Point textPoint) {
        return hitTestSelection(textPoint);
    }

    @Override
    public PageHit getCharAt(Point textPoint) {
        Logger.getInstance().checkThread(getThread());
        return null;
    }

    @Override
    public Rect getCharBounds(PageItem charPosition) {
        Logger.getInstance().checkThread(getThread());
        assert isReady();
        return new Rect();
    }

    @Override
    public boolean isNotEnd() {
        Logger.getInstance().checkThread(getThread());
        return false;
    }

    @Override
    public int getIndexOf(Range range) {
        Logger.getInstance().checkThread(getThread());
        return -1;
    }

    @Override
    public int getIntrinsicWidth() {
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
    public int getRotation() {
        Logger.getInstance().checkThread(getThread());
        return 0;
    }

    @Override
    public PageDescriptor getPageInfo() {
        Logger.getInstance().checkThread(getThread());
        return session.getDescriptor();
    }

    @Override
    public long getLoadedPageId() {
        Logger.getInstance().checkThread(getThread());
        return pageId;
    }

    @Override
    public BaseDrawable getPathAt(int pathIndex) {
        Logger.getInstance().checkThread(getThread());
        return null;
    }

    @Override
    public PageLink getRange() {
        Logger.getInstance().checkThread(getThread());
        return range;
    }

    @Override
    public RendererProvider getAnnotationAt(int annotationIndex) {
        Logger.getInstance().checkThread(getThread());
        return null;
    }

    @Override
    public Rect getPageBounds() {
        Logger.getInstance().checkThread(getThread());
        return new Rect();
    }

    @Override
    public ContentItem getMarkAt(int shapeIndex) {
        Logger.getInstance().checkThread(getThread());
        assert isReady();
        return null;
    }

    @Override
    public PageImage getImageAt(int imageIndex) {
        Logger.getInstance().checkThread(getThread());
        return null;
    }

    @Override
    public SelectionRange getFontAt(int fontIndex) {
        Logger.getInstance().checkThread(getThread());
        assert isReady();
        return null;
    }

    @Override
    public RenderedItem getLinkAt(int linkIndex) {
        Logger.getInstance().checkThread(getThread());
        return null;
    }

    @Override
    public PageAnnotation getFormAt(int widgetIndex) {
        Logger.getInstance().checkThread(getThread());
        assert isReady();
        return null;
    }

    @Override
    public FileEntry getWidgetAt(int widgetIndex) {
        Logger.getInstance().checkThread(getThread());
        assert isReady();
        return null;
    }

    @Override
    public int getPageIndexAt(Point textPoint) {
        Logger.getInstance().checkThread(getThread());
        return -1;
    }

    @Override
    public int getCharIndexAt(Point textPoint, int offsetHint) {
        Logger.getInstance().checkThread(getThread());
        return -1;
    }

    @Override
    public int getOffsetAt(Point textPoint) {
        return -1;
    }

    @Override
    public int getLineIndexAt(Point textPoint) {
        Logger.getInstance().checkThread(getThread());
        return -1;
    }

    @Override
    public int getLineCount() {
        Logger.getInstance().checkThread(getThread());
        return 0;
    }

    @Override
    public int getPageOffset() {
        Logger.getInstance().checkThread(getThread());
        return 0;
    }

    @Override
    public int getWordIndexAt(Point textPoint) {
        Logger.getInstance().checkThread(getThread());
        return -1;
    }

    @Override
    public int getParagraphIndexAt(Point textPoint) {
        Logger.getInstance().checkThread(getThread());
        return -1;
    }

    @Override
    public int getCharCountAt(int lineIndex) {
        Logger.getInstance().checkThread(getThread());
        assert isReady();
        return -1;
    }

    @Override
    public int getStart() {
        Logger.getInstance().checkThread(getThread());
        return 0;
    }

    @Override
    public int getEnd() {
        Logger.getInstance().checkThread(getThread());
        return 0;
    }

    @Override
    public int getBaseline() {
        Logger.getInstance().checkThread(getThread());
        return 0;
    }

    @Override
    public int getPadding() {
        Logger.getInstance().checkThread(getThread());
        return 0;
    }

    @Override
    public int getTextSize() {
        Logger.getInstance().checkThread(getThread());
        return 0;
    }

    @Override
    public Rect getNoteRect(int noteIndex) {
        Logger.getInstance().checkThread(getThread());
        return new Rect();
    }

    @Override
    public Rect getRegionRect(int regionIndex) {
        Logger.getInstance().checkThread(getThread());
        return new Rect();
    }

    @Override
    public Rect getSegmentRect(int segmentIndex) {
        Logger.getInstance().checkThread(getThread());
        assert isReady();
        return null;
    }

    @Override
    public Rect getFormRect(int formIndex) {
        Logger.getInstance().checkThread(getThread());
        assert isReady();
        return null;
    }

    @Override
    public Rect getCellRect(int cellIndex) {
        Logger.getInstance().checkThread(getThread());
        assert isReady();
        return null;
    }

    @Override
    public Rect getBoxRect(int boxIndex) {
        Logger.getInstance().checkThread(getThread());
        return new Rect();
    }

    @Override
    public Rect getImageRect(int imageIndex) {
        Logger.getInstance().checkThread(getThread());
        assert isReady();
        return null;
    }

    @Override
    public Rect getShapeRect(int shapeIndex) {
        Logger.getInstance().checkThread(getThread());
        assert isReady();
        return null;
    }

    @Override
    public Rect getAnnotationRect(int annotationIndex) {
        Logger.getInstance().checkThread(getThread());
        assert isReady();
        return null;
    }

    @Override
    public Rect getLinkRect(int linkIndex) {
        Logger.getInstance().checkThread(getThread());
        assert isReady();
        return null;
    }

    @Override
    public Rect getItemRect(int itemIndex) {
        Logger.getInstance().checkThread(getThread());
        return new Rect();
    }

    @Override
    public Rect getHighlightRect() {
        Logger.getInstance().checkThread(getThread());
        return new Rect();
    }

    @Override
    public Rect mapPageRect(Rect pageRect) {
        Logger.getInstance().checkThread(getThread());
        if (! waitForLoad()) {
            return new Rect();
        }
        DkBox box = new DkBox(pageRect.left, pageRect.top, pageRect.right, pageRect.bottom);
        Rect rect = toViewRect(box);
        pageRect.left = rect.left; pageRect.top = rect.top;
        pageRect.right = rect.right; pageRect.bottom = rect.bottom;
        return pageRect;
    }

    @Override
    public Rect toPageRect(Rect viewRect) {
        Logger.getInstance().checkThread(getThread());
        if (! waitForLoad()) {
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
    public PdfContainer[] getCharacterPositions() {
        return getCharPositions2();
    }

    public BookItem[] getCharPositions2() {
        Logger.getInstance().checkThread(getThread());
        if (! waitForLoad()) {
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

    public TextSelection hitTestSelection(Point textPoint) {
        Logger.getInstance().checkThread(getThread());
        if (! isReady() || range.isEmpty()) {
            return new TextSelection();
        }
        DkPos pt = toDkPos(textPoint);
        TextSelection selection;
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
        return (TextSelection) selection.union(getSelection());
    }

    @Override
    public Point getSelectionStartPoint(Range range) {
        Logger.getInstance().checkThread(getThread());
        assert isReady();
        Point selectionPoint = new Point();
        Rect[] rects = getSelectionRects(range);
        if (rects.length < 1) {
            return selectionPoint;
        }
        selectionPoint.x = rects[0].left;
        selectionPoint.y = rects[0].top;
        return selectionPoint;
    }

    @Override
    public Point getSelectionEndPoint(Range range) {
        Logger.getInstance().checkThread(getThread());
        assert isReady();
        Point selectionPoint = new Point();
        Rect[] rects = getSelectionRects(range);
        if (rects.length < 1) {
            return selectionPoint;
        }
        selectionPoint.x = rects[rects.length - 1].right;
        selectionPoint.y = rects[rects.length - 1].bottom;
        return selectionPoint;
    }

    @Override
    public CharSequence getChars2() {
        Logger.getInstance().checkThread(getThread());
        if (! waitForLoad()) {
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

    private long getPageId(MarketUrls loadState) {
        assert loadState != null && session.getSessionId() >= 0;
        return session.getPageIdFor(loadState.first, loadState.second, loadState.third);
    }

    private DkPos toDkPos(Point point) {
        float scale = getScale();
        RectF crop = getPageCrop();
        return new DkPos(Math.round(point.x / scale + crop.left * getPageWidth()),
                Math.round(point.y / scale + crop.top * getPageHeight()));
    }

    private DkBox toDkBox(Rect viewRect) {
        float scale = getScale();
        RectF crop = getPageCrop();
        return new DkBox(Math.round(viewRect.left / scale + crop.left * getPageWidth()),
                Math.round(viewRect.top / scale + crop.top * getPageHeight()),
                Math.round(viewRect.right / scale + crop.left * getPageWidth()),
                Math.round(viewRect.bottom / scale + crop.top * getPageHeight()));
    }

    private Rect toViewRect(DkBox dkBox) {
        float scale = getScale();
        RectF crop = getPageCrop();
        RectF pageRectF = dkBox.toRectF();
        pageRectF.offset(-crop.left * getPageWidth(), -crop.top * getPageHeight());
        pageRectF.left *= scale;
        pageRectF.top *= scale;
        pageRectF.right *= scale;
        pageRectF.bottom *= scale;
        Rect pageRect = new Rect();
        pageRectF.round(pageRect);
        return pageRect;
    }

    // Sorts top to bottom, then left to right.
    private void sortRects(Rect[] pageRects) {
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
