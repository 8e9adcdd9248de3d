package app.pdf.render.pagepair;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.duokan.kernel.DkBox;
import com.duokan.kernel.DkFlowRenderOption;
import com.duokan.kernel.DkPos;
import com.duokan.kernel.txtlib.DktPage;

import java.util.Arrays;
import java.util.Comparator;

import app.graphics.bitmap.BitmapUtils;
import app.pdf.layout.page.Anchor;
import app.pdf.layout.page.BitmapPageItem;
import app.pdf.layout.page.CharBox;
import app.pdf.layout.page.PageCallback;
import app.pdf.layout.page.DocumentSource;
import app.pdf.layout.page.ExtendedPageItem;
import app.pdf.layout.page.FileEntry;
import app.pdf.layout.page.LayoutInfo;
import app.pdf.layout.page.PageNode;
import app.pdf.layout.page.PageDescriptor;
import app.pdf.layout.page.PageHandle;
import app.pdf.layout.page.PageItem;
import app.pdf.layout.page.PageSpan;
import app.pdf.layout.page.PageTileCache;
import app.pdf.layout.page.Range;
import app.pdf.layout.page.RenderedItem;
import app.pdf.layout.page.RendererProvider;
import app.pdf.layout.page.SelectionRange;
import app.reader.common.util.UiThread;
import app.reader.core.log.Logger;
import app.reader.core.thread.ThreadPool;

/**
 * One page of a plain-text book. It asks the layout for its page when made; once the page is
 * laid out it draws it through the text engine and answers text, hit and rect queries from it.
 * Rects and points are in the page's own coordinates.
 */
public class PageHalf extends PageHandle {
    private final PageEntry host;
    private final LayoutRange pageInfo;
    private final PageCallback listener;
    private final OffsetBase request;
    private LayoutOptions options;
    /** Set on the layout thread once the page is laid out, cleared if it is dropped. */
    private volatile boolean rendered = false;
    /** Set on the main thread once the layout has answered, either way. */
    private boolean renderDone = false;
    private Bitmap content = null;

    public PageHalf(PageEntry host, LayoutRange range, LayoutOptions options, PageTileCache cache,
                    PageCallback listener) {
        assert host != null && options != null;
        assert range != null && range.isStart();

        Logger.get().check(isMainThread());

        this.host = host;
        this.host.addToken(UiThread.current());
        this.pageInfo = new LayoutRange(host, range, 0L);
        this.options = options;
        this.listener = listener;
        this.request = host.release(pageInfo, new PageAnnotation() {
            @Override
            public void onComplete(OffsetBase request) {
                rendered = true;
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        renderDone = true;
                        if (request.isFinished()) {
                            rendered = false;
                        } else if (PageHalf.this.listener != null) {
                            PageHalf.this.listener.onOpen(null, PageHalf.this);
                        }
                        invalidateSelf();
                    }
                });
            }

            @Override
            public void onFailed(OffsetBase request) {
                onCancel(request);
            }

            @Override
            public void onCancel(OffsetBase request) {
                rendered = false;
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        renderDone = true;
                        invalidateSelf();
                    }
                });
            }
        });
    }

    private DktPage acquirePage() {
        return host.getBook().getBook().acquirePage(pageInfo.getStartPosition().getValue(),
                LayoutUtils.toParserOption(host.getProgress()), 0);
    }

    private void releasePage(DktPage page) {
        host.getBook().getBook().releasePage(page);
    }

    private static Rect toRect(DkBox box) {
        return new Rect(Math.round(box.mX0), Math.round(box.mY0), Math.round(box.mX1), Math.round(box.mY1));
    }

    private static DkPos toPos(Point point) {
        DkPos pos = new DkPos();
        pos.mX = point.x;
        pos.mY = point.y;
        return pos;
    }

    /** The part of the range on this page; empty when it has none. */
    private PageImage localRange(Range range) {
        return PageImage.intersect((PageImage) range, (PageImage) getRange());
    }

    private static long valueOf(Anchor anchor) {
        return ((Offset) anchor).getValue();
    }

    /** The text of the page between the two character offsets, as the engine gives it. */
    private PageImage rangeOf(long[] positions) {
        if (positions.length < 2) {
            return new PageImage();
        }
        PageImage range = LayoutUtils.rangeOf(LayoutUtils.positionOf(positions[0]), LayoutUtils.positionOf(positions[1]));
        return localRange(range);
    }

    /** Drops the page's drawn content; the next frame draws it anew. */
    void releaseCaches() {
        if (content != null) {
            content.recycle();
            content = null;
        }
    }

    @Override
    public boolean isRendered() {
        return !request.isFinished() && rendered;
    }

    /** Waits until the page is laid out, dropped, or its layout is gone; returns whether it is laid out. */
    @Override
    public boolean isReady() {
        if (isRendered()) {
            return true;
        }
        while (!rendered && !request.isFinished() && host.active && !host.isReady()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        return isRendered();
    }

    @Override
    public boolean isBlank() {
        return request.isFinished();
    }

    @Override
    public void release() {
        Logger.get().check(isMainThread());
        if (request.isFinished()) {
            return;
        }
        request.cancel();
        rendered = false;
        releaseCaches();
        host.removeToken(UiThread.current());
    }

    @Override
    protected void onDetach() {
        releaseCaches();
    }

    @Override
    public void animate(final Runnable onReady, final Runnable onFailed) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                isReady();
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

    @Override
    protected int drawPage(Canvas canvas, long timeMillis) {
        // 1: the page drawn, 2: only its background, as it is not laid out yet.
        if (!renderDone || !isRendered()) {
            drawContent(canvas);
            return 2;
        }
        if (pageInfo.isEmpty()) {
            return 1;
        }
        final PageDescriptor layout = getLayoutInfo();
        if (content == null || content.getWidth() != layout.width || content.getHeight() != layout.height) {
            releaseCaches();
            content = BitmapUtils.createBitmap(Math.max(layout.width, 1), Math.max(layout.height, 1),
                    Bitmap.Config.ARGB_8888);
            final Drawable background = getViewport().drawable;
            if (background != null) {
                background.setBounds(0, 0, content.getWidth(), content.getHeight());
                background.draw(new Canvas(content));
            }
            final DktPage page = acquirePage();
            final DkFlowRenderOption option = new DkFlowRenderOption();
            option.mWidth = content.getWidth();
            option.mHeight = content.getHeight();
            option.mBitmap = content;
            page.render(option);
            releasePage(page);
        }
        canvas.drawBitmap(content, 0, 0, null);
        return 1;
    }

    @Override
    public LayoutOptions getViewport() {
        return options;
    }

    @Override
    public void setViewport(LayoutInfo state) {
        releaseCaches();
        options = (LayoutOptions) state;
        invalidateSelf();
    }

    @Override
    public void setInverted(boolean inverted) {
        releaseCaches();
        invalidateSelf();
    }

    @Override
    public PageDescriptor getLayoutInfo() {
        return host.getProgress();
    }

    @Override
    public PageSpan getSelection() {
        return pageInfo;
    }

    /** The text of the page, from its first character to the one after its last. */
    @Override
    public Range getRange() {
        if (!isReady()) {
            return new PageImage();
        }
        return new PageImage(pageInfo.getStartPosition(), pageInfo.getEndPosition());
    }

    /** The index of the page in the book, -1 until the layout has counted the pages. */
    @Override
    public long getDuration() {
        if (!isReady() || host.getValue() < 0) {
            return -1L;
        }
        return host.findOffset(pageInfo.getStartPosition().getValue());
    }

    @Override
    public String getTitle() {
        if (!isReady() || pageInfo.isEmpty()) {
            return "";
        }
        final DktPage page = acquirePage();
        final String text = page.getTextContent();
        releasePage(page);
        return text;
    }

    @Override
    public String getSubtitle() {
        return getTitle();
    }

    @Override
    public CharSequence getText() {
        return getTitle();
    }

    @Override
    public String textOf(Range range) {
        if (range == null || range.isEmpty() || !isReady() || pageInfo.isEmpty()) {
            return "";
        }
        final PageImage local = localRange(range);
        if (local.isEmpty()) {
            return "";
        }
        final DktPage page = acquirePage();
        final String text = page.getTextContentOfRange(valueOf(local.getStart()), valueOf(local.getEnd()));
        releasePage(page);
        return text;
    }

    @Override
    public String extractText(Range range) {
        return textOf(range);
    }

    @Override
    public Offset[] getChildren() {
        if (!isReady() || pageInfo.isEmpty()) {
            return new Offset[0];
        }
        final DktPage page = acquirePage();
        final long[] values = page.getCharPositions();
        releasePage(page);
        final Offset[] positions = new Offset[values.length];
        for (int i = 0; i < values.length; ++i) {
            positions[i] = LayoutUtils.positionOf(values[i]);
        }
        return positions;
    }

    @Override
    public Range toRange(Point point) {
        if (!isRendered() || pageInfo.isEmpty()) {
            return new PageImage();
        }
        final DktPage page = acquirePage();
        final long[] positions = page.hitTestTextRangeByMode(toPos(point), 2);
        releasePage(page);
        return rangeOf(positions);
    }

    @Override
    public PageImage rangeBetween(Point start, Point end) {
        if (!isRendered() || pageInfo.isEmpty()) {
            return new PageImage();
        }
        final DktPage page = acquirePage();
        final long[] positions = page.getSelectionRange(toPos(start), toPos(end));
        releasePage(page);
        return rangeOf(positions);
    }

    /** The rects of the range's text on this page, top to bottom, then left to right. */
    @Override
    public Rect[] getRects(Range range) {
        if (range == null || range.isEmpty() || !isRendered() || pageInfo.isEmpty()) {
            return new Rect[0];
        }
        final PageImage local = localRange(range);
        if (local.isEmpty()) {
            return new Rect[0];
        }
        final DktPage page = acquirePage();
        final DkBox[] boxes = page.getTextRects(valueOf(local.getStart()), valueOf(local.getEnd()));
        releasePage(page);
        final Rect[] rects = new Rect[boxes.length];
        for (int i = 0; i < boxes.length; ++i) {
            rects[i] = toRect(boxes[i]);
        }
        Arrays.sort(rects, new Comparator<Rect>() {
            @Override
            public int compare(Rect a, Rect b) {
                return a.top != b.top ? Integer.compare(a.top, b.top) : Integer.compare(a.left, b.left);
            }
        });
        return rects;
    }

    @Override
    public Rect boundsOfRange(Range range) {
        final Rect bounds = new Rect();
        for (Rect rect : getRects(range)) {
            bounds.union(rect);
        }
        return bounds;
    }

    /** The top left of the range's first rect. */
    @Override
    public Point getPointsOf(Range range) {
        final Rect[] rects = getRects(range);
        return rects.length < 1 ? new Point() : new Point(rects[0].left, rects[0].top);
    }

    /** The bottom right of the range's last rect. */
    @Override
    public Point getPointsForRange(Range range) {
        final Rect[] rects = getRects(range);
        return rects.length < 1 ? new Point() : new Point(rects[rects.length - 1].right, rects[rects.length - 1].bottom);
    }

    @Override
    public Rect getPadding() {
        return new Rect(getLayoutInfo().padding);
    }

    @Override
    public int getHeight() {
        return getLayoutInfo().height;
    }

    @Override
    public int getIntrinsicHeight() {
        return getLayoutInfo().height;
    }

    @Override
    public Rect intersectRect(Rect rect) {
        return new Rect(rect);
    }

    @Override
    public Rect expandRect(Rect rect) {
        return new Rect(rect);
    }

    @Override
    public Rect getContentBounds() {
        return new Rect();
    }

    @Override
    public Rect boundsOf(PageItem item) {
        return new Rect();
    }

    @Override
    public Rect getLineBounds(int line) {
        return new Rect();
    }

    @Override
    public Rect getRowBounds(int row) {
        return new Rect();
    }

    @Override
    public int getPageIndex() {
        return 0;
    }

    @Override
    public boolean isExpanded() {
        return false;
    }

    @Override
    public int hitTestIndex(Point point, int from) {
        return -1;
    }

    @Override
    public int indexOf(Range range) {
        return -1;
    }

    @Override
    public int charIndexAt(Point position) {
        return -1;
    }

    @Override
    public int lineAt(Point position) {
        return -1;
    }

    @Override
    public int getOffsetAt(Point position) {
        return -1;
    }

    @Override
    public int wordAt(Point position) {
        return -1;
    }

    @Override
    public int columnAt(Point position) {
        return -1;
    }

    @Override
    public int getLeftEdgeBounds(int position) {
        return -1;
    }

    @Override
    public int getBaseline() {
        return 0;
    }

    @Override
    public int getDepth() {
        return 0;
    }

    @Override
    public int getBottom() {
        return 0;
    }

    @Override
    public int getTop() {
        return 0;
    }

    @Override
    public int getLeft() {
        return 0;
    }

    @Override
    public int getRight() {
        return 0;
    }

    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public FileEntry getOutline(int index) {
        return null;
    }

    @Override
    public PageNode getTile(int index) {
        return null;
    }

    @Override
    public DocumentSource locate(Point point) {
        return null;
    }

    @Override
    public RendererProvider getAnnotationAt(int index) {
        return null;
    }

    @Override
    public ExtendedPageItem getLinkAt(int index) {
        return null;
    }

    @Override
    public RenderedItem getCharAt(int index) {
        return null;
    }

    @Override
    public CharBox getPageAt(int offset) {
        return null;
    }

    @Override
    public BitmapPageItem getTopBounds(int position) {
        return null;
    }

    @Override
    public SelectionRange getSideState(int offset) {
        return null;
    }

    @Override
    public Rect getCellBounds(int position) {
        return null;
    }

    @Override
    public Rect getWordBounds(int position) {
        return null;
    }

    @Override
    public Rect getCaretBounds(int position) {
        return null;
    }

    @Override
    public Rect getMarkBounds(int position) {
        return null;
    }

    @Override
    public Rect getRightBounds(int position) {
        return null;
    }

    @Override
    public Rect getBottomBounds(int position) {
        return null;
    }

    @Override
    public Rect getTopEdgeBounds(int position) {
        return null;
    }

    @Override
    public Rect getLeftBounds(int position) {
        return null;
    }

    @Override
    public Rect getRightEdgeBounds(int position) {
        return null;
    }
}
