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

import app.pdf.common.concurrent.ThreadPool;
import app.pdf.common.concurrent.UiThread;
import app.pdf.common.debug.Logger;
import app.pdf.layout.page.Annotation;
import app.pdf.core.layout.page.BitmapItem;
import app.pdf.core.layout.page.CharPosition;
import app.pdf.layout.page.PageCallback;
import app.pdf.layout.page.LayoutInfo;
import app.pdf.core.layout.page.LayoutType;
import app.pdf.layout.page.Link;
import app.pdf.core.layout.page.Mark;
import app.pdf.layout.page.OutlineNode;
import app.pdf.layout.page.OutlineTree;
import app.pdf.layout.page.PageCapabilities;
import app.pdf.core.layout.page.PageChild;
import app.pdf.layout.page.PageDescriptor;
import app.pdf.core.layout.page.PageElement;
import app.pdf.layout.page.PageItem;
import app.pdf.core.layout.page.PageLayout;
import app.pdf.core.layout.page.PageObject;
import app.pdf.layout.page.PageSpan;
import app.pdf.layout.page.PageTileCache;
import app.pdf.layout.page.PageTileCache.Tile;
import app.pdf.layout.page.PageTileCache.TileListener;
import app.pdf.layout.page.Range;
import app.pdf.layout.page.RenderProgressListener;
import app.pdf.layout.page.ViewState;
import app.pdf.core.res.Strings;

public class PagePairItem extends TextSelection implements PageCapabilities, RenderProgressListener, BitmapPageItem {
    private final PageEntry reader;
    private final LayoutRange pageInfo;
    private LayoutOptions renderOptions = null;
    private final PageTileCache bitmapCache;
    private final PageCallback listener;

    private OffsetPair renderTask = null;
    private boolean rendered = false;
    private boolean renderDone = false;
    private int pageHeight = -1;

    private long lastRenderTime = -1;

    private String cachedText = null;
    private String pageNumberText = null;

    private Tile primaryCache = null;
    private Tile secondaryCache = null;

    public PagePairItem(PageEntry reader, LayoutRange pagePair, LayoutOptions renderOptions,
            PageTileCache bitmapCache, PageCallback listener) {
        assert reader != null && renderOptions != null;
        assert pagePair != null && pagePair.isValid();

        Logger.get().log(getLogTag());

        // Init data
        this.reader = reader;
        this.reader.retain(UiThread.get());
        this.reader.retain((Object) this);
        this.pageInfo = new LayoutRange(this.reader, pagePair, 0L);

        this.renderOptions = renderOptions;
        this.bitmapCache = bitmapCache;
        this.listener = listener;

        this.pageHeight = this.reader.getDescriptor().height;

        // Start render right away
        renderTask = this.reader.startRender(pageInfo, this);
    }

    private DktPage acquirePage() {
        DktParserOption option = LayoutUtils.toParserOption(reader.getDescriptor());
        return reader.getDocument().getKernelDocument().acquirePage(
                pageInfo.getStartPosition().getValue(), option);
    }

    final void releasePage() {
        DktParserOption option = LayoutUtils.toParserOption(reader.getDescriptor());
        reader.getDocument().getKernelDocument().releasePage(
                pageInfo.getStartPosition().getValue(), option);
    }

    private void releaseIfRendered() {
        if (rendered) {
            releasePage();
        }
    }

    final void drawPage(Bitmap contentBitmap, Bitmap frameBitmap) {
        assert contentBitmap != null;
        assert renderOptions != null;
        assert reader.opened;

        // Fill the bitmap if necessary
        if (frameBitmap != null) {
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
        TxtKernel.getInstance().getLib().setChsToCht(renderOptions.chsToCht);
        reader.getDocument().getKernelDocument().setTextColor(new DkArgbColor(renderOptions.textColor));

        DktPage page = acquirePage();

        DkFlowRenderOption fullOption = new DkFlowRenderOption();
        fullOption.mWidth = contentBitmap.getWidth();
        fullOption.mHeight = contentBitmap.getHeight();
        fullOption.mBitmap = contentBitmap;
        fullOption.mNightColor = new DkArgbColor(renderOptions.nightColor);
        fullOption.mOptimizeForNight = renderOptions.optimizeForNight;
        fullOption.mOptimizeForDarkBackground = renderOptions.optimizeForDarkBackground;
        page.render(fullOption);

        if (page.checkRenderStatus() != 0) {
            if (listener != null) {
                listener.onRenderIncomplete(null, this);
            }
        }

        releasePage();
    }

    private Tile createCacheEntry() {
        final Rect bounds = pageBounds();

        Tile entry = bitmapCache.acquire(reader, pageInfo,
                bounds, renderOptions, 1.0f, getRenderState());
        if (entry != null) {
            bitmapCache.release(entry);
            if (entry.matchScore(bounds, 1.0f) == Integer.MAX_VALUE) {
                return entry;
            }
        }

        // The page stays acquired until the tile listener releases it
        acquirePage();
        Tile newEntry = bitmapCache.create(reader, pageInfo,
                bounds, renderOptions, 1.0f, getRenderState(), new TileListener() {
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

        bitmapCache.release(newEntry);

        return newEntry;
    }

    private Rect pageBounds() {
        Rect bounds = new Rect(0, 0, reader.getDescriptor().width, pageHeight);
        if (bounds.width() % 2 != 0) {
            ++bounds.right;
        }
        return bounds;
    }

    private long getTimestamp(OffsetPair task) {
        assert (task != null) && (reader.getPageCount() >= 0);
        return reader.getPageIndex(task.start);
    }

    @Override
    public Rect getVisibleRect() {
        Logger.get().log(getLogTag());
        return new Rect();
    }

    @Override
    public int getRangeCount() {
        Logger.get().log(getLogTag());
        assert isPageReady();
        return 0;
    }

    @Override
    public boolean waitForPage() {
        Logger.get().log(getLogTag());
        if (isPageReady()) {
            return true;
        }

        while (!rendered && !renderTask.isCancelled() && reader.opened && !reader.isClosing()) {
            try {
                Thread.sleep(50);
            } catch (Throwable t) {
                // Ignore
            }
        }

        return isPageReady();
    }

    @Override
    public boolean isRendering() {
        Logger.get().log(getLogTag());
        return renderTask.isCancelled();
    }

    @Override
    public boolean isPageReady() {
        Logger.get().log(getLogTag());
        return !renderTask.isCancelled() && rendered;
    }

    @Override
    public void recycle() {
        Logger.get().log(getLogTag());
        if (renderTask.isCancelled()) {
            return;
        }

        renderTask.cancel();
        if (renderDone) {
            releaseIfRendered();
            rendered = false;
        }

        releaseCaches();
        reader.detach(this);
        reader.release(UiThread.get());
    }

    @Override
    public String getTextContent() {
        Logger.get().log(getLogTag());
        if (waitForPage() && !pageInfo.isEmptyPage()) {
            String text = acquirePage().getTextContent();
            releasePage();
            return text;
        }
        return "";
    }

    @Override
    public String getDisplayTextContent() {
        Logger.get().log(getLogTag());
        assert isPageReady();
        if (!renderOptions.chsToCht) {
            return getTextContent();
        }
        return DkUtils.chs2chtText(getTextContent());
    }

    @Override
    protected void releaseCaches() {
        Tile primary = primaryCache;
        if (primary != null) {
            bitmapCache.discard(primary);
            primaryCache = null;
        }
        Tile secondary = secondaryCache;
        if (secondary != null) {
            bitmapCache.discard(secondary);
            secondaryCache = null;
        }
    }

    @Override
    public int getCharIndexAt(Point point, int index) {
        Logger.get().log(getLogTag());
        return -1;
    }

    @Override
    public int findCharIndex(Range range) {
        Logger.get().log(getLogTag());
        return -1;
    }

    @Override
    public Rect getElementBounds(PageElement element) {
        Logger.get().log(getLogTag());
        assert isPageReady();
        return new Rect();
    }

    @Override
    public Range selectRange(Point pt1, Point pt2) {
        return getSelectionBetween(pt1, pt2);
    }

    @Override
    public PageObject findObjectAt(Point point) {
        Logger.get().log(getLogTag());
        return null;
    }

    @Override
    public void whenReady(final Runnable onReady, final Runnable onFailed) {
        Logger.get().log(getLogTag());
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                while (!rendered && !renderTask.isCancelled() && reader.opened && !reader.isClosing()) {
                    try {
                        Thread.sleep(50);
                    } catch (Throwable t) {
                        // Ignore
                    }
                }
                UiThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isPageReady()) {
                            onReady.run();
                        } else {
                            onFailed.run();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onRenderTaskReady(OffsetPair task) {
        assert reader != null && reader.opened;
        assert pageInfo != null && pageInfo.isResolved();

        renderTask = task;

        DktPage page = acquirePage();

        // Record the page index
        if (reader.getPageCount() >= 0) {
            lastRenderTime = getTimestamp(renderTask);
        } else {
            // Wait for the total page count
            reader.addProgressListener(this);
        }

        // Get content page height
        if (!renderTask.isCancelled() && !pageInfo.isEmptyPage()) {
            if (reader.getDescriptor().flexibleHeight) {
                int height = (int) page.getPageHeight();
                pageHeight = Math.max(pageHeight, height);
            }

            // Update secondary cache entry
            if (!pageInfo.isEmptyPage()) {
                assert secondaryCache == null;
                if (secondaryCache == null) {
                    secondaryCache = createCacheEntry();
                }
            }
        } else {
            // Don't render empty page
            cachedText = "";
        }

        rendered = true;

        // Mark rendering done
        post(new Runnable() {
            @Override
            public void run() {
                renderDone = true;

                // If we are stopped already
                if (renderTask.isCancelled()) {
                    // Release current page
                    releaseIfRendered();
                    rendered = false;
                }

                // Inform callback
                if (listener != null) {
                    listener.onPageRendered(null, PagePairItem.this);
                }

                // Invalidate anyway
                invalidateSelf();
            }
        });

        reader.removeProgressListener(this);
    }

    @Override
    public void onProgress(ViewState state, long current, long total) {
        if (total > 0) {
            OffsetPair task = renderTask;
            if (task != null) {
                lastRenderTime = getTimestamp(task);
            }
        }

        // Invalidate for rendering the page index
        post(new Runnable() {
            @Override
            public void run() {
                if (isRendering()) {
                    return;
                }
                invalidateSelf();
            }
        });
    }

    @Override
    public void setServiceApi(LayoutInfo layoutCache) {
        releaseCaches();
        renderOptions = (LayoutOptions) layoutCache;
        invalidateSelf();
    }

    @Override
    public void finishPrimary(boolean isValid) {
        Logger.get().log(getLogTag());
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
    public boolean isReadyForReuse() {
        Logger.get().log(getLogTag());
        return false;
    }

    @Override
    protected int drawContent(Canvas canvas, long timestamp) {
        assert pageInfo != null;

        // Status: 1 drawn, 2 frame only, 3 partially drawn
        if (!renderDone) {
            // Draw frame
            drawFrame(canvas);
            return 2;
        }

        // Draw empty page
        if (pageInfo.isEmptyPage()) {
            renderOptions.emptyPageDrawable.setBounds(0, 0, getBounds().width(), getBounds().height());
            renderOptions.emptyPageDrawable.draw(canvas);
            return 1;
        }

        // Get the bounds on the screen
        Rect pageBounds = pageBounds();

        // Release outdated caches if necessary
        if (isCacheOutdated()) {
            releaseCaches();
        }

        // Check outdated cache
        if (primaryCache != null && ((primaryCache.getOptions() != renderOptions)
                || (primaryCache.getState() != getRenderState()) || primaryCache.isRecycled()
                || (primaryCache.matchScore(pageBounds, 1.0f) == 0))) {
            bitmapCache.discard(primaryCache);
            primaryCache = null;
        }

        if (secondaryCache != null && ((secondaryCache.getOptions() != renderOptions)
                || (secondaryCache.getState() != getRenderState()) || secondaryCache.isRecycled()
                || (secondaryCache.matchScore(pageBounds, 1.0f) == 0))) {
            bitmapCache.discard(secondaryCache);
            secondaryCache = null;
        }

        // Find a suitable cache
        if (primaryCache == null) {
            primaryCache = bitmapCache.acquire(reader, pageInfo,
                    pageBounds, renderOptions, 1.0f, getRenderState());
        } else {
            int score = primaryCache.matchScore(pageBounds, 1.0f);
            if (score < Integer.MAX_VALUE) {
                Tile newCache = bitmapCache.acquireWithScore(reader, pageInfo,
                        pageBounds, renderOptions, 1.0f, getRenderState(), score + 1);
                if (newCache != null) {
                    if (newCache.isReady()) {
                        assert !newCache.isRecycled();
                        bitmapCache.discard(primaryCache);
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
            skip = (primaryCache.matchScore(pageBounds, 1.0f)
                    == Integer.MAX_VALUE);
            if (!primaryCache.draw(canvas, 0.0f, 0.0f, 1.0f)) {
                drawFrame(canvas);
                status = 2;
            } else if (!skip) {
                invalidateSelf();
                status = 3;
            } else {
                status = 1;
            }
        } else {
            drawFrame(canvas);
            skip = false;
            status = 2;
        }

        // The secondary cache cannot equal to the primary cache here
        if (secondaryCache == primaryCache) {
            secondaryCache = null;
        }

        // Drop a secondary cache that is ready
        if ((secondaryCache != null) && secondaryCache.isReady()) {
            secondaryCache = null;
        }

        // Acquire a secondary cache if necessary
        if ((secondaryCache == null) && !skip) {
            secondaryCache = createCacheEntry();
        }

        // Skip header and footer when they are suppressed
        if (suppressesHeaderFooter() || reader.isHeaderFooterHidden()) {
            // Done
            return status;
        }

        // Set param
        this.textPaint.setTextSize(renderOptions.headerTextSize);

        OutlineTree tree = reader.getDocument().getOutline();

        // Draw outline
        if (reader.getDescriptor().margins.top >= renderOptions.headerTextSize) {
            // Setup the text
            if (renderOptions.showChapterTitle) {
                if (cachedText == null) {
                    cachedText = tree.getRootTitle();
                    OutlineNode node = tree.findEntry(pageInfo);
                    if ((node != null) && !node.getAnchor().equals(pageInfo.getStartPosition())) {
                        cachedText = node.getTitle();
                    }
                    if (renderOptions.chsToCht) {
                        cachedText = DkUtils.chs2chtText(cachedText);
                    }
                }
            }

            // Calculate text weights
            float prevWeight = renderOptions.showChapterTitle
                    ? ((TextUtils.isEmpty(cachedText) || (renderOptions.showBookTitle
                    && (cachedText == tree.getRootTitle())))
                    ? 0.0f : cachedText.length()) : 0.0f;
            float nextWeight = renderOptions.showBookTitle
                    ? tree.getRootTitle().length() : 0.0f;
            int contentWidth = getBounds().width()
                    - (getDescriptor().margins.left + getDescriptor().margins.right);

            // Draw outline section with text only
            if (Float.compare(nextWeight, 1.0f) > 0) {
                drawHeaderText(canvas, tree.getRootTitle(), Gravity.LEFT,
                        Math.round(contentWidth
                                * nextWeight / (prevWeight + nextWeight)), this.textPaint);
            }
            if (Float.compare(prevWeight, 1.0f) > 0) {
                drawHeaderText(canvas, cachedText, renderOptions.edgeAligned && !renderOptions.showBookTitle ?
                                Gravity.LEFT : Gravity.RIGHT,
                        Math.round(contentWidth
                                * prevWeight / (prevWeight + nextWeight)), this.textPaint);
            }
        }

        // Draw page num
        if (reader.getDescriptor().margins.bottom >= renderOptions.headerTextSize) {
            if (pageNumberText == null) {
                long page = lastRenderTime;
                if (page >= 0) {
                    pageNumberText = String.format(Strings.resolve(""), page + 1, reader.getPageCount());
                }
            }

            if (!TextUtils.isEmpty(pageNumberText)) {
                drawFooterText(canvas, pageNumberText,
                        renderOptions.edgeAligned ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL, this.textPaint);
            }
        }

        // Done
        return status;
    }

    @Override
    public Rect toViewRect(Rect rect) {
        Logger.get().log(getLogTag());
        return new Rect(rect);
    }

    @Override
    public String getTextOfRange(Range range) {
        Logger.get().log(getLogTag());
        assert range != null;

        if (waitForPage() && !pageInfo.isEmptyPage()) {
            ExtendedPageItem localRange = (ExtendedPageItem) range.intersect(getSelection());
            String text = acquirePage().getTextContentOfRange(
                    LayoutUtils.toKernelPosition(localRange.getStartOffset()),
                    LayoutUtils.toKernelPosition(localRange.getEndOffset()));
            releasePage();
            return text;
        }
        return "";
    }

    @Override
    public Range hitTestRange(Point point) {
        return getTextRangeAt(point);
    }

    public ExtendedPageItem getSelectionBetween(Point pt1, Point pt2) {
        Logger.get().log(getLogTag());
        assert isPageReady();

        if (!isPageReady() || pageInfo.isEmptyPage()) {
            return new ExtendedPageItem();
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
            return new ExtendedPageItem();
        }

        ExtendedPageItem range = LayoutUtils.rangeOf(
                LayoutUtils.positionOf(positions[0]),
                LayoutUtils.positionOf(positions[1]));

        releasePage();

        return range;
    }

    @Override
    public void onRenderTaskCancelled(OffsetPair task) {
        assert renderTask.isCancelled();
        rendered = false;

        // Mark rendering done
        post(new Runnable() {
            @Override
            public void run() {
                renderDone = true;

                // Release current page
                releaseIfRendered();

                // Invalidate anyway (to trigger refresh)
                invalidateSelf();
            }
        });

        reader.removeProgressListener(this);
    }

    @Override
    public boolean isFlipped() {
        Logger.get().log(getLogTag());
        return false;
    }

    @Override
    public int indexOfPoint(Point pt) {
        Logger.get().log(getLogTag());
        return -1;
    }

    @Override
    public Rect toPageRect(Rect rect) {
        Logger.get().log(getLogTag());
        return new Rect(rect);
    }

    @Override
    public String getDisplayTextOfRange(Range range) {
        Logger.get().log(getLogTag());
        assert isPageReady();
        if (!renderOptions.chsToCht) {
            return getTextOfRange(range);
        }
        return DkUtils.chs2chtText(getTextOfRange(range));
    }

    @Override
    public PageItem getItemAt(int index) {
        Logger.get().log(getLogTag());
        return null;
    }

    @Override
    public boolean isInteractive() {
        return false;
    }

    @Override
    public int getBlockIndexAt(Point pt) {
        Logger.get().log(getLogTag());
        return -1;
    }

    @Override
    public Rect getCharBounds(Range range) {
        Logger.get().log(getLogTag());
        assert isPageReady();
        assert range != null;

        if (!isPageReady() || pageInfo.isEmptyPage() || (range == null) || range.isEmpty()) {
            return new Rect();
        }

        DktPage page = acquirePage();

        DkBox[] boxes = page.getTextRects(
                ((TextOffset) range.getStart()).getValue(),
                ((TextOffset) range.getEnd()).getValue());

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
    public LayoutType getLayoutRange(int layoutIndex) {
        Logger.get().log(getLogTag());
        return null;
    }

    public TextOffset[] getCharOffsets() {
        Logger.get().log(getLogTag());
        if (!waitForPage()) {
            return new TextOffset[0];
        }

        DktPage page = acquirePage();

        long[] positionLongs = page.getCharPositions();
        TextOffset[] positions = new TextOffset[positionLongs.length];
        for (int i = 0; i < positions.length; ++i) {
            positions[i] = LayoutUtils.positionOf(positionLongs[i]);
        }

        releasePage();

        return positions;
    }

    @Override
    public int getLinkIndexAt(Point pt) {
        Logger.get().log(getLogTag());
        return -1;
    }

    @Override
    public PageLayout getPageAt(int index) {
        Logger.get().log(getLogTag());
        return null;
    }

    @Override
    public Rect[] getRangeRects(Range range) {
        Logger.get().log(getLogTag());
        assert isPageReady();
        assert range != null;

        if (!isPageReady() || pageInfo.isEmptyPage() || (range == null) || range.isEmpty()) {
            return new Rect[0];
        }

        Range localRange = range.intersect(getSelection());
        if ((localRange == null) || localRange.isEmpty()) {
            return new Rect[0];
        }

        DkBox[] boxes = acquirePage().getTextRects(
                ((TextOffset) localRange.getStart()).getValue(),
                ((TextOffset) localRange.getEnd()).getValue());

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
    public int getMediaIndexAt(Point pt) {
        Logger.get().log(getLogTag());
        return -1;
    }

    @Override
    public Point getRangeStart(Range range) {
        Logger.get().log(getLogTag());
        assert isPageReady();

        Point startPt = new Point();
        Rect[] rangeRects = getRangeRects(range);
        if (rangeRects.length < 1) {
            return startPt;
        }

        // Return the top left of the first rect.
        startPt.x = rangeRects[0].left;
        startPt.y = rangeRects[0].top;
        return startPt;
    }

    @Override
    public Annotation getAnnotationAt(int index) {
        Logger.get().log(getLogTag());
        return null;
    }

    @Override
    public int getLineAt(Point pt) {
        return -1;
    }

    @Override
    public Point getRangeEnd(Range range) {
        Logger.get().log(getLogTag());
        assert isPageReady();

        Point endPt = new Point();
        Rect[] rangeRects = getRangeRects(range);
        if (rangeRects.length < 1) {
            return endPt;
        }

        // Return the bottom right of the last rect.
        endPt.x = rangeRects[rangeRects.length - 1].right;
        endPt.y = rangeRects[rangeRects.length - 1].bottom;
        return endPt;
    }

    @Override
    public Rect getLineBounds(int index) {
        Logger.get().log(getLogTag());
        return new Rect();
    }

    @Override
    public int getIntrinsicHeight() {
        return pageHeight;
    }

    @Override
    public Rect getAnnotationRect(int index) {
        Logger.get().log(getLogTag());
        return null;
    }

    public ExtendedPageItem getTextRangeAt(Point point) {
        Logger.get().log(getLogTag());
        assert isPageReady();

        if (!isPageReady() || pageInfo.isEmptyPage()) {
            return new ExtendedPageItem();
        }

        DktPage page = acquirePage();
        assert page != null;

        DkPos pos = new DkPos();
        pos.mX = point.x;
        pos.mY = point.y;

        long[] positions = page.hitTestTextRangeByMode(pos, 2);
        if (positions.length < 2) {
            releasePage();
            return new ExtendedPageItem();
        }

        ExtendedPageItem range = LayoutUtils.rangeOf(
                LayoutUtils.positionOf(positions[0]),
                LayoutUtils.positionOf(positions[1]));

        releasePage();

        // Return local range
        return (ExtendedPageItem) range.intersect(getSelection());
    }

    @Override
    public Rect getImageBounds(int index) {
        Logger.get().log(getLogTag());
        return new Rect();
    }

    @Override
    public long getLastRenderTime() {
        Logger.get().log(getLogTag());
        return lastRenderTime;
    }

    @Override
    public Rect getBlockBounds(int index) {
        Logger.get().log(getLogTag());
        return new Rect();
    }

    @Override
    public PageChild getChildAt(int index) {
        Logger.get().log(getLogTag());
        assert isPageReady();
        return null;
    }

    @Override
    public boolean suppressesHeaderFooter() {
        Logger.get().log(getLogTag());
        return false;
    }

    @Override
    public Rect getLinkRect(int index) {
        Logger.get().log(getLogTag());
        assert isPageReady();
        return null;
    }

    @Override
    public PageSpan getSpan() {
        Logger.get().log(getLogTag());
        return pageInfo;
    }

    @Override
    public Rect getWidgetBounds(int index) {
        Logger.get().log(getLogTag());
        assert isPageReady();
        return null;
    }

    @Override
    public Range getSelection() {
        if (!waitForPage()) {
            return new ExtendedPageItem();
        }

        return new ExtendedPageItem(
                pageInfo.getStartPosition(), pageInfo.getEndPosition());
    }

    @Override
    public Link getLinkAt(int index) {
        Logger.get().log(getLogTag());
        assert isPageReady();
        return null;
    }

    @Override
    public CharPosition[] getCharOffsetList() {
        return getCharOffsets();
    }

    @Override
    public Rect getHighlightRect(int index) {
        Logger.get().log(getLogTag());
        assert isPageReady();
        return null;
    }

    @Override
    public CharSequence getChars() {
        Logger.get().log(getLogTag());
        if (!waitForPage()) {
            return "";
        }

        DktPage page = acquirePage();

        CharSequence text = page.getChars();

        releasePage();

        return text;
    }

    @Override
    public Rect getOverlayRect(int index) {
        Logger.get().log(getLogTag());
        assert isPageReady();
        return null;
    }

    @Override
    public PageDescriptor getDescriptor() {
        Logger.get().log(getLogTag());
        return reader.getDescriptor();
    }

    @Override
    public BitmapItem getBitmapItemAt(int index) {
        Logger.get().log(getLogTag());
        assert isPageReady();
        return null;
    }

    @Override
    public LayoutInfo getLayoutOptions() {
        Logger.get().log(getLogTag());
        return renderOptions;
    }

    @Override
    public int getLayerIndex() {
        Logger.get().log(getLogTag());
        return 0;
    }

    @Override
    public Rect getRenderBounds(int index) {
        Logger.get().log(getLogTag());
        assert isPageReady();
        return null;
    }

    @Override
    public int getOverlayCount() {
        Logger.get().log(getLogTag());
        return 0;
    }

    @Override
    public Mark getMarkAt(int index) {
        Logger.get().log(getLogTag());
        assert isPageReady();
        return null;
    }

    @Override
    public int getMarkCount() {
        Logger.get().log(getLogTag());
        return 0;
    }

    @Override
    public Rect getMarkRect(int index) {
        Logger.get().log(getLogTag());
        assert isPageReady();
        return null;
    }

    @Override
    public int getAnnotationCount() {
        Logger.get().log(getLogTag());
        return 0;
    }

    @Override
    public Rect getFigureRect(int index) {
        Logger.get().log(getLogTag());
        assert isPageReady();
        return null;
    }

    @Override
    public int getHighlightCount() {
        Logger.get().log(getLogTag());
        return 0;
    }

    @Override
    public int getRenderIndex(int index) {
        Logger.get().log(getLogTag());
        assert isPageReady();
        return -1;
    }

    @Override
    public int getLinkCount() {
        Logger.get().log(getLogTag());
        return 0;
    }

    @Override
    public int getOffsetCount() {
        Logger.get().log(getLogTag());
        return 0;
    }

    @Override
    public int getRenderCount() {
        Logger.get().log(getLogTag());
        return 0;
    }

    @Override
    public Rect getFrameBounds() {
        Logger.get().log(getLogTag());
        return new Rect();
    }
}
