/*
 * Presents one laid-out page of a reflowable e-book. The constructor asks the engine for a
 * RenderState. When onStart receives the finished layout, it reads the kernel page, records
 * whether it is a dummy, error or stuffing page, and builds arrays of wrappers for images,
 * galleries, callouts, GIFs, media, footnotes and pre-text blocks. It then sets ready and posts to
 * the main thread, which sets loaded and notifies the PageCallback through onOpen.
 * drawPage(Canvas, long) paints from tiles held in the shared PageTileCache and adds header and
 * footer text, while drawPage(Bitmap, Bitmap) renders the kernel page into a bitmap and collects
 * highlight and bookmark links. The index-based getters read the wrapper arrays and return empty
 * values until isReady or isRendered holds, and release cancels the state and frees the wrappers.
 */
package app.document.view.spread;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.webkit.URLUtil;

import com.duokan.kernel.DkArgbColor;
import com.duokan.kernel.DkAtomRenderOption;
import com.duokan.kernel.DkBox;
import com.duokan.kernel.DkFlowPosition;
import com.duokan.kernel.DkFlowRenderOption;
import com.duokan.kernel.DkPos;
import com.duokan.kernel.DkUtils;
import com.duokan.kernel.epublib.DkeBook;
import com.duokan.kernel.epublib.DkeCalloutInfo;
import com.duokan.kernel.epublib.DkeDummyPage;
import com.duokan.kernel.epublib.DkeErrorPage;
import com.duokan.kernel.epublib.DkeFlexPage;
import com.duokan.kernel.epublib.DkeGallery;
import com.duokan.kernel.epublib.DkeHitTestInfo;
import com.duokan.kernel.epublib.DkeInteractiveGifImage;
import com.duokan.kernel.epublib.DkeLinkInfo;
import com.duokan.kernel.epublib.DkeMultiCallout;
import com.duokan.kernel.epublib.DkePage;
import com.duokan.kernel.epublib.DkePreText;
import com.duokan.kernel.epublib.DkeStuffingPage;
import com.duokan.reader.DkApp;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import app.pdf.core.callback.ResultCallback;
import app.reader.core.thread.ThreadPool;
import app.reader.common.util.UiThread;
import app.reader.core.log.Logger;
import app.core.ui.scroll.DisplayUtils;
import app.reader.core.util.Strings;
import app.graphics.bitmap.BitmapUtils;
import app.pdf.layout.page.Anchor;
import app.pdf.layout.page.DocumentInputStream;
import app.pdf.layout.page.PageCallback;
import app.pdf.layout.page.DocumentSource;
import app.pdf.layout.page.ExtendedPageItem;
import app.pdf.layout.page.PageEntry;
import app.pdf.layout.page.LayoutInfo;
import app.pdf.layout.page.BitmapPageItem;
import app.pdf.layout.page.CharBox;
import app.pdf.layout.page.OutlineNode;
import app.pdf.layout.page.OutlineTree;
import app.pdf.layout.page.ItemResult;
import app.pdf.layout.page.PageDescriptor;
import app.pdf.layout.page.PageItem;
import app.pdf.layout.page.PageNode;
import app.pdf.layout.page.PageSpan;
import app.pdf.layout.page.PageTileCache;
import app.pdf.layout.page.Tile;
import app.pdf.layout.page.PdfContainer;
import app.pdf.layout.page.Range;
import app.pdf.layout.page.RenderProgressListener;
import app.pdf.layout.page.RenderedItem;
import app.pdf.layout.page.RendererProvider;
import app.pdf.layout.page.StreamResource;
import app.pdf.layout.page.TileRenderer;
import app.pdf.layout.page.ViewState;
import app.pdf.layout.page.ZoomTransition;

/**
 * 流式电子书页
 */
public class FlowPageView extends PageSource implements ItemResult, RenderProgressListener, StateListener,
        app.pdf.layout.page.PageCapabilities {
    /**
     * Tag handed to ThreadPool.execute for the image render tasks that HitItem starts.
     */
    private static final String logTag = FlowPageView.class.getName() + Strings.getString("");
    //电子书布局引擎
    final Engine engine;
    //电子书阅读位置
    private final AnchorRange span;
    //当前排版格式
    private FileEntry style = null;
    // 渲染缓存
    private final PageTileCache renderPool;
    private final PageCallback listener;
    // 当前排版的位置
    RenderState position = null;
    /**
     * Links from engine.getHighlights() after the last bitmap render. The list stays empty until
     * drawPage(Bitmap, Bitmap) runs, and getChapters appends it after the chapter-level links.
     */
    private List<LayoutNode> frontLinks = Collections.emptyList();
    /**
     * Links from engine.getBookmarks() after the last bitmap render. A non-empty list makes that
     * render shade matching images and call onClose, and getFootnotes appends it after the
     * chapter-level links.
     */
    private List<LayoutNode> backLinks = Collections.emptyList();
    /**
     * Set at the end of onStart once every element array is filled, and cleared by release and
     * onEnd. isRendered needs it together with a position that is not cancelled, and isReady polls
     * it.
     */
    boolean ready = false;
    /**
     * Set only on the main thread, by the runnable that onStart or onEnd posts. Until then
     * drawPage(Canvas, long) only calls drawContent, and release leaves freeing to that runnable,
     * which checks for cancellation itself.
     */
    private boolean loaded = false;
    /**
     * The three page-kind flags are decided in onStart from the class of the kernel page; isStart,
     * isNotEnd and isEnd report them.
     */
    private boolean dummyPage = false;
    private boolean errorPage = false;
    private boolean stuffingPage = false;
    /**
     * Starts as the engine layout height. onStart replaces it with the kernel page height when the
     * layout is visible and that height is positive; getPageBounds and getIntrinsicHeight read it.
     */
    private int pageHeight = -1;
    /**
     * Page number in the whole book, counted from zero, or -1 while the total page count is
     * unknown. The footer strings are only built once it is non-negative.
     */
    private long charOffset = -1;
    /**
     * The header, footer and progress strings are built by drawPage(Canvas, long) the first time
     * they are null and their data is available, then reused on later frames.
     */
    private String headerText = null;
    private String footerText = null;
    private String progressText = null;
    /**
     * Images of the kernel page, set in onStart before loadHitTests filters them. drawPage(Bitmap,
     * Bitmap) matches bookmark layers against their source paths.
     */
    private DkeHitTestInfo[] hitTests = null;
    /**
     * Set only for chapters of type 5 or 6 that have at least one image. In that case imageHits
     * stays empty and the single image is offered through getCharAt, getCellBounds and getWidth.
     */
    private FullImage fullImage = null;
    /**
     * The element arrays are null before onStart and filled there, and they are empty when the
     * span is empty or content is hidden. Each count getter and index getter below reads one of
     * them.
     */
    private FlowPageView$HitTestLink[] imageHits = null;
    private FlowPageView$HitTestResult[] footnotes = null;
    private MediaItem[] medias = null;
    private GalleryItem[] galleries = null;
    private CalloutGroup[] callouts = null;
    private GifItem[] gifs = null;
    private PreTextPage[] preTexts = null;
    // 当前绘制使用的缓存
    private Tile primaryRender = null;
    // 预渲染任务
    private Tile secondaryRender = null;
    // 渲染状态（已去掉完成标志位）
    private long renderStamp = 0L;

    /**
     * Requires a non-null engine and style, and a span that is non-null and at its start. The view
     * must be built on its owning thread.
     */
    public FlowPageView(Engine document, AnchorRange span,
                        FileEntry style, PageTileCache renderPool, PageCallback callback) {
        assert document != null && style != null;
        assert span != null && span.isStart();
        Logger.getInstance().checkThread(getThread());
        this.engine = document;
        // Two tokens are added here. The thread token is removed in release, and the token for
        // this view is removed at the end of onStart or onEnd.
        this.engine.addToken(UiThread.current());
        this.engine.addToken(this);
        // Stores an AnchorRange built from the given span and this engine, not the caller's object
        // itself.
        this.span = new AnchorRange(this.engine, span, 0);
        this.style = style;
        this.renderPool = renderPool;
        this.listener = callback;
        pageHeight = this.engine.getLayout().height;
        // Asks the engine to lay out the span. The returned state stays in position until onStart
        // hands in the finished one, and release cancels it.
        position = this.engine.createState(this.span, this);
    }

    // 固定版式且没有文字的页面
    private boolean isEmptyTextPage() {
        // Pages with layout type 2, 3 or 4 whose kernel page has no text count as empty;
        // drawPage(Bitmap, Bitmap) fills them with opaque black.
        return isPagedLayout() && TextUtils.isEmpty(getCurrentPage().getTextContent());
    }

    /**
     * Wraps each interactive GIF of the kernel page in a GifItem. The assert and the null check
     * both keep it a one-time load, and an empty span yields an empty array so getDepth returns 0.
     */
    private void loadInteractiveGifs(DkePage ebookpage) {
        assert gifs == null;
        if (gifs != null) {
            return;
        }
        if (span.isEmpty()) {
            gifs = new GifItem[0];
            return;
        }
        DkeInteractiveGifImage[] items = ebookpage.getInteractiveGifImages();
        assert items != null;
        GifItem[] newGifs = new GifItem[items.length];
        for (int i = 0; i < items.length; i++) {
            newGifs[i] = new GifItem(items[i]);
        }
        gifs = newGifs;
    }

    /**
     * Returns the first gallery whose begin and end positions enclose both ends of the range, or
     * null. boundsOfRange and getRects then ask that gallery for text boxes instead of the page.
     * galleries must already be loaded.
     */
    private GalleryItem findGalleryForRange(SelectionRange flowRange) {
        assert galleries != null;
        for (int i = 0; i < galleries.length; i++) {
            if (galleries[i].containsRange(flowRange)) {
                return galleries[i];
            }
        }
        return null;
    }

    /**
     * Renders the kernel page for this view's span into overlay. The base under it is a copy of
     * focus, transparent pixels, or opaque black for empty fixed-layout pages. The script
     * conversion flag is set on the kernel singleton just before rendering. Afterwards the method
     * collects highlight links, bookmark links and the render status; on an error page, or when
     * bookmark links exist, it shades matching images and calls onClose on the callback.
     */
    final void drawPage(Bitmap overlay, Bitmap focus) {
        assert overlay != null;
        assert style != null;
        assert engine.active;
        if (isEmptyTextPage()) {
            // 空白页需要填充为黑色
            overlay.eraseColor(0xFF000000);
        } else {
            if (focus != null) {
                // The copy runs under a lock on focus and is skipped once focus has been recycled,
                // because drawing a recycled bitmap throws. In that case overlay keeps its
                // previous pixels.
                synchronized (focus) {
                    if (!focus.isRecycled()) {
                        new Canvas(overlay).drawBitmap(focus, 0, 0, null);
                    }
                }
            } else {
                overlay.eraseColor(0x00000000);
            }
        }
        final int chapterType = getBook().getChapterType(position.startPos);
        // Chapters of type 5 and 6 are shown through FullImage. Only the base fill is drawn for
        // them, and the kernel render, the link lists and the callback are skipped.
        if (chapterType == 5 || chapterType == 6) {
            return;
        }
        // 简繁转换
        BookKernel.getInstance().getKernel().setChsToCht(style.convertToTraditional);
        final DkePage page = getCurrentPage();
        assert page != null;
        if (page != null) {
            final DkFlowRenderOption buffer = new DkFlowRenderOption();
            applyRenderOptions(buffer, overlay, style);
            // Marks are cleared before the render and the highlight and bookmark lists are read
            // after it, so both lists come from the state this render left.
            engine.clearMarks();
            page.render(buffer);
            frontLinks = engine.getHighlights();
            backLinks = engine.getBookmarks();
            // The lowest bit of the status is dropped, so renderStamp is zero only when no other
            // bit is set. A non-zero stamp enables the shading below and makes drawPage(Canvas,
            // long) return 2 for expanded pages.
            renderStamp = page.checkRenderStatus() & ~1L;
            if (page instanceof DkeErrorPage || !backLinks.isEmpty()) {
                if (renderStamp != 0L
                        && getBook().getChapterType(position.startPos) != 2) {
                    final Canvas canvas = new Canvas(overlay);
                    // 在对象池中获取画笔
                    final Paint paint = (Paint) DisplayUtils.paintPool.acquire();
                    // The alpha is Math.round(12.75f) = 13 out of 255, about 5 percent black,
                    // drawn over each matched image box.
                    paint.setColor(Color.argb(Math.round(12.75f), 0, 0, 0));
                    for (LayoutNode imagelayer : backLinks) {
                        // Invisible layers are skipped only when they have a parent; an invisible
                        // layer without a parent is still shaded.
                        if (!imagelayer.isVisible() && imagelayer.getParent() != null) {
                            continue;
                        }
                        // For each layer, only the first hit-test image whose source path equals
                        // the layer's resource URI is shaded.
                        for (DkeHitTestInfo temp : hitTests) {
                            if (temp.mSrcImagePath.equals(imagelayer.getStyle().resourceUri)) {
                                canvas.drawRect(temp.mBoundingBox.toRect(), paint);
                                break;
                            }
                        }
                    }
                    // 在对象池中回收画笔
                    DisplayUtils.paintPool.release(paint);
                }
                // The callback is read into a local before the null check, and onClose is called
                // whether or not any shading was drawn.
                PageCallback close = listener;
                if (close != null) {
                    close.onClose(null, this);
                }
            }
        }
    }

    /**
     * Copies the bitmap size and the style's night color, night flags and text color into a kernel
     * render option. Chapters of type 2 always get both night flags off. A textColor of 0 leaves
     * mTextColor null instead of passing a fully transparent color, while a value such as -1
     * (opaque white, used for callout captions) is passed through.
     */
    private void applyRenderOptions(DkFlowRenderOption Bounds, Bitmap bitmap, FileEntry node) {
        Bounds.mWidth = bitmap.getWidth();//位图宽度
        Bounds.mHeight = bitmap.getHeight();//位图高度
        Bounds.mBitmap = bitmap;
        Bounds.mNightColor = new DkArgbColor(node.nightColor);
        if (getBook().getChapterType(position.startPos) != 2) {
            Bounds.mOptimizeForNight = node.optimizeForNight;
            Bounds.mOptimizeForDarkBackground = node.optimizeForDarkBackground;
        } else {
            Bounds.mOptimizeForNight = false;
            Bounds.mOptimizeForDarkBackground = false;
        }
        //设置文本颜色
        if (node.textColor == 0x00000000) {
            Bounds.mTextColor = null;
        } else {
            Bounds.mTextColor = new DkArgbColor(node.textColor);
        }
    }

    /**
     * Collects footnotes from every cell of every gallery, then from the page itself. Each note
     * records its gallery index and cell index, or -1 and -1 for page notes, and hitTestIndex uses
     * these to ignore notes of inactive cells. galleries must be loaded first, as onStart does.
     */
    private void loadFootnotes(DkePage page) {
        assert footnotes == null;
        if (span.isEmpty()) {
            footnotes = new FlowPageView$HitTestResult[0];
            return;
        }
        LinkedList<FlowPageView$HitTestResult> result = new LinkedList();
        // 逐个单元格收集画廊中的脚注
        for (int k = 0; k < galleries.length; k++) {
            // Each cell is made active in turn before its footnotes are read. The previously
            // active cell is restored after the loop, so the gallery's visible cell is unchanged.
            int curActiveCell = galleries[k].gallery.getCurActiveCell();
            for (int curCell = 0; curCell < galleries[k].gallery.getCellCount(); curCell++) {
                galleries[k].gallery.setCurActiveCell(curCell);
                DkeHitTestInfo[] dkeFootnotes = galleries[k].gallery.getFootnotes();
                assert dkeFootnotes != null;
                for (int j = 0; j < dkeFootnotes.length; j++) {
                    result.add(new FlowPageView$HitTestResult(this, dkeFootnotes[j], k, curCell));
                }
            }
            galleries[k].gallery.setCurActiveCell(curActiveCell);
        }
        // 页面本身的脚注
        DkeHitTestInfo[] dkeFootnotes = page.getFootnotes();
        assert dkeFootnotes != null;
        for (int i = 0; i < dkeFootnotes.length; i++) {
            result.add(new FlowPageView$HitTestResult(this, dkeFootnotes[i], -1, -1));
        }
        footnotes = result.toArray(new FlowPageView$HitTestResult[0]);
    }

    /**
     * Orders text boxes by the book's writing mode, so the first and last box mark the selection
     * start and end. Mode 2 puts larger right edges first and breaks ties by top; mode 1 sorts by
     * left, then top; any other mode sorts by top, then left. Example in mode 2: boxes with right
     * edges 200 and 300 come out as 300, then 200.
     */
    private void sortRects(Rect[] rects) {
        final int mode = getBook().getWritingMode();
        Arrays.sort(rects, mode == 2
                ? new Comparator<Rect>() {
            @Override
            public int compare(Rect p, Rect q) {
                // Integer.signum maps the difference to -1, 0 or 1, and negating it reverses the
                // order of the right edges.
                int sub = Integer.signum(p.right - q.right);
                if (0 == sub) {
                    sub = Integer.signum(p.top - q.top);
                } else {
                    sub = -sub;
                }
                return sub;
            }
        }
                : mode == 1
                ? new Comparator<Rect>() {
            @Override
            public int compare(Rect p, Rect q) {
                int sub = Integer.signum(p.left - q.left);
                if (0 == sub) {
                    sub = Integer.signum(p.top - q.top);
                }
                return sub;
            }
        }
                : new Comparator<Rect>() {
            @Override
            public int compare(Rect p, Rect q) {
                int sub = Integer.signum(p.top - q.top);
                if (0 == sub) {
                    sub = Integer.signum(p.left - q.left);
                }
                return sub;
            }
        });
    }

    /**
     * The page box runs from the origin to the layout width and pageHeight, and an odd width is
     * widened by one pixel: width 1079 becomes right 1080. Tile lookups in the render cache use
     * this box.
     */
    private Rect getPageBounds() {
        Rect result = new Rect(0, 0, engine.getLayout().width, pageHeight);
        // 宽度补齐为偶数
        if (0 != (result.width() % 2)) {
            result.right++;
        }
        return result;
    }

    /**
     * Fetches the kernel page afresh on every call, from chapter index startPos and page index
     * endPos of the current state.
     */
    private DkePage getCurrentPage() {
        return getBook().getPageOfChapterEx(position.startPos, position.endPos);
    }

    private DkeBook getBook() {
        return engine.getBookModel().getBook();
    }

    /**
     * Wraps each kernel gallery in a GalleryItem, once; an empty span gives an empty array.
     * loadFootnotes walks this array, so this method must run first.
     */
    private void loadGalleries(DkePage ebookPage) {
        assert galleries == null;
        if (galleries != null) {
            return;
        }
        if (span.isEmpty()) {
            galleries = new GalleryItem[0];
            return;
        }
        DkeGallery[] dkeGalleries = ebookPage.getGalleries();
        assert dkeGalleries != null;
        GalleryItem[] newGalleries = new GalleryItem[dkeGalleries.length];
        for (int i = 0; i < newGalleries.length; i++) {
            newGalleries[i] = new GalleryItem(dkeGalleries[i]);
        }
        galleries = newGalleries;
    }

    /**
     * Layout types 2, 3 and 4 count as fixed layout. drawContent paints such pages black, and
     * isEmptyTextPage uses the same test.
     */
    private boolean isPagedLayout() {
        final int layoutType = getBook().getLayoutType();
        return layoutType == 2
                || layoutType == 3
                || layoutType == 4;
    }

    /**
     * Wraps each multi-callout of the page in a CalloutGroup, once. An empty span gives an empty
     * array, so getRight returns 0.
     */
    private void loadCallouts(DkePage ebookpage) {
        assert callouts == null;
        if (callouts != null) {
            return;
        }
        if (span.isEmpty()) {
            callouts = new CalloutGroup[0];
            return;
        }
        DkeMultiCallout[] dkeCallouts = ebookpage.getMultiCallouts();
        assert dkeCallouts != null;
        CalloutGroup[] newCallouts = new CalloutGroup[dkeCallouts.length];
        for (int i = 0; i < dkeCallouts.length; i++) {
            newCallouts[i] = new CalloutGroup(dkeCallouts[i]);
        }
        callouts = newCallouts;
    }

    /**
     * Wraps each pre-text block of the page in a PreTextPage, once; an empty span gives an empty
     * array.
     */
    private void loadPreTexts(DkePage page) {
        assert preTexts == null;
        if (preTexts != null) {
            return;
        }
        if (span.isEmpty()) {
            preTexts = new PreTextPage[0];
            return;
        }
        DkePreText[] dkePreText = page.getPreTexts();
        assert dkePreText != null;
        PreTextPage[] newPreTexts = new PreTextPage[dkePreText.length];
        for (int i = 0; i < newPreTexts.length; i++) {
            newPreTexts[i] = new PreTextPage(dkePreText[i]);
        }
        preTexts = newPreTexts;
    }

    /**
     * Releases the element wrappers. Pending image work is flagged as cancelled, gallery kernels
     * and title bitmaps are recycled, and GIFs are deactivated. fullImage, imageHits, galleries,
     * footnotes and preTexts are set to null, while callouts and gifs keep their arrays after
     * being cancelled.
     */
    private void releaseResources() {
        if (fullImage != null) {
            fullImage.cancel();
            fullImage = null;
        }
        if (imageHits != null) {
            for (FlowPageView$HitTestLink link : imageHits) {
                link.cancel();
            }
            imageHits = null;
        }
        if (galleries != null) {
            for (GalleryItem gallery : galleries) {
                gallery.release();
            }
            galleries = null;
        }
        if (callouts != null) {
            for (CalloutGroup callout : callouts) {
                callout.cancel();
            }
        }
        if (gifs != null) {
            for (GifItem gif : gifs) {
                gif.deactivate();
            }
        }
        if (footnotes != null) {
            footnotes = null;
        }
        if (preTexts != null) {
            preTexts = null;
        }
    }

    // 计算该位置在全书中的页序号：之前各章节页数之和加上章内页号
    private long computeCharOffset(RenderState position) {
        // Sums the page counts of all chapters before startPos and adds the page index endPos.
        // Example: chapters of 10 and 12 pages, position at chapter 2 page 3, gives 10 + 12 + 3 =
        // 25, shown as 26 in the footer. Only valid once engine.getValue() is non-negative.
        assert position != null && engine.getValue() >= 0;
        long result = 0;
        for (long chunk = 0; chunk < position.startPos; chunk++) {
            result += engine.chunks[(int) chunk].length;
        }
        result += position.endPos;
        return result;
    }

    /**
     * Wraps each media object of the page in a MediaItem, once; an empty span gives an empty
     * array, so getTop returns 0. Building a MediaItem opens its streams and decodes its posters
     * on the current thread.
     */
    private void loadMedias(DkePage page) {
        assert medias == null;
        if (medias != null) {
            return;
        }
        if (span.isEmpty()) {
            medias = new MediaItem[0];
            return;
        }
        DkeHitTestInfo[] dkeMedias = page.getMedias();
        assert dkeMedias != null;
        MediaItem[] newMedias = new MediaItem[dkeMedias.length];
        for (int i = 0; i < newMedias.length; i++) {
            newMedias[i] = new MediaItem(dkeMedias[i]);
        }
        medias = newMedias;
    }

    /**
     * Builds the tappable image list from hitTests, which onStart sets beforehand. For chapter
     * types 5 and 6 with any image, the first image becomes fullImage and the list stays empty.
     * Otherwise only objects of type 2, 3 or 5 become links, in page order.
     */
    private void loadHitTests(DkePage page) {
        assert imageHits == null;
        if (imageHits != null) {
            return;
        }
        if (span.isEmpty()) {
            imageHits = new FlowPageView$HitTestLink[0];
            return;
        }

        int chapterType = getBook().getChapterType(position.startPos);
        if (chapterType == 5 || chapterType == 6) {
            if (hitTests.length > 0) {
                // 整章为单张图片时只使用第一张图片
                fullImage = new FullImage(hitTests[0], chapterType);
                imageHits = new FlowPageView$HitTestLink[0];
                return;
            }
        }

        ArrayList<FlowPageView$HitTestLink> hitLinks = new ArrayList<FlowPageView$HitTestLink>(hitTests.length);
        for (int i = 0; i < hitTests.length; i++) {
            if (hitTests[i].mObjType == 2
                    || hitTests[i].mObjType == 3
                    || hitTests[i].mObjType == 5) {
                FlowPageView$HitTestLink link = new FlowPageView$HitTestLink(this, hitTests[i]);
                hitLinks.add(link);
            }
        }
        imageHits = hitLinks.toArray(new FlowPageView$HitTestLink[0]);
    }

    /**
     * Returns the first gallery whose page rectangle contains the point, or null. locate and
     * hitTestTextRange use it to route hits into a gallery.
     */
    private GalleryItem findGalleryAt(Point p) {
        assert galleries != null;
        for (int i = 0; i < galleries.length; i++) {
            if (galleries[i].boundary.contains(p.x, p.y)) {
                return galleries[i];
            }
        }
        return null;
    }

    // 准备绘制下一帧所需的缓存任务
    private Tile createPrefetchTask() {
        // Reuses a cached tile only when it fits the page box exactly at scale 1 (score
        // Integer.MAX_VALUE). Otherwise a new tile is created with a PrefetchTileListener for this
        // view. Both paths call release on the tile before returning it, and drawPage(Canvas,
        // long) keeps the result in secondaryRender.
        final Rect bounds = getPageBounds();
        Tile result = renderPool.acquire(
                engine, span, bounds, style, 1, getCachedBitmap());
        if (null != result) {
            renderPool.release(result);
            if (Integer.MAX_VALUE == result.matchScore(bounds, 1.0f)) {
                return result;
            }
        }
        result = renderPool.create(engine, span, bounds, style, 1, getCachedBitmap(),
                new PrefetchTileListener(this));
        renderPool.release(result);
        return result;
    }

    /**
     * Returns the full view bounds only for a rendered stuffing page, and an empty rectangle in
     * every other case. isExpanded treats an empty result as meaning the page is not a stuffing
     * page.
     */
    @Override
    public Rect getContentBounds() {
        Logger.getInstance().checkThread(getThread());
        if (!isRendered()) {
            return new Rect(0, 0, 0, 0);
        }
        if (span.isEmpty()) {
            return new Rect(0, 0, 0, 0);
        }
        if ((getCurrentPage() instanceof DkeStuffingPage)) {
            return getBounds();
        }
        return new Rect(0, 0, 0, 0);
    }

    /**
     * Returns the number of frames on the kernel page, not an index; columnAt iterates frames 0 to
     * this count minus one. Returns 0 before rendering.
     */
    @Override
    public int getPageIndex() {
        if (!isRendered()) {
            return 0;
        }
        return (int) getCurrentPage().getFrameCount();
    }

    // 阻塞等待排版完成
    @Override
    public boolean isReady() {
        Logger.getInstance().checkThread(getThread());
        if (isRendered()) {
            return true;
        }
        // Polls every 50 ms until onStart sets ready, the state is cancelled, or the engine
        // becomes inactive or blocked. Any getter that calls isReady can therefore stall its
        // thread until layout finishes. Exceptions from sleep, including interruption, are ignored
        // and the loop continues.
        while (!ready && !position.isCancelled() && engine.active && !engine.isBlocked()) {
            try {
                Thread.sleep(50);
            } catch (Throwable t) {
            }
        }
        return isRendered();
    }

    /**
     * A page counts as blank only once its state is cancelled, which release does and onEnd
     * expects.
     */
    @Override
    public boolean isBlank() {
        Logger.getInstance().checkThread(getThread());
        return position.isCancelled();
    }

    @Override
    public boolean isRendered() {
        Logger.getInstance().checkThread(getThread());
        return !position.isCancelled() && ready;
    }

    /**
     * Cancels layout and frees the page; a second call returns at once because the state is
     * already cancelled. If onStart's main-thread runnable has not run yet, loaded is still false,
     * and that runnable frees the resources when it sees the cancellation.
     */
    @Override
    public void release() {
        Logger.getInstance().checkThread(getThread());
        if (position.isCancelled()) {
            return;
        }
        position.cancel();
        if (loaded) {
            releaseResources();
            ready = false;
        }
        onDetach();
        // removeObserver undoes the addObserver that onStart makes when the page count is unknown.
        // The thread token added by the constructor is removed here.
        engine.removeObserver(this);
        engine.removeToken(UiThread.current());
    }

    /**
     * Returns the page's plain text after waiting for layout through isReady, or an empty string
     * when layout does not complete.
     */
    @Override
    public String getTitle() {
        Logger.getInstance().checkThread(getThread());
        if (isReady()) {
            return getCurrentPage().getTextContent();
        }
        return "";
    }

    /**
     * Converts the same text to traditional script when the style asks for it.
     */
    @Override
    public String getSubtitle() {
        Logger.getInstance().checkThread(getThread());
        assert isRendered();
        return style.convertToTraditional ? DkUtils.chs2chtText(getTitle()) : getTitle();
    }

    /**
     * Completes and forgets both tiles, so the next draw picks fresh ones from the pool. Called
     * before a style change, when refreshCache reports stale content, and on release.
     */
    @Override
    protected void onDetach() {
        if (primaryRender != null) {
            renderPool.complete(primaryRender);
            primaryRender = null;
        }
        if (secondaryRender != null) {
            renderPool.complete(secondaryRender);
            secondaryRender = null;
        }
    }

    /**
     * Converts each kernel character position on the page into an anchor built from its chapter,
     * paragraph and atom indices. The result is empty when layout does not complete or the span is
     * empty.
     */
    public FlowPosition[] getCharPositions3() {
        Logger.getInstance().checkThread( getThread());
        if (!isReady()) {
            return new FlowPosition[0];
        }
        if (span.isEmpty()) {
            return new FlowPosition[0];
        }
        DkFlowPosition[] dkePositions = getCurrentPage().getCharPositions();
        FlowPosition[] result = new FlowPosition[dkePositions.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = MarketUrls.createAnchor(dkePositions[i].mChapterIndex, dkePositions[i].mParaIndex, dkePositions[i].mAtomIndex);
        }
        return result;
    }

    /**
     * Combines the engine's chapter-level links for startPos with the page links collected by the
     * last bitmap render, chapter links first.
     */
    @Override
    public List<LayoutNode> getChapters() {
        Logger.getInstance().checkThread(getThread());
        if (!isReady()) {
            return Collections.emptyList();
        }
        List<LayoutNode> parentLinks = engine.getChapterFrontLinks(position.startPos);
        List<LayoutNode> childLinks = frontLinks;
        ArrayList<LayoutNode> links = new ArrayList<LayoutNode>(
                parentLinks.size() + childLinks.size());
        links.addAll(parentLinks);
        links.addAll(childLinks);
        return links;
    }

    /**
     * The same merge as getChapters, using the engine's chapter back links and the bookmark links
     * from the last render.
     */
    @Override
    public List<LayoutNode> getFootnotes() {
        Logger.getInstance().checkThread(getThread());
        if (!isReady()) {
            return Collections.emptyList();
        }
        List<LayoutNode> parentLinks = engine.getChapterBackLinks(position.startPos);
        List<LayoutNode> childLinks = backLinks;
        ArrayList<LayoutNode> links = new ArrayList<LayoutNode>(
                parentLinks.size() + childLinks.size());
        links.addAll(parentLinks);
        links.addAll(childLinks);
        return links;
    }

    /**
     * Asks the book whether the current chapter is a DRM chapter; false before rendering.
     */
    public boolean isDrmChapter() {
        if (!isRendered()) {
            return false;
        }
        return getBook().isDrmChapter(position.startPos);
    }

    /**
     * Returns the image array set in onStart; null before then.
     */
    public DkeHitTestInfo[] getHitTests() {
        return hitTests;
    }

    // 查找点击位置附近的脚注，画廊内的脚注只在其单元格处于活动状态时有效
    @Override
    public int hitTestIndex(Point p, int eps) {
        // The point is widened to a square of half-size eps; p (100, 100) with eps 8 tests 92 to
        // 108 on both axes. A note with a negative startIndex belongs to the page; otherwise its
        // endIndex must equal the active cell of galleries[startIndex]. The first match in array
        // order wins, and gallery notes come before page notes.
        Logger.getInstance().checkThread(getThread());
        if (!isRendered()) {
            return -1;
        }
        for (int i = 0; i < footnotes.length; i++) {
            if ((footnotes[i].startIndex < 0 || footnotes[i].endIndex == galleries[footnotes[i].startIndex].getId())
                    && footnotes[i].boundingBox.intersects(p.x - eps, p.y - eps, p.x + eps, p.y + eps)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index of the first gallery that encloses both ends of the range, or -1.
     */
    @Override
    public int indexOf(Range range) {
        Logger.getInstance().checkThread(getThread());
        if (!isRendered()) {
            return -1;
        }
        for (int i = 0; i < galleries.length; i++) {
            if (galleries[i].containsRange(range)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Any element owned by this page is given the whole view rectangle; other items, and
     * unrendered pages, get an empty Rect.
     */
    @Override
    public Rect boundsOf(PageItem item) {
        Logger.getInstance().checkThread(getThread());
        if (!isRendered()) {
            return new Rect();
        }
        if (containsItem(item)) {
            return new Rect(0, 0, getBounds().width(), getBounds().height());
        }
        return new Rect();
    }

    @Override
    public Range rangeBetween(Point a, Point b) {
        return createRangeBetween(a, b);
    }

    /**
     * Tests for a link at the point, preferring a gallery under the point. When a gallery is hit,
     * the page itself is not tested even if the gallery has no link there. Only links of type 1
     * produce a LinkItem; other types and misses give null.
     */
    @Override
    public DocumentSource locate(Point p) {
        Logger.getInstance().checkThread(getThread());
        DkeLinkInfo linkInfo = null;
        if (!isRendered() || span.isEmpty()) {
            return null;
        }
        final GalleryItem gallery = findGalleryAt(p);
        if (gallery != null) {
            DkPos pos = new DkPos();
            pos.mX = p.x;
            pos.mY = p.y;
            linkInfo = gallery.gallery.hitTestLink(pos);
            return (linkInfo != null && linkInfo.mLinkType == 1) ? new LinkItem(linkInfo) : null;
        }
        DkPos pos = new DkPos();
        pos.mX = p.x;
        pos.mY = p.y;
        linkInfo = getCurrentPage().hitTestLink(pos);
        return (linkInfo != null && linkInfo.mLinkType == 1) ? new LinkItem(linkInfo) : null;
    }

    /**
     * Fixed-layout pages get a black fill over whatever the base class drew.
     */
    @Override
    protected void drawContent(Canvas canvas) {
        super.drawContent(canvas);
        if (engine.getBookModel() != null && isPagedLayout()) {
            canvas.drawColor(0xFF000000);
        }
    }

    /**
     * Runs first on a pool thread and then posts last to the UI thread, so last starts only after
     * first has returned; either may be null.
     */
    @Override
    public void animate(Runnable first, Runnable last) {
        Logger.getInstance().checkThread(getThread());
        final Runnable post = first;
        final Runnable pre = last;
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (post != null) {
                    post.run();
                }
                if (pre != null) {
                    UiThread.post(pre);
                }
            }
        });
    }

    /**
     * Receives the finished layout state and prepares everything the getters and drawing need.
     * Results are published by setting ready and then posting a runnable to the main thread. The
     * method ends by removing the token the constructor added for this view.
     */
    @Override
    public void onStart(RenderState position) {
        assert engine != null && engine.active;
        assert span != null && span.isNotEnd();
        this.position = position;
        // 书籍总页数已知时才能计算页序号
        if (engine.getValue() >= 0) {
            charOffset = computeCharOffset(this.position);
        } else {
            engine.addObserver(this);
        }
        DkePage ebookpage = null;
        // A cancelled state or an empty span leaves ebookpage null, which sends the method to the
        // branch that fills every array with an empty one.
        if (!this.position.isCancelled() && !this.span.isEmpty()) {
            ebookpage = getCurrentPage();
            dummyPage = ebookpage instanceof DkeDummyPage;
            // A DkeErrorPage counts as an error page only when the chapter pack URI differs from a
            // fixed string resource.
            if (ebookpage instanceof DkeErrorPage
                    && !TextUtils.equals(getBook().getChapterPackUri(this.position.startPos), Strings.getString(""))) {
                errorPage = true;
            } else {
                errorPage = false;
            }
            stuffingPage = ebookpage instanceof DkeStuffingPage;
            // When the page elements are not yet built, element kinds 5, 13, 14, 7 and 20 are
            // marked invisible first, and then the elements are built.
            if (!ebookpage.checkPageElements()) {
                ebookpage.setInvisible(5);
                ebookpage.setInvisible(13);
                ebookpage.setInvisible(14);
                ebookpage.setInvisible(7);
                ebookpage.setInvisible(20);
                ebookpage.buildPageElements();
            }
            if (engine.getLayout().visible &&
                    ebookpage.getPageHeight() > 0) {
                pageHeight = (int) ebookpage.getPageHeight();
            }
        }
        // Content is collected only when the style does not hide it. The load order matters:
        // loadHitTests reads hitTests, and loadFootnotes walks galleries, so each runs after what
        // it reads.
        if (ebookpage != null && !style.hideContent) {
            final DkeHitTestInfo[] images = ebookpage.getImages();
            hitTests = images;
            if (!span.isEmpty()) {
                // A prefetch tile is requested right away, so it can already be loading when the
                // first frame is drawn.
                assert secondaryRender == null;
                if (secondaryRender == null) {
                    secondaryRender = createPrefetchTask();
                }
            }
            loadInteractiveGifs(ebookpage);
            loadCallouts(ebookpage);
            loadGalleries(ebookpage);
            loadHitTests(ebookpage);
            loadFootnotes(ebookpage);
            loadMedias(ebookpage);
            loadPreTexts(ebookpage);
        } else {
            // Without a page, every array is made empty rather than left null, so count getters
            // and loops in drawing and hit tests still work. headerText becomes empty, so drawPage
            // does no title lookup.
            hitTests = new DkeHitTestInfo[0];
            headerText = "";
            imageHits = new FlowPageView$HitTestLink[0];
            galleries = new GalleryItem[0];
            callouts = new CalloutGroup[0];
            footnotes = new FlowPageView$HitTestResult[0];
            medias = new MediaItem[0];
            gifs = new GifItem[0];
            preTexts = new PreTextPage[0];
        }

        // ready is set before the runnable is posted, so isReady callers stop waiting even before
        // the main thread runs it.
        ready = true;
        postToMain(new Runnable() {
            @Override
            public void run() {
                // If release ran before this runnable, loaded was still false and release skipped
                // freeing; this cancellation check does the freeing instead and clears ready.
                loaded = true;
                if (FlowPageView.this.position.isCancelled()) {
                    releaseResources();
                    ready = false;
                }
                PageCallback receiver = listener;
                if (receiver != null) {
                    receiver.onOpen(null, FlowPageView.this);
                }
                invalidateSelf();
            }
        });
        // Balances addToken(this) from the constructor.
        engine.removeToken(FlowPageView.this);
    }

    /**
     * When mask is positive, the page number is recomputed from the current position. The footer
     * strings were left null while charOffset was -1, so the next draw builds them. The redraw is
     * posted to the main thread and skipped once the page is blank.
     */
    @Override
    public void onProgress(ViewState style, long base, long mask) {
        if (mask > 0 && position != null) {
            charOffset = computeCharOffset(position);
        }
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (!isBlank()) {
                    invalidateSelf();
                }
            }
        });
    }

    /**
     * Applies a new style: tiles made with the old style are dropped, gallery titles are
     * re-rendered, and a redraw is requested. The argument is cast, so it must be a FileEntry.
     */
    @Override
    public void setViewport(LayoutInfo style) {
        Logger.getInstance().checkThread(getThread());
        onDetach();
        this.style = (FileEntry) style;
        if (galleries != null) {
            for (GalleryItem gallery : galleries) {
                gallery.renderTitles();
            }
        }
        invalidateSelf();
    }


    /**
     * Hands the current tile back to the pool, with finish(tile, true) when inverted and release
     * otherwise. In both cases primaryRender is cleared, so the next draw acquires a tile again.
     */
    @Override
    public void setInverted(boolean inverted) {
        Logger.getInstance().checkThread(getThread());
        if (primaryRender != null) {
            if (inverted) {
                renderPool.finish(primaryRender, true);
            } else {
                renderPool.release(primaryRender);
            }
            primaryRender = null;
        }
    }

    /**
     * Reports whether the kernel page is a DkeDummyPage, after waiting for layout.
     */
    @Override
    public boolean isStart() {
        Logger.getInstance().checkThread( getThread());
        if (!isReady()) {
            return false;
        }
        return dummyPage;
    }

    /**
     * Draws the page from cached tiles. It returns 1 when a fully fitting tile was drawn; 2 when
     * it fell back to drawContent, or when an expanded page has a non-zero render stamp; and 3
     * when a tile that does not fully fit was drawn and a redraw was queued. Header and footer
     * text follow unless the page is expanded or the engine is blocked.
     */
    @Override
    protected int drawPage(Canvas canvas, long time) {
        assert span != null;

        // Until onStart's runnable has run on the main thread, only drawContent is drawn.
        if (!loaded) {
            drawContent(canvas);
            return 2;
        }
        // An empty span shows the style's drawable stretched over the view and returns 1.
        if (span.isEmpty()) {
            this.style.drawable.setBounds(0, 0,
                    getBounds().width(), getBounds().height());
            this.style.drawable.draw(canvas);
            return 1;
        }

        final Rect bounds = getPageBounds();
        // refreshCache is called on every frame, and both tiles are dropped when it returns true.
        if (refreshCache()) {
            onDetach();
        }
        // A tile is dropped when it was made for another style or cached bitmap, is already done,
        // or does not fit the page box at all (score 0).
        if (primaryRender != null
                && (primaryRender.getFormat() != style || primaryRender.getToken() != getCachedBitmap()
                || primaryRender.isDone() || primaryRender.matchScore(bounds, 1.0f) == 0)) {
            renderPool.complete(primaryRender);
            primaryRender = null;
        }
        if (secondaryRender != null
                && (secondaryRender.getFormat() != style || secondaryRender.getToken() != getCachedBitmap()
                || secondaryRender.isDone() || secondaryRender.matchScore(bounds, 1.0f) == 0)) {
            renderPool.complete(secondaryRender);
            secondaryRender = null;
        }

        // Without a tile, a matching one is taken from the pool, which may return null.
        if (null == primaryRender) {
            primaryRender = renderPool.acquire(engine, span, bounds, style, 1, getCachedBitmap());
        } else {
            // 当前缓存不够完美时尝试从缓存中取得更好的结果
            final int score = primaryRender.matchScore(bounds, 1.0f);

            // An imperfect tile is swapped only for a pool tile that scores at least one higher
            // and is already loaded. A better tile that is still loading is handed back with
            // release.
            if (score < Integer.MAX_VALUE) {
                Tile better = renderPool.acquireWithScore(
                        engine, span, bounds, style, 1, getCachedBitmap(), score + 1);
                if (better != null) {
                    if (better.isLoaded()) {
                        assert !better.isDone();
                        renderPool.complete(primaryRender);
                        primaryRender = better;
                    } else {
                        renderPool.release(better);
                    }
                }
            }
        }

        int ret;
        boolean perfect;
        // perfect means the tile matches the page box exactly at scale 1. If the tile cannot draw,
        // drawContent is used instead.
        if (primaryRender != null) {
            perfect = primaryRender.matchScore(bounds, 1.0f) == Integer.MAX_VALUE;
            if (!primaryRender.draw(canvas, 0, 0, 1.0f)) {
                drawContent(canvas);
                ret = 2;
            } else if (!perfect) {
                invalidateSelf();
                ret = 3;
            } else if (isExpanded() && renderStamp != 0) {
                ret = 2;
            } else {
                ret = 1;
            }
        } else {
            drawContent(canvas);
            perfect = false;
            ret = 2;
        }

        // The prefetch slot is cleared when it holds the tile now drawn or has finished loading. A
        // new prefetch starts only while the drawn result is imperfect: a primary score below
        // MAX_VALUE with no secondary starts createPrefetchTask.
        if (secondaryRender == primaryRender) {
            secondaryRender = null;
        }
        if (secondaryRender != null && secondaryRender.isLoaded()) {
            secondaryRender = null;
        }
        if (secondaryRender == null && !perfect) {
            secondaryRender = createPrefetchTask();
        }

        if (!isExpanded() && !engine.isBlocked()) {
            paint.setTextSize(style.textSize);
            OutlineTree toc = engine.getBookModel().getOutline();

            // 页眉
            if (engine.getLayout().padding.top >= style.textSize) {
                // The header is drawn only when the top padding is at least the style's text size.
                // Its title defaults to the book title and switches to the outline node found
                // after the span, unless that node's destination is exactly the page start. It is
                // computed once and converted to traditional script when asked.
                if (style.showTitle && headerText == null) {
                    headerText = toc.getTitle();
                    OutlineNode hierarchy = toc.findNodeAfter(span);
                    if (hierarchy != null
                            && !hierarchy.getDestination().equals(span.getStartAnchor())) {
                        headerText = hierarchy.getTitle();
                    }
                    if (style.convertToTraditional) {
                        headerText = DkUtils.chs2chtText(headerText);
                    }
                }
                // 书名与章节标题按长度分配页眉宽度
                float lentitle = 0;
                if (style.showPageText) {
                    lentitle = toc.getTitle().length();
                }
                float lenheader = 0;
                if (style.showTitle &&
                        !TextUtils.isEmpty(headerText)) {
                    if (style.showPageText) {
                        if (headerText != toc.getTitle()) {
                            lenheader = headerText.length();
                        }
                    } else {
                        lenheader = headerText.length();
                    }
                }
                // The text width between the paddings is split in proportion to the title lengths.
                // Example: book title 6 characters, chapter title 10, width 800 gives round(800 *
                // 6 / 16) = 300 for the book title and 500 for the chapter; a part shorter than
                // one character is not drawn.
                final int textwidth = getBounds().width() - (getLayoutInfo().padding.left + getLayoutInfo().padding.right);
                if (0 <= Float.compare(lentitle, 1)) {
                    drawHeaderText(canvas, toc.getTitle(), Gravity.LEFT
                            , Math.round(textwidth * lentitle / (lentitle + lenheader)), paint);
                }

                if (0 <= Float.compare(lenheader, 1)) {
                    // The chapter part is left-aligned only when right alignment is on and the
                    // book title is hidden; otherwise it sits on the right.
                    drawHeaderText(canvas, headerText, (style.alignRight
                            && !style.showPageText) ? Gravity.LEFT : Gravity.RIGHT
                            , Math.round(textwidth * lenheader / (lentitle + lenheader)), paint);
                }
            }

            // 页脚
            if (engine.getLayout().padding.bottom >= style.textSize) {
                // The footer is drawn only when the bottom padding is at least the style's text
                // size. The progress text formats the page number charOffset + 1, counted from
                // one, with the total page count from engine.getValue().
                if (progressText == null && charOffset >= 0) {
                    progressText = String.format(Strings.getString(""),
                            charOffset + 1,
                            engine.getValue());
                }
                if (footerText == null && charOffset >= 0) {
                    // 本章剩余页数，再加上同一目录项内后续章节的页数
                    long pageNumber = engine.getChapterPageCount(position.startPos) - position.endPos;
                    OutlineTree tree = toc;
                    NativeTocNode node = (NativeTocNode) tree.findNodeAfter(span);
                    // Worked example: chapter 4 has 20 pages and this is page 5, so 15 pages
                    // remain. If the next outline node starts at chapter 7, the counts of chapters
                    // 5 and 6 are added. For the last node, lastPage is its chapter + 1, so only
                    // chapters from startPos + 1 up to that chapter are added.
                    if (node != null) {
                        long lastPage = 0;
                        NativeTocNode tempNode = (NativeTocNode) tree.findNext(node);
                        if (tempNode == null) {
                            lastPage = node.getChapterIndex() + 1;
                        } else {
                            lastPage = tempNode.getChapterIndex();
                        }
                        for (long page = position.startPos + 1; page < lastPage; page++) {
                            pageNumber += engine.getChapterPageCount(page);
                        }
                    }

                    // The style's page-number format is used when set, otherwise a string
                    // resource; the result is computed once and cached.
                    String pagePattern = !TextUtils.isEmpty(style.pageNumberFormat)
                            ? style.pageNumberFormat : Strings.getString("");
                    footerText = String.format(pagePattern, pageNumber);
                }

                if (style.showPageNumber && footerText != null) {
                    drawFooterText(canvas, footerText, Gravity.RIGHT, paint);
                }

                if (!TextUtils.isEmpty(progressText)) {
                    final PageDescriptor padding = getLayoutInfo();
                    final LayoutInfo viewport = getViewport();
                    final Rect position = (Rect) DisplayUtils.rectPool.acquire();
                    final Rect temp = (Rect) DisplayUtils.rectPool.acquire();
                    // The progress box spans the bottom padding band. With right alignment and a
                    // visible page number, its right edge is pulled left by the page number's
                    // width plus 10 dp so the two texts do not overlap.
                    position.set(padding.padding.left, getBounds().height() - padding.padding.bottom
                            , (getBounds().width() - padding.padding.right) - (style.alignRight && style.showPageNumber && footerText != null ?
                            DisplayUtils.measureText(temp, paint, footerText
                                    , getBounds().width()-padding.padding.right).width() + DisplayUtils.dipToPx(DkApp.get().getTopActivity(),10):0)
                            , getBounds().height() - padding.padding.bottom + viewport.textSize);
                    DisplayUtils.drawText(canvas, progressText, position,
                            Gravity.CENTER_VERTICAL | (style.alignRight ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL), paint);
                    // Both rectangles go back to the shared pool after use.
                    DisplayUtils.rectPool.release(temp);
                    DisplayUtils.rectPool.release(position);
                }
            }
        }
        return ret;
    }

    /**
     * Returns an unchanged copy of the rectangle; expandRect does the same.
     */
    @Override
    public Rect intersectRect(Rect rect) {
        Logger.getInstance().checkThread(getThread());
        return new Rect(rect);
    }

    /**
     * Clips the range to this page's range and asks the kernel page for the text between the two
     * flow positions. Returns an empty string while layout is not ready. The intersection is cast,
     * so it must be a SelectionRange.
     */
    @Override
    public String textOf(Range range) {
        Logger.getInstance().checkThread(getThread());
        assert range != null;
        if (!isReady()) {
            return "";
        }
        DkePage page = getCurrentPage();
        SelectionRange firstRange = (SelectionRange) range.intersect(getRange());

        return page.getTextContentOfRange(firstRange.getStart2().toFlowPosition(getBook()),
                firstRange.getEnd2().toFlowPosition(getBook()));
    }

    @Override
    public Range toRange(Point p) {
        return hitTestTextRange(p);
    }

    /**
     * Asks the kernel page for the selection between two points and turns its first two positions
     * into an anchor range. An unrendered page, an empty span or fewer than two positions give an
     * empty SelectionRange. Unlike hitTestTextRange, this path ignores galleries and does not clip
     * to the page range.
     */
    public SelectionRange createRangeBetween(Point a, Point b) {
        Logger.getInstance().checkThread(getThread());
        if (!isRendered() || span.isEmpty()) {
            return new SelectionRange();
        }
        final DkPos start = new DkPos(a.x, a.y);
        final DkPos end = new DkPos(b.x, b.y);
        DkFlowPosition[] range = getCurrentPage().getSelectionRange(start, end);
        if (range.length < 2) {
            return new SelectionRange();
        }
        return MarketUrls.createAnchorRange(
                MarketUrls.createAnchor(range[0].mChapterIndex, range[0].mParaIndex, range[0].mAtomIndex),
                MarketUrls.createAnchor(range[1].mChapterIndex, range[1].mParaIndex, range[1].mAtomIndex));
    }

    /**
     * Called with a cancelled state. ready is cleared at once, and the main thread frees resources
     * and redraws. The method also balances the constructor's addToken(this).
     */
    @Override
    public void onEnd(RenderState position) {
        assert this.position.isCancelled();
        ready = false;
        postToMain(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                releaseResources();
                invalidateSelf();
            }
        });
        engine.removeToken(FlowPageView.this);
    }

    /**
     * Reports whether the kernel page is a DkeStuffingPage, after waiting for layout.
     */
    @Override
    public boolean isEnd() {
        if (!isReady()) {
            return false;
        }
        return stuffingPage;
    }

    /**
     * Compares by identity against fullImage, the image links, galleries, callouts and GIFs;
     * media, footnote and pre-text wrappers are not checked. boundsOf relies on it.
     */
    public boolean containsItem(PageItem item) {
        Logger.getInstance().checkThread(getThread());
        if (!isRendered()) {
            return false;
        }
        if (null == item) {
            return false;
        }
        if (fullImage == item) {
            return true;
        }
        if (imageHits != null) {
            for (FlowPageView$HitTestLink link : imageHits) {
                if (link == item) {
                    return true;
                }
            }
        }
        if (galleries != null) {
            for (GalleryItem gallery : galleries) {
                if (gallery == item) {
                    return true;
                }
            }
        }
        if (callouts != null) {
            for (CalloutGroup callout : callouts) {
                if (callout == item) {
                    return true;
                }
            }
        }
        if (gifs != null) {
            for (GifItem gif : gifs) {
                if (gif == item) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Index of the first image link whose page box contains the point, usable with getLinkAt and
     * getRowBounds, or -1.
     */
    @Override
    public int charIndexAt(Point point) {
        Logger.getInstance().checkThread(getThread());
        if (!isRendered()) {
            return -1;
        }
        for (int i = 0; i < imageHits.length; i++) {
            if (imageHits[i].bounds.contains(point.x, point.y)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Rect expandRect(Rect rect) {
        Logger.getInstance().checkThread(getThread());
        return new Rect(rect);
    }

    /**
     * Text of the range from textOf, converted to traditional script when the style asks for it.
     */
    @Override
    public String extractText(Range range) {
        Logger.getInstance().checkThread(getThread());
        assert isRendered();
        return style.convertToTraditional ? DkUtils.chs2chtText(textOf(range))
                : textOf(range);
    }

    /**
     * Valid indices run from 0 to getHeight() - 1; returns null while layout is not ready.
     */
    @Override
    public ExtendedPageItem getLinkAt(int index) {
        Logger.getInstance().checkThread(getThread());
        if (!isReady()) {
            return null;
        }
        return imageHits[index];
    }

    /**
     * Index of the first gallery whose page rectangle contains the point, or -1; the index fits
     * getTile and getCaretBounds.
     */
    @Override
    public int lineAt(Point point) {
        Logger.getInstance().checkThread(getThread());
        if (!isRendered()) {
            return -1;
        }
        for (int i = 0; i < galleries.length; i++) {
            if (galleries[i].boundary.contains(point.x, point.y)) {
                return i;
            }
        }
        return -1;
    }

    // 是否为错误页
    @Override
    public boolean isNotEnd() {
        Logger.getInstance().checkThread(getThread());
        if (!isReady()) {
            return false;
        }
        return errorPage;
    }

    // 当前章节序号
    public long isFinite() {
        return position.startPos;
    }

    /**
     * Index of the first media object whose box contains the point, for getPageAt and
     * getWordBounds, or -1.
     */
    @Override
    public int wordAt(Point point) {
        Logger.getInstance().checkThread(getThread());
        if (!isRendered()) {
            return -1;
        }
        for (int i = 0; i < medias.length; i++) {
            if (medias[i].bounds.contains(point.x, point.y)) {
                return i;
            }
        }
        return -1;
    }

    // 章内页号
    public long isUnbounded() {
        return position.endPos;
    }

    /**
     * Footnote wrapper for the index that hitTestIndex returns.
     */
    @Override
    public RendererProvider getAnnotationAt(int index) {
        Logger.getInstance().checkThread(getThread());
        if (!isReady()) {
            return null;
        }
        return footnotes[index];
    }

    /**
     * Union of the kernel text boxes of the range, with coordinates rounded to whole pixels. A
     * range lying wholly inside a gallery is measured by that gallery. An empty range, empty span
     * or unrendered page gives an empty Rect. getPadding uses the bottom of the result.
     */
    @Override
    public Rect boundsOfRange(Range range) {
        Logger.getInstance().checkThread( getThread());
        assert isRendered();
        assert range != null;
        if (!isRendered()) {
            return new Rect();
        }
        if (span.isEmpty()) {
            return new Rect();
        }
        if (range == null || range.isEmpty()) {
            return new Rect();
        }

        final SelectionRange mark = (SelectionRange) range;
        final GalleryItem gallery = findGalleryForRange(mark);
        if (null != gallery) {
            final DkBox[] range2 = gallery.gallery.getTextRects(
                    mark.getStart2().toFlowPosition(getBook()),
                    mark.getEnd2().toFlowPosition(getBook()));
            final Rect result = new Rect();
            for (int i = 0; i < range2.length; i++) {
                result.union(new Rect(Math.round(range2[i].mX0),
                        Math.round(range2[i].mY0),
                        Math.round(range2[i].mX1),
                        Math.round(range2[i].mY1)));
            }
            return result;
        }
        final DkBox[] ret = getCurrentPage().getTextRects(
                mark.getStart2().toFlowPosition(getBook()),
                mark.getEnd2().toFlowPosition(getBook()));
        final Rect result = new Rect();
        for (int i = 0; i < ret.length; i++) {
            result.union(new Rect(
                    Math.round(ret[i].mX0), Math.round(ret[i].mY0),
                    Math.round(ret[i].mX1), Math.round(ret[i].mY1)));
        }
        return result;
    }

    /**
     * Only index 0 maps to the whole-chapter image; other indices, or pages without one, give
     * null.
     */
    @Override
    public RenderedItem getCharAt(int index) {
        return (index == 0) ? fullImage : null;
    }

    /**
     * Like boundsOfRange, but keeps each box and sorts them with sortRects. Index 0 and the last
     * index are then the selection start and end for getPointsOf and getPointsForRange.
     */
    @Override
    public Rect[] getRects(Range range) {
        Logger.getInstance().checkThread( getThread());
        assert isRendered();
        assert range != null;
        if (!isReady()) {
            return new Rect[0];
        }
        if (span.isEmpty()) {
            return new Rect[0];
        }
        if (range == null || range.isEmpty()) {
            return new Rect[0];
        }
        final SelectionRange mark = (SelectionRange) range;
        final GalleryItem gallery = findGalleryForRange(mark);
        if (null != gallery) {
            final DkBox[] range2 = gallery.gallery.getTextRects(
                    mark.getStart2().toFlowPosition(getBook()),
                    mark.getEnd2().toFlowPosition(getBook()));
            final Rect[] result = new Rect[range2.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = new Rect(Math.round(range2[i].mX0),
                        Math.round(range2[i].mY0),
                        Math.round(range2[i].mX1),
                        Math.round(range2[i].mY1));
            }
            sortRects(result);
            return result;
        }
        DkBox[] ret = getCurrentPage().getTextRects(
                mark.getStart2().toFlowPosition(getBook()),
                mark.getEnd2().toFlowPosition(getBook()));
        Rect[] result = new Rect[ret.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = new Rect(
                    Math.round(ret[i].mX0), Math.round(ret[i].mY0),
                    Math.round(ret[i].mX1), Math.round(ret[i].mY1));
        }
        sortRects(result);
        return result;
    }

    /**
     * Returns 0, the index getCharAt accepts, whenever the page is a whole-chapter image, whatever
     * the point; otherwise -1.
     */
    @Override
    public int getOffsetAt(Point point) {
        Logger.getInstance().checkThread(getThread());
        return fullImage != null ? 0 : -1;
    }

    // 选区的起点
    @Override
    public Point getPointsOf(Range range) {
        // In writing mode 1 the start is the top-right corner of the first box; other modes use
        // its top-left corner. No boxes gives (0, 0).
        Logger.getInstance().checkThread(getThread());
        assert isRendered();
        final Point result = new Point();
        final Rect[] box = getRects(range);
        if (box.length < 1) {
            return result;
        }
        switch (getBook().getWritingMode()) {
            case 1:
                result.x = box[0].right;
                result.y = box[0].top;
                break;
            case 2:
                result.x = box[0].left;
                result.y = box[0].top;
                break;
            default:
                result.x = box[0].left;
                result.y = box[0].top;
                break;
        }
        return result;
    }

    @Override
    public CharBox getPageAt(int index) {
        Logger.getInstance().checkThread(getThread());
        if (!isReady()) {
            return null;
        }
        return medias[index];
    }

    /**
     * Tests each kernel frame box in order and returns the first one that contains the point, or
     * -1.
     */
    @Override
    public int columnAt(Point point) {
        Logger.getInstance().checkThread(getThread());
        if (!isRendered()) {
            return -1;
        }
        for (int i = 0; i < getPageIndex(); i++) {
            if (getTopEdgeBounds(i).contains(point.x, point.y)) {
                return i;
            }
        }
        return -1;
    }

    // 选区的终点
    @Override
    public Point getPointsForRange(Range range) {
        // In writing mode 1 the end is the bottom-left corner of the last box; other modes use its
        // bottom-right corner. No boxes gives (0, 0).
        Logger.getInstance().checkThread(getThread());
        assert isRendered();
        final Point result = new Point();
        final Rect[] box = getRects(range);
        if (box.length < 1) {
            return result;
        }
        switch (getBook().getWritingMode()) {
            case 1:
                result.x = box[box.length - 1].left;
                result.y = box[box.length - 1].bottom;
                break;
            case 2:
                result.x = box[box.length - 1].right;
                result.y = box[box.length - 1].bottom;
                break;
            default:
                result.x = box[box.length - 1].right;
                result.y = box[box.length - 1].bottom;
                break;
        }
        return result;
    }

    /**
     * Page box of the image link at index.
     */
    @Override
    public Rect getRowBounds(int index) {
        Logger.getInstance().checkThread(getThread());
        if (!isReady()) {
            return new Rect();
        }
        return imageHits[index].bounds;
    }

    @Override
    public int getIntrinsicHeight() {
        return pageHeight;
    }

    /**
     * fullImage.bounds is the HitItem field, the image's box on the page, not the side area that
     * FullImage.getBounds() returns.
     */
    @Override
    public Rect getCellBounds(int index) {
        Logger.getInstance().checkThread(getThread());
        if (!isReady()) {
            return new Rect();
        }
        return (fullImage != null && index == 0) ? fullImage.bounds
                : new Rect();
    }

    /**
     * Finds the text range under a point. Inside a gallery, the gallery's own hit test is used and
     * returned unchanged; elsewhere the page is tested with mode 2 and the result is clipped to
     * this page's range. Fewer than two positions gives an empty range.
     */
    public SelectionRange hitTestTextRange(Point point) {
        Logger.getInstance().checkThread(getThread());
        if (!isRendered() || span.isEmpty()) {
            return new SelectionRange();
        }
        final GalleryItem gallery = findGalleryAt(point);
        if (gallery != null) {
            final DkPos pos = new DkPos();
            pos.mX = point.x;
            pos.mY = point.y;
            final DkFlowPosition[] ret = gallery.gallery.hitTestTextRange(pos);
            if (ret.length < 2) {
                return new SelectionRange();
            }
            return MarketUrls.createAnchorRange(
                    MarketUrls.createAnchor(ret[0].mChapterIndex, ret[0].mParaIndex, ret[0].mAtomIndex),
                    MarketUrls.createAnchor(ret[1].mChapterIndex, ret[1].mParaIndex, ret[1].mAtomIndex));
        } else {
            final DkPos pos = new DkPos();
            pos.mX = point.x;
            pos.mY = point.y;
            final DkFlowPosition[] ret = getCurrentPage().hitTestTextRangeByMode(
                    pos, 2);
            if (ret.length < 2) {
                return new SelectionRange();
            }
            return (SelectionRange) MarketUrls.createAnchorRange(
                    MarketUrls.createAnchor(ret[0].mChapterIndex, ret[0].mParaIndex, ret[0].mAtomIndex),
                    MarketUrls.createAnchor(ret[1].mChapterIndex, ret[1].mParaIndex, ret[1].mAtomIndex)
            ).intersect(getRange());
        }
    }

    /**
     * Box of the footnote at index.
     */
    @Override
    public Rect getLineBounds(int index) {
        Logger.getInstance().checkThread(getThread());
        if (!isReady()) {
            return new Rect();
        }
        return footnotes[index].boundingBox;
    }

    // 当前页在全书中的页序号
    @Override
    public long getDuration() {
        // Still -1 while the total page count is unknown.
        Logger.getInstance().checkThread(getThread());
        return charOffset;
    }

    @Override
    public Rect getWordBounds(int index) {
        Logger.getInstance().checkThread(getThread());
        if (!isReady()) {
            return new Rect();
        }
        return medias[index].bounds;
    }

    /**
     * True only for a ready, non-empty page that is neither an error page nor a dummy page, in a
     * chapter of type 2, and not a stuffing page (getContentBounds is empty for everything else).
     * Expanded pages skip header and footer and have no padding area.
     */
    @Override
    public boolean isExpanded() {
        Logger.getInstance().checkThread(getThread());
        if (!isReady()) {
            return false;
        }
        if (span.isEmpty()) {
            return false;
        }
        if (errorPage || dummyPage) {
            return false;
        }
        return (getBook().getChapterType(position.startPos)
                == 2) && getContentBounds().isEmpty();
    }

    /**
     * Gallery wrapper by index; null until ready.
     */
    @Override
    public PageNode getTile(int index) {
        Logger.getInstance().checkThread( getThread());
        if (!isReady()) {
            return null;
        }
        return galleries[index];
    }

    @Override
    public Rect getCaretBounds(int index) {
        Logger.getInstance().checkThread(getThread());
        if (!isReady()) {
            return new Rect();
        }
        return galleries[index].boundary;
    }

    @Override
    public PageSpan getSelection() {
        Logger.getInstance().checkThread(getThread());
        return span;
    }

    /**
     * Converts the gallery's image area from gallery-relative to page coordinates. Example: a
     * gallery at left 40, top 200 with image bounds (0, 30, 300, 230) gives (40, 230, 340, 430).
     */
    @Override
    public Rect getLeftBounds(int index) {
        Logger.getInstance().checkThread(getThread());
        if (!isReady()) {
            return new Rect();
        }
        Rect result = new Rect(galleries[index].getContentBounds());
        result.offset(galleries[index].boundary.left, galleries[index].boundary.top);
        return result;
    }

    /**
     * Anchor range of the whole page, from span start to span end; empty before layout.
     */
    @Override
    public Range getRange() {
        Logger.getInstance().checkThread(getThread());
        if (!isReady()) {
            return new SelectionRange();
        }
        return new SelectionRange(span.getStartAnchor(), span.getEndAnchor());
    }

    /**
     * Callout group by index; null until ready.
     */
    @Override
    public app.pdf.layout.page.FileEntry getOutline(int index) {
        Logger.getInstance().checkThread(getThread());
        if (!isReady()) {
            return null;
        }
        return callouts[index];
    }

    /**
     * Returns the same array as getCharPositions3.
     */
    @Override
    public PdfContainer[] getChildren() {
        return getCharPositions3();
    }

    /**
     * Asks the kernel for the callout's navigation box on every call, while getMarkBounds returns
     * the base image box stored at construction.
     */
    @Override
    public Rect getRightEdgeBounds(int index) {
        Logger.getInstance().checkThread(getThread());
        if (!isReady()) {
            return new Rect();
        }
        return callouts[index].getNavigationBox();
    }

    /**
     * Characters of the kernel page; empty until ready or for an empty span.
     */
    @Override
    public CharSequence getText() {
        Logger.getInstance().checkThread( getThread());
        if (!isReady()) {
            return "";
        }
        if (span.isEmpty()) {
            return "";
        }
        return getCurrentPage().getChars();
    }

    @Override
    public Rect getMarkBounds(int index) {
        Logger.getInstance().checkThread(getThread());
        if (!isReady()) {
            return new Rect();
        }
        return callouts[index].navBox;
    }

    @Override
    public PageDescriptor getLayoutInfo() {
        Logger.getInstance().checkThread(getThread());
        return engine.getLayout();
    }

    /**
     * GIF wrapper by index, through getGif.
     */
    @Override
    public BitmapPageItem getTopBounds(int index) {
        return getGif(index);
    }

    @Override
    public LayoutInfo getViewport() {
        Logger.getInstance().checkThread(getThread());
        return style;
    }

    /**
     * Number of tappable image links, not a pixel height; 0 before rendering.
     */
    @Override
    public int getHeight() {
        Logger.getInstance().checkThread(getThread());
        assert isRendered();
        if (!isRendered()) {
            return 0;
        }
        return imageHits.length;
    }

    @Override
    public Rect getRightBounds(int index) {
        Logger.getInstance().checkThread(getThread());
        if (!isReady()) {
            return new Rect();
        }
        return gifs[index].bounds;
    }

    /**
     * 1 when the page shows a whole-chapter image, otherwise 0.
     */
    @Override
    public int getWidth() {
        return fullImage != null ? 1 : 0;
    }

    /**
     * Pre-text wrapper by index; null until ready.
     */
    @Override
    public app.pdf.layout.page.SelectionRange getSideState(int index) {
        Logger.getInstance().checkThread(getThread());
        if (!isReady()) {
            return null;
        }
        return preTexts[index];
    }

    /**
     * Number of footnotes; 0 before rendering.
     */
    @Override
    public int getBottom() {
        Logger.getInstance().checkThread(getThread());
        return (!isRendered()) ? 0 : footnotes.length;
    }

    @Override
    public Rect getBottomBounds(int index) {
        Logger.getInstance().checkThread(getThread());
        if (!isReady()) {
            return new Rect();
        }
        return preTexts[index].bounds;
    }

    /**
     * Number of media objects; 0 before rendering.
     */
    @Override
    public int getTop() {
        Logger.getInstance().checkThread(getThread());
        return (!isRendered()) ? 0 : medias.length;
    }

    /**
     * Kernel frame box at index, converted to a Rect.
     */
    @Override
    public Rect getTopEdgeBounds(int index) {
        Logger.getInstance().checkThread(getThread());
        if (!isReady()) {
            return new Rect();
        }
        Rect bounds = getCurrentPage().getFrameBoxOnPage(index).toRect();
        return bounds;
    }

    /**
     * Number of galleries; 0 before rendering.
     */
    @Override
    public int getLeft() {
        Logger.getInstance().checkThread( getThread());
        return (!isRendered()) ? 0 : galleries.length;
    }

    /**
     * Maps a frame index on this page to the kernel's global frame index, narrowed to int; -1
     * until ready.
     */
    @Override
    public int getLeftEdgeBounds(int index) {
        Logger.getInstance().checkThread(getThread());
        if (!isReady()) {
            return -1;
        }
        long frameIndex = getCurrentPage().getGlobalFrameIndex(index);
        return (int) frameIndex;
    }

    /**
     * Number of callout groups; 0 before rendering.
     */
    @Override
    public int getRight() {
        Logger.getInstance().checkThread(getThread());
        return (!isRendered()) ? 0 : callouts.length;
    }

    public GifItem getGif(int index) {
        Logger.getInstance().checkThread(getThread());
        if (!isReady()) {
            return null;
        }
        return gifs[index];
    }

    /**
     * Number of GIFs; 0 before rendering.
     */
    @Override
    public int getDepth() {
        Logger.getInstance().checkThread( getThread());
        return (!isRendered()) ? 0 : gifs.length;
    }

    /**
     * Number of pre-text blocks; 0 before rendering.
     */
    @Override
    public int getBaseline() {
        Logger.getInstance().checkThread(getThread());
        return (!isRendered()) ? 0 : preTexts.length;
    }

    // 正文下方的空白区域，页面包含交互元素时为空
    @Override
    public Rect getPadding() {
        // Any interactive element, a whole-chapter image or an expanded page means there is no
        // padding area. Otherwise the area runs from the bottom of the page text down to the
        // intrinsic height minus the layout bounds' bottom value. It is dropped when shorter than
        // two font sizes, so with fontSize 20 it needs at least 40 pixels.
        Logger.getInstance().checkThread( getThread());
        if (!isRendered()) {
            return new Rect(0, 0, 0, 0);
        }
        if (span.isEmpty()) {
            return new Rect(0, 0, 0, 0);
        }
        if (isExpanded()) {
            return new Rect(0, 0, 0, 0);
        }
        if (getHeight() > 0) {
            return new Rect(0, 0, 0, 0);
        }
        if (getWidth() > 0) {
            return new Rect(0, 0, 0, 0);
        }
        if (getTop() > 0) {
            return new Rect(0, 0, 0, 0);
        }
        if (getLeft() > 0) {
            return new Rect(0, 0, 0, 0);
        }
        if (getRight() > 0) {
            return new Rect(0, 0, 0, 0);
        }
        if (getDepth() > 0) {
            return new Rect(0, 0, 0, 0);
        }
        if (getBaseline() > 0) {
            return new Rect(0, 0, 0, 0);
        }
        final PageDescriptor result = getLayoutInfo();
        final Rect bounds = result.getBounds();
        final Rect content = boundsOfRange(getRange());
        final Rect ret = new Rect(
                bounds.left, content.bottom, getIntrinsicWidth() - bounds.right,
                getIntrinsicHeight() - bounds.bottom);
        if (ret.height() < engine.getLayout().fontSize * 2) {
            return new Rect(0, 0, 0, 0);
        }
        return ret;
    }


    /**
     * Wraps a pre-text block: its page box, its anchor range, and a PageLayout that renders the
     * block's flex page with the page's current style. The maximum width goes in through
     * setRotation, which PageLayout.onInitialize reads back as the page width, so an mMaxWidth of
     * 600 lays the block out 600 units wide.
     */
    private class PreTextPage extends app.pdf.layout.page.SelectionRange {
        private final DkePreText preText;
        private final Rect bounds;
        private final SelectionRange range;
        private final PageLayout layout;

        public PreTextPage(DkePreText preText) {
            this.preText = preText;
            this.bounds = this.preText.mBoundingBox.toRect();
            // The range is built from the block's start and end chapter, paragraph and atom
            // indices.
            this.range = MarketUrls.createAnchorRange(
                    MarketUrls.createAnchor(this.preText.mStartPos.mChapterIndex,this.preText.mStartPos.mParaIndex,this.preText.mStartPos.mAtomIndex),
                    MarketUrls.createAnchor(this.preText.mEndPos.mChapterIndex,this.preText.mEndPos.mParaIndex,this.preText.mEndPos.mAtomIndex)
            );
            this.layout = new PageLayout(this.preText.mPrePage, null);
            // The grid size carries the layout font size, which onInitialize passes to the flex
            // page.
            this.layout.setGridSize(engine.getLayout().fontSize);
            this.layout.setRotation(this.preText.mMaxWidth);
        }

        @Override
        public int getMaxWidth() {
            return preText.mMaxWidth;
        }

        @Override
        public TileRenderer getLayoutSource() {
            return layout;
        }
    }

    // 弹性页面的排版与渲染
    class PageLayout extends TileRenderer {
        // 为空时使用页面当前的排版格式
        private final FileEntry style;
        /**
         * Flex page that this renderer lays out and draws. onInitialize maps the TileRenderer
         * settings onto it, renderTile draws one rectangle of it into a bitmap, and onConfigure
         * recomputes its layout.
         */
        private final DkeFlexPage flexPage;
        /**
         * Render option reused for every tile; its bitmap reference is cleared after each render.
         */
        private final DkFlowRenderOption buffer;

        protected PageLayout(DkeFlexPage instance, FileEntry style) {
            this.style = style;
            this.flexPage = instance;
            this.buffer = new DkFlowRenderOption();
            setQuality(0x0);
        }

        /**
         * Pins the page's top-left at the origin and renders rect into the bitmap. Without its own
         * style, the outer page's style is read at render time, so a style set through setViewport
         * applies to later tiles.
         */
        @Override
        protected void renderTile(Bitmap bitmap, Rect rect) {
            final DkPos offset = new DkPos();
            offset.mX = 0.0f;
            offset.mY = 0.0f;
            flexPage.setPageTopLeft(offset);
            final DkBox bounds = new DkBox();
            bounds.mX0 = rect.left;
            bounds.mY0 = rect.top;
            bounds.mX1 = rect.right;
            bounds.mY1 = rect.bottom;
            if (style == null) {
                applyRenderOptions(buffer, bitmap, FlowPageView.this.style);
            } else {
                applyRenderOptions(buffer, bitmap, style);
            }
            flexPage.renderArea(buffer, bounds);
            // 渲染完成后解除对位图的引用
            buffer.mBitmap = null;
        }

        /**
         * Maps the renderer's generic settings onto the flex page: rotation is the page width,
         * zoom factor the line gap, x offset the paragraph spacing, max zoom the tab stop, y
         * offset the first-line indent and grid size the font size. After measuring, the size is
         * rounded up, so a width of 299.2 becomes 300.
         */
        @Override
        protected void onInitialize() {
            flexPage.setPageWidth(getRotation());
            flexPage.setLineGap(
                    getZoomFactor());
            flexPage.setParaSpacing(getOffsetX());
            flexPage.setTabStop(getMaxZoom());
            flexPage.setFirstLineIndent(getOffsetY());
            flexPage.setFontSize(getGridSize());
            flexPage.measureSize();
            setSize((int) Math.ceil(flexPage.getLayoutWidth()),
                    (int) Math.ceil(flexPage.getLayoutHeight()));
        }

        /**
         * Recomputes the flex page layout.
         */
        @Override
        protected void onConfigure() {
            flexPage.calcPageLayout();
        }

    }

    /**
     * Wraps a media object: one StreamResource per source, the title, the page box and decoded
     * poster bitmaps. Everything is built in the constructor, so creating the item opens the
     * streams and decodes the posters.
     */
    private class MediaItem extends CharBox {
        //媒体资源
        private final StreamResource[] sources;
        //标题
        private final String title;
        private final Rect bounds;
        //海报图片
        private final Bitmap[] posters;

        private MediaItem(DkeHitTestInfo mediaInfo) {
            this.sources = new StreamResource[mediaInfo.mMediaInfo.mMediaSources.length];
            for (int i = 0; i < sources.length; i++) {
                sources[i] = new StreamResource();
                // The source name comes from a string resource chosen by MIME type code 1 to 5,
                // and is empty for any other code; isVideo and isAudio later test it by prefix.
                switch (mediaInfo.mMediaInfo.mMediaSources[i].mMimeType) {
                    case 1:
                        sources[i].name = Strings.getString("");
                        break;
                    case 2:
                        sources[i].name = Strings.getString("");
                        break;
                    case 3:
                        sources[i].name = Strings.getString("");
                        break;
                    case 4:
                        sources[i].name = Strings.getString("");
                        break;
                    case 5:
                        sources[i].name = Strings.getString("");
                        break;
                    default:
                        sources[i].name = "";
                        break;
                }
                // The field named mimeType receives the source URL.
                sources[i].mimeType = mediaInfo.mMediaInfo.mMediaSources[i].mUrl;
                // Sources without a stream get an empty byte stream, so stream is set in either
                // branch and available() then reports 0.
                if (mediaInfo.mMediaInfo.mMediaSources[i].mStream != null) {
                    sources[i].stream = new DocumentInputStream(
                            engine.getBookModel(), mediaInfo.mMediaInfo.mMediaSources[i].mStream);
                } else {
                    sources[i].stream = new ByteArrayInputStream(new byte[0]);
                }
                // When reading the available size fails, the error is printed and size is left
                // unchanged.
                try {
                    sources[i].size = sources[i].stream.available();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            title = mediaInfo.mMediaInfo.mTitle;
            bounds = mediaInfo.mBoundingBox.toRect();
            // Poster entries without data stay null, which keeps the indices aligned with the
            // kernel's poster list.
            posters = new Bitmap[mediaInfo.mMediaInfo.mPosterData.length];
            for (int i = 0; i < posters.length; i++) {
                if (mediaInfo.mMediaInfo.mPosterData[i] != null) {
                    posters[i] = BitmapUtils.decodeByteArray(DkApp.get(),
                            mediaInfo.mMediaInfo.mPosterData[i].mData, 0, mediaInfo.mMediaInfo.mPosterData[i].mData.length);
                } else {
                    posters[i] = null;
                }
            }
        }

        /**
         * Tests only the first source's name; no sources, an empty name or an empty prefix gives
         * false.
         */
        private boolean hasSourcePrefix(String prefix) {
            if (sources == null || sources.length <= 0) {
                return false;
            }
            String name = sources[0].name;
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(prefix)) {
                return false;
            }
            if (name.startsWith(prefix)) {
                return true;
            }
            return false;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public StreamResource[] getSources() {
            return sources;
        }

        @Override
        public Bitmap[] getPosters() {
            return posters;
        }

        /**
         * isVideo and isAudio each compare the first source name with their own string resource
         * prefix.
         */
        @Override
        public boolean isVideo() {
            return hasSourcePrefix(Strings.getString(""));
        }

        @Override
        public boolean isAudio() {
            return hasSourcePrefix(Strings.getString(""));
        }

    }

    /**
     * Describes a link hit. An in-book link carries its target anchor in position, with empty name
     * and path. Any other link carries a name chosen by file type and a path built from target and
     * anchor, with position null.
     */
    private class LinkItem extends DocumentSource {
        public final String mimeType;
        public final String target;
        // 书内链接的目标位置，外部链接时为空
        public final Anchor position;

        private LinkItem(DkeLinkInfo info) {
            if (info != null && info.mLinkType == 1) {
                DkFlowPosition anchor = getBook()
                        .getFlowPositionByLink(info.mLinkTarget, info.mLinkAnchor);
                // A link counts as in-book when the kernel resolves it to a flow position and
                // URLUtil does not accept its target as a valid URL.
                if (null != anchor && !URLUtil.isValidUrl(info.mLinkTarget)) {
                    mimeType = "";
                    target = "";
                    position = MarketUrls.createAnchor(
                            anchor.mChapterIndex, anchor.mParaIndex, anchor.mAtomIndex);
                } else {
                    // Only file type 2 gets a non-empty name, taken from a string resource.
                    switch (info.mFileType) {
                        case 1:
                            mimeType = "";
                            break;
                        case 2:
                            mimeType = Strings.getString("");
                            break;
                        default:
                            mimeType = "";
                            break;
                    }

                    // When an anchor is present, it is appended to the target after a separator
                    // string resource.
                    if (TextUtils.isEmpty(info.mLinkAnchor)) {
                        target = info.mLinkTarget;
                    } else {
                        target = info.mLinkTarget + Strings.getString("") + info.mLinkAnchor;
                    }
                    position = null;
                }
            } else {
                assert false;
                mimeType = "";
                target = "";
                position = null;
            }
        }

        @Override
        public String getName() {
            return mimeType;
        }

        @Override
        public String getPath() {
            return target;
        }

        @Override
        public Anchor getRoot() {
            return position;
        }

    }

    /**
     * Wraps a kernel gallery, which shows its images one cell at a time with up to two titles. It
     * keeps the gallery's page rectangle, its image area, a HitItem per image with
     * gallery-relative boxes, and title bitmaps drawn by titleDrawable. Rendering and layer
     * queries are forwarded to the active cell.
     */
    private class GalleryItem extends PageNode {
        private final DkeGallery gallery;
        // 画廊在页面中的区域
        private final Rect boundary;
        // 图片在画廊中的区域
        private final Rect imageBounds;
        private final HitItem[] cells;
        private final Rect[] titleBounds;
        private final Bitmap[] titleBitmaps;
        private final Drawable titleDrawable;

        private GalleryItem(DkeGallery dkeGallery) {
            this.gallery = dkeGallery;
            this.boundary = this.gallery.getBoundary().toRect();
            this.imageBounds = this.gallery.getImageBoundaryInGallery().toRect();
            final DkeHitTestInfo[] images = this.gallery.getInteractiveImages();
            this.cells = new HitItem[images.length];
            // Example: for a gallery at left 40, an image at page left 100 ends up with its cell
            // box at left 60.
            for (int i = 0; i < this.cells.length; i++) {
                this.cells[i] = new HitItem(images[i]);
                // 转换为相对画廊的坐标
                this.cells[i].bounds.offset(-this.boundary.left, -this.boundary.top);
            }

            this.titleBounds = new Rect[this.gallery.getTitleCount()];
            this.titleBitmaps = new Bitmap[this.gallery.getTitleCount()];
            // Titles are rendered before titleDrawable exists; renderTitles uses only the title
            // arrays, which are allocated just above.
            this.renderTitles();

            this.titleDrawable = new Drawable() {
                @Override
                public int getOpacity() {
                    return PixelFormat.TRANSLUCENT;
                }

                @Override
                public void setAlpha(int alpha) {
                }

                @Override
                public void setColorFilter(ColorFilter cf) {
                }

                @Override
                public void draw(Canvas canvas) {
                    // Draws each title bitmap at the drawable's bounds, offset by its
                    // gallery-relative title box.
                    final Rect pos = getBounds();
                    for (int i = 0; i < titleBitmaps.length; i++) {
                        canvas.drawBitmap(titleBitmaps[i],
                                pos.left + titleBounds[i].left,
                                pos.top + titleBounds[i].top, null);
                    }
                }
            };
        }

        /**
         * True when both ends of the range, converted to flow positions, lie between the gallery's
         * begin and end positions. The range is cast, so it must be a SelectionRange.
         */
        private boolean containsRange(Range range) {
            final SelectionRange fr = (SelectionRange) range;
            final DkFlowPosition begin = gallery.getBeginPosition();
            final DkFlowPosition end = gallery.getEndPosition();
            final DkFlowPosition start = fr.getStart2().toFlowPosition(getBook());
            final DkFlowPosition actend = fr.getEnd2().toFlowPosition(getBook());
            return MarketUrls.isPositionInRange(start, begin, end) &&
                    MarketUrls.isPositionInRange(actend, begin, end);
        }

        // 渲染当前单元格的标题
        private void renderTitles() {
            // Handles up to two titles. Each bitmap is created at its title box size on first use
            // and erased on later calls, then the kernel draws the active cell's title into it.
            // Called from the constructor, from setViewport on a style change and from setLevel on
            // a cell change.
            if (gallery.getTitleCount() > 0) {
                titleBounds[0] = gallery.getFirstTitleBoundaryInGallery().toRect();

                if (titleBitmaps[0] == null) {
                    titleBitmaps[0] = BitmapUtils.createBitmap(
                            titleBounds[0].width(), titleBounds[0].height(),
                            Bitmap.Config.ARGB_8888);
                } else {
                    titleBitmaps[0].eraseColor(0x00000000);
                }
                if (null == FlowPageView.this.style) {
                    final DkFlowRenderOption buffer = new DkFlowRenderOption();
                    applyRenderOptions(buffer, titleBitmaps[0], style);
                    gallery.renderCellFirstTitle(getId(), buffer);
                } else {
                    final DkFlowRenderOption buffer = new DkFlowRenderOption();
                    applyRenderOptions(buffer, titleBitmaps[0], style);
                    buffer.mOptimizeForDarkBackground = style.optimizeForDarkBackground;
                    buffer.mOptimizeForNight = style.optimizeForNight;
                    gallery.renderCellFirstTitle(getId(), buffer);
                }
            }

            if (gallery.getTitleCount() > 1) {
                titleBounds[1] = gallery.getSecondTitleBoundaryInGallery().toRect();
                if (titleBitmaps[1] == null) {
                    titleBitmaps[1] = BitmapUtils.createBitmap(
                            titleBounds[1].width(), titleBounds[1].height(),
                            Bitmap.Config.ARGB_8888);
                } else {
                    titleBitmaps[1].eraseColor(0x00000000);
                }
                if (null == FlowPageView.this.style) {
                    final DkFlowRenderOption buffer = new DkFlowRenderOption();
                    applyRenderOptions(buffer, titleBitmaps[1], style);
                    gallery.renderCellSecondTitle(getId(), buffer);
                } else {
                    final DkFlowRenderOption buffer = new DkFlowRenderOption();
                    applyRenderOptions(buffer, titleBitmaps[1], style);
                    buffer.mOptimizeForDarkBackground = style.optimizeForDarkBackground;
                    buffer.mOptimizeForNight = style.optimizeForNight;
                    gallery.renderCellSecondTitle(getId(), buffer);
                }
            }
        }

        /**
         * Recycles the kernel gallery, cancels every cell and recycles each title bitmap not yet
         * recycled; releaseResources calls it.
         */
        private void release() {
            gallery.recycle();

            for (HitItem cell : cells) {
                cell.cancel();
            }

            for (Bitmap titleBitmap : titleBitmaps) {
                if (titleBitmap != null && !titleBitmap.isRecycled()) {
                    titleBitmap.recycle();
                }
            }
        }

        // 当前活动的单元格
        @Override
        public int getId() {
            // The active cell index is also the value that hitTestIndex compares against a
            // footnote's endIndex.
            Logger.getInstance().checkThread(getThread());
            return gallery.getCurActiveCell();
        }

        /**
         * Rendering, and preloading below, are forwarded to the HitItem of the active cell.
         */
        @Override
        public Future renderAsync(ResultCallback callback) {
            return getChild(getId()).renderAsync(callback);
        }

        /**
         * Selection between two points inside the gallery, built like createRangeBetween but from
         * the gallery's kernel object.
         */
        @Override
        public Range getSpanBetween(Point start, Point end) {
            Logger.getInstance().checkThread(getThread());
            if (!isRendered() || span.isEmpty()) {
                return new SelectionRange();
            }
            DkPos pos1 = new DkPos();
            pos1.mX = start.x;
            pos1.mY = start.y;
            DkPos pos2 = new DkPos();
            pos2.mX = end.x;
            pos2.mY = end.y;
            DkFlowPosition[] range = gallery.getSelectionRange(pos1, pos2);
            if (range.length < 2) {
                return new SelectionRange();
            }
            return MarketUrls.createAnchorRange(
                    MarketUrls.createAnchor(range[0].mChapterIndex, range[0].mParaIndex, range[0].mAtomIndex),
                    MarketUrls.createAnchor(range[1].mChapterIndex, range[1].mParaIndex, range[1].mAtomIndex));
        }

        // 切换活动单元格并重绘标题
        @Override
        public void setLevel(int level) {
            Logger.getInstance().checkThread(getThread());
            // Nothing happens when the level already names the active cell, so titles are only
            // redrawn on a real change.
            if (getId() != level) {
                gallery.setCurActiveCell(level);
                renderTitles();
            }
        }

        @Override
        public Rect getContentBounds() {
            Logger.getInstance().checkThread( getThread());
            return imageBounds;
        }

        @Override
        public Future preloadAsync(ResultCallback callback) {
            return getChild(getId()).preloadAsync(callback);
        }

        @Override
        public PageItem getChild(int i) {
            Logger.getInstance().checkThread( getThread());
            return cells[i];
        }

        @Override
        public Drawable getIcon() {
            Logger.getInstance().checkThread(getThread());
            return titleDrawable;
        }

        @Override
        public int getDepth() {
            Logger.getInstance().checkThread(getThread());
            return cells.length;
        }

        @Override
        public int getWidth() {
            return boundary.width();
        }

        @Override
        public int getHeight() {
            return boundary.height();
        }


        /**
         * A gallery reports scale 1, 0 from getAlpha and true from isLocked; in HitItem these
         * carry the matrix scale, the rotation and the inline flag.
         */
        @Override
        public float getScaleX() {
            return 1;
        }

        @Override
        public float getScaleY() {
            return 1;
        }

        @Override
        public float getAlpha() {
            return 0;
        }

        @Override
        public boolean isLocked() {
            return true;
        }

        /**
         * The layer follows the active cell, and the frame is the gallery's image area.
         */
        @Override
        public PageEntry getLayer() {
            return getChild(getId()).getLayer();
        }

        @Override
        public Rect getFrame() {
            return getContentBounds();
        }

    }

    /**
     * Wraps a multi-callout. HitItem handles the base image, and each callout becomes a
     * ZoomTransition with a caption renderer and a title renderer.
     */
    private class CalloutGroup extends HitItem implements app.pdf.layout.page.FileEntry {
        private final DkeMultiCallout multiCallout;
        private final ZoomTransition[] callouts;
        private final Rect navBox;

        private CalloutGroup(DkeMultiCallout data) {
            super(data.getBaseImageInfo());

            this.multiCallout = data;

            this.callouts = new ZoomTransition[multiCallout.getCalloutCount()];

            // navBox is the base image box, fixed at construction; getNavigationBox queries the
            // kernel instead.
            this.navBox = this.multiCallout.getBaseImageInfo().mBoundingBox.toRect();

            buildCallouts();
        }

        private void buildCallouts() {
            for (int i = 0; i < callouts.length; i++) {

                DkeCalloutInfo info = multiCallout.getCalloutInfo(i);

                // Each transition takes the callout's target and position points, its image scale,
                // its width and its maximum height from the kernel.
                ZoomTransition callout = new ZoomTransition(
                        new PointF(info.mTarget.mX, info.mTarget.mY),
                        new PointF(info.mPosition.mX, info.mPosition.mY),
                        info.mImageScale,
                        info.mWidth,
                        info.mMaxHeight);

                // 说明文字使用白色
                FileEntry captionStyle = new FileEntry();
                // textColor -1 is 0xFFFFFFFF, opaque white; being non-zero, applyRenderOptions
                // passes it to the kernel.
                captionStyle.textColor = -1;
                TileRenderer caption = new PageLayout(multiCallout.getCalloutCaption(i),
                        captionStyle);
                // Both renderers use the layout font size as grid size, which PageLayout passes to
                // the flex page.
                caption.setGridSize(engine.getLayout().fontSize);
                callout.setPrimaryRenderer(caption);
                TileRenderer title = new PageLayout(multiCallout.getCalloutTitle(i),
                        new FileEntry());
                title.setGridSize(engine.getLayout().fontSize);
                callout.setSecondaryRenderer(title);
                callouts[i] = callout;
            }
        }

        @Override
        public int getCalloutCount() {
            return callouts.length;
        }

        @Override
        public ZoomTransition getCallout(int index) {
            return callouts[index];
        }

        /**
         * The kernel callout is recycled before HitItem marks the item cancelled.
         */
        @Override
        public void cancel() {
            multiCallout.recycle();
            super.cancel();
        }

        public Rect getNavigationBox() {
            return multiCallout.getNavigationBox().toRect();
        }
    }

    // 整章单张图片
    private class FullImage extends HitItem implements RenderedItem {
        /**
         * mode holds the chapter type, 5 or 6: isVisible is true for 5 and isLoaded for 6.
         */
        private final int mode;
        // 图片旁的空白区域
        private final Rect bounds2;
        private Bitmap bitmap = null;

        private FullImage(DkeHitTestInfo data, int mode) {
            super(data);
            this.mode = mode;
            // Type 5 takes the area right of the clip box up to the image width; type 6 takes the
            // area from 0 to the clip box's left edge. Example: image width 1200 and clip right
            // 900 give x 900 to 1200 for type 5.
            if (this.mode == 5) {
                this.bounds2 = new Rect(getFrame().right,
                        0, getLayer().getImageWidth(), getLayer().getImageHeight());
            } else {
                this.bounds2 = new Rect(0, 0, getFrame().left, getLayer().getImageHeight());
            }
        }

        /**
         * Renders the whole source image once, at its native size, into a white RGB_565 bitmap.
         * Later calls return the same bitmap until cancel recycles it.
         */
        private void renderBitmap() {
            if (bitmap != null) {
                return;
            }
            bitmap = BitmapUtils.createBitmap(info.imageWidth,
                    info.imageHeight, Bitmap.Config.RGB_565);
            bitmap.eraseColor(0xffffffff);
            final DkFlowRenderOption buffer = new DkFlowRenderOption();
            applyRenderOptions(buffer, bitmap, style);
            final DkBox target = new DkBox(0.0f, 0.0f, info.imageWidth, info.imageHeight);
            final DkBox source = new DkBox(0.0f, 0.0f, info.imageWidth, info.imageHeight);
            getBook().renderImage(info.imagePath, buffer, target, source, info.imageWidth, info.imageHeight);
        }

        @Override
        public Rect getBounds() {
            return bounds2;
        }

        /**
         * Marks the item cancelled and recycles the full bitmap; a later getBitmap renders it
         * again.
         */
        @Override
        public void cancel() {
            super.cancel();
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }

        @Override
        public boolean isVisible() {
            return mode == 5;
        }

        @Override
        public boolean isLoaded() {
            return mode == 6;
        }

        @Override
        public Bitmap getBitmap() {
            renderBitmap();
            return bitmap;
        }
    }

    // 页面中的可交互图片
    class HitItem implements PageProvider2 {
        /**
         * Wraps a tappable image: its page box, clip box, transform values, image info, and the
         * layouts the engine finds for its path. The async methods render on ThreadPool, hold an
         * engine token for this view while running, and hand the bitmap to the callback on the UI
         * thread.
         */
        protected final Rect bounds;
        protected final float scaleX, scaleY;
        protected final float rotation;
        protected final boolean inline;
        protected final Rect clipBox;
        protected final LayoutNode normalSource, altSource;
        protected final HitInfo info;
        protected boolean cancelled = false;

        HitItem(DkeHitTestInfo data) {
            this.inline = (data.mObjType == 5);
            this.bounds = data.mBoundingBox.toRect();
            // 从页面变换矩阵中取出缩放与旋转角度
            this.scaleX = (float) Math.sqrt(Math.pow(data.mPageMatrix.mM11, 2)
                    + Math.pow(data.mPageMatrix.mM12, 2));
            // Each scale is the length of a matrix row: m11 = 0 and m12 = 2 give scaleX = 2.
            this.scaleY = (float) Math.sqrt(Math.pow(data.mPageMatrix.mM21, 2)
                    + Math.pow(data.mPageMatrix.mM22, 2));
            // The rotation in degrees is 90 minus the angle of the (m21, m22) row: row (0, 1)
            // gives 0 and row (1, 0) gives 90.
            this.rotation = (float) -(Math.atan2(data.mPageMatrix.mM22,
                    data.mPageMatrix.mM21) * (180 / Math.PI) - 90);
            this.clipBox = data.mClipBox.toRect();
            this.info = new HitInfo(data);
            // normalSource and altSource are the engine's layouts for the image path with the flag
            // false and true; getPage picks one of them.
            this.normalSource = engine.findLayout(info.imagePath, false);
            this.altSource = engine.findLayout(info.imagePath, true);
        }

        // 渲染原图中的指定区域，失败时返回空
        private Bitmap renderPart(int x, int y, int w, int h,
                                  int buffw, int buffh) {
            // Renders the source box (x, y, w, h) of the image into a new white bitmap of buffw by
            // buffh. A non-zero kernel result recycles the bitmap and returns null.
            Bitmap bitmap = BitmapUtils.createBitmap(buffw, buffh, Bitmap.Config.RGB_565);
            bitmap.eraseColor(0xffffffff);
            final DkFlowRenderOption buffer = new DkFlowRenderOption();
            applyRenderOptions(buffer, bitmap, style);
            final DkBox target = new DkBox(x, y, x + w, y + h);
            final DkBox source = new DkBox(0.0f, 0.0f, bitmap.getWidth(), bitmap.getHeight());
            engine.clearMarks();
            final long result = getBook().renderImage(info.imagePath,
                    buffer, target, source, info.imageWidth, info.imageHeight);
            if (0 != result) {
                bitmap.recycle();
                bitmap = null;
            }
            return bitmap;
        }


        /**
         * Renders the clip box scaled to the size of the on-page box. When already cancelled, the
         * task is cancelled without running and the callback gets null at once on the calling
         * thread. Otherwise a token is added before execution and removed by the task, and the
         * result reaches the callback through UiThread.post.
         */
        @Override
        public Future renderAsync(final ResultCallback callback) {
            FutureTask<Bitmap> task = null;
            task = new FutureTask<Bitmap>(new Callable<Bitmap>() {
                @Override
                public Bitmap call()
                        throws Exception {
                    Bitmap bitmap = null;
                    // The cancelled flag is read only when the task starts. A cancel after that
                    // does not stop a running render, and the callback is still posted.
                    if (!cancelled) {
                        bitmap = renderPart(
                                clipBox.left, clipBox.top, clipBox.width(), clipBox.height(),
                                bounds.width(), bounds.height());
                    }
                    engine.removeToken(FlowPageView.this);
                    final Bitmap getBitmap = bitmap;
                    UiThread.post(new Runnable() {
                        @Override
                        public void run() {
                            if (null != callback) {
                                callback.run(getBitmap);
                            }
                        }
                    });
                    return bitmap;
                }
            });
            if (cancelled) {
                task.cancel(false);
                if (null != callback) {
                    callback.run(null);
                }
            } else {
                engine.addToken(FlowPageView.this);
                ThreadPool.execute(task, logTag);
            }
            return task;
        }

        @Override
        public LayoutNode getPage(boolean alt) {
            return alt ? altSource : normalSource;
        }

        /**
         * Same flow as renderAsync, but renders the whole image at its native size.
         */
        @Override
        public Future preloadAsync(final ResultCallback callback) {
            FutureTask<Bitmap> task = null;
            task = new FutureTask<Bitmap>(new Callable<Bitmap>() {
                @Override
                public Bitmap call()
                        throws Exception {
                    Bitmap result = null;
                    if (!cancelled) {
                        result = renderPart(0, 0, info.imageWidth, info.imageHeight,
                                info.imageWidth, info.imageHeight);
                    }
                    engine.removeToken(FlowPageView.this);
                    final Bitmap getResult = result;
                    UiThread.post(new Runnable() {
                        @Override
                        public void run() {
                            if (null != callback) {
                                callback.run(getResult);
                            }
                        }
                    });
                    return result;
                }
            });
            if (cancelled) {
                task.cancel(false);
                if (null != callback) {
                    callback.run(null);
                }
            } else {
                engine.addToken(FlowPageView.this);
                ThreadPool.execute(task, logTag);
            }
            return task;
        }

        /**
         * Only sets the flag, which starting tasks check; CalloutGroup and FullImage add their own
         * cleanup on top.
         */
        public void cancel() {
            if (cancelled) {
                return;
            }
            cancelled = true;
        }

        @Override
        public int getWidth() {
            return bounds.width();
        }

        @Override
        public int getHeight() {
            return bounds.height();
        }

        @Override
        public float getScaleX() {
            return scaleX;
        }

        @Override
        public float getScaleY() {
            return scaleY;
        }

        /**
         * getAlpha returns the rotation angle, not an opacity.
         */
        @Override
        public float getAlpha() {
            return rotation;
        }

        /**
         * isLocked reports whether the object type was 5.
         */
        @Override
        public boolean isLocked() {
            return inline;
        }

        @Override
        public PageEntry getLayer() {
            return info;
        }

        @Override
        public Rect getFrame() {
            return clipBox;
        }
    }

    /**
     * Holds the source image path, its native size and the two titles, all taken from the hit-test
     * data; each getter checks the owning thread.
     */
    private class HitInfo extends PageEntry {
        private final String imagePath, mainTitle, subTitle;
        private final int imageWidth, imageHeight;

        private HitInfo(DkeHitTestInfo data) {
            this.imagePath = data.mSrcImagePath;
            this.imageWidth = data.mSrcImageWidth;
            this.imageHeight = data.mSrcImageHeight;
            this.mainTitle = data.mMainTitle;
            this.subTitle = data.mSubTitle;
        }

        @Override
        public String getImagePath() {
            Logger.getInstance().checkThread( getThread());
            return imagePath;
        }

        @Override
        public int getImageWidth() {
            Logger.getInstance().checkThread( getThread());
            return imageWidth;
        }

        @Override
        public int getImageHeight() {
            Logger.getInstance().checkThread( getThread());
            return imageHeight;
        }

        @Override
        public String getMainTitle() {
            Logger.getInstance().checkThread( getThread());
            return mainTitle;
        }

        @Override
        public String getSubTitle() {
            Logger.getInstance().checkThread( getThread());
            return subTitle;
        }

    }

    /**
     * Wraps an interactive GIF. Frame count and per-frame duration come from the kernel, putBitmap
     * renders a frame into a caller's bitmap, and deactivate clears the flag that isLocked
     * reports.
     */
    class GifItem implements BitmapPageItem {
        private DkeInteractiveGifImage gif;
        private final Rect bounds;
        private boolean active = true;


        private GifItem(DkeInteractiveGifImage data) {
            this.gif = data;
            this.bounds = this.gif.getBoundingBox().toRect();
        }

        @Override
        public int getLayerCount() {
            return this.gif.getFrameCount();
        }

        // 指定帧的时长
        @Override
        public int getSizeOf(int index) {
            // Duration of the frame at index, as the kernel reports it.
            return this.gif.getDuration(index);
        }

        /**
         * Creates a bitmap at the GIF's own size on a pool thread, renders frame 0 into it and
         * calls the callback on that same pool thread. HitItem, by contrast, posts to the UI
         * thread.
         */
        @Override
        public Future renderAsync(final ResultCallback callback) {
            final FutureTask<Bitmap> task = new FutureTask<Bitmap>(new Callable<Bitmap>() {
                private Bitmap renderBitmap() throws Exception {
                    final Bitmap bitmap = BitmapUtils.createBitmap(GifItem.this.getWidth()
                            , GifItem.this.getHeight(), Bitmap.Config.ARGB_8888);
                    GifItem.this.putBitmap(0, bitmap);
                    if (null != callback) {
                        callback.run(bitmap);
                    }
                    return bitmap;
                }

                @Override
                public Bitmap call() throws Exception {
                    return renderBitmap();
                }
            });
            ThreadPool.execute(task);
            return task;
        }

        @Override
        public void putBitmap(int index, Bitmap dst) {
            final DkAtomRenderOption option = new DkAtomRenderOption();
            option.mWidth = GifItem.this.getWidth();
            option.mHeight = GifItem.this.getHeight();
            option.mBitmap = dst;
            // The scale fits the GIF inside dst while keeping its aspect ratio: a 200 by 100 GIF
            // into a 100 by 100 bitmap gets min(0.5, 1.0) = 0.5.
            option.mScale = Math.min(dst.getWidth() * 1.0f / GifItem.this.getWidth()
                    , dst.getHeight() * 1.0f / GifItem.this.getHeight());
            this.gif.render(index, option);
        }

        /**
         * GIFs have no preload step, so no Future is returned.
         */
        @Override
        public Future preloadAsync(ResultCallback callback) {
            return null;
        }

        public void deactivate() {
            active = false;
        }

        @Override
        public int getWidth() {
            return this.gif.getWidth();
        }

        @Override
        public int getHeight() {
            return this.gif.getHeight();
        }

        @Override
        public float getScaleX() {
            return 1;
        }

        @Override
        public float getScaleY() {
            return 1;
        }

        @Override
        public float getAlpha() {
            return 0;
        }

        @Override
        public boolean isLocked() {
            return active;
        }

        /**
         * Builds a new PageEntry on each call, with an empty image path, the GIF's size and the
         * kernel's titles.
         */
        @Override
        public PageEntry getLayer() {
            return new PageEntry() {

                @Override
                public String getImagePath() {
                    return "";
                }

                @Override
                public int getImageWidth() {
                    return GifItem.this.getWidth();
                }

                @Override
                public int getImageHeight() {
                    return GifItem.this.getHeight();
                }

                @Override
                public String getMainTitle() {
                    return GifItem.this.gif.getMainTitle();
                }

                @Override
                public String getSubTitle() {
                    return GifItem.this.gif.getSubTitle();
                }
            };
        }

        /**
         * No clip frame is reported for GIFs.
         */
        @Override
        public Rect getFrame() {
            return null;
        }
    }

}
