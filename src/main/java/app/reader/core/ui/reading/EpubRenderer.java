package app.reader.core.ui.reading;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.book.model.AbstractBookState;
import app.book.model.BookItem;
import app.book.model.PageResult;
import app.document.view.spread.FileEntry;
import app.document.view.spread.FlowPageView;
import app.document.view.spread.FlowPosition;
import app.document.view.spread.LayoutNode;
import app.document.view.spread.PositionIndexMap;
import app.pdf.layout.page.PageCapabilities;
import app.pdf.layout.page.PageHandle;
import app.pdf.layout.page.PageLink;
import app.reader.common.event.AutoPayEvent;
import app.pdf.layout.page.LayoutInfo;
import app.pdf.layout.page.OutlineNode;
import app.pdf.layout.page.PageDescriptor;
import app.pdf.layout.page.PageSpan;
import app.pdf.layout.page.Position;
import app.store.payment.PurchaseHelper;
import framework.page.PageHost;

/**
 * The reader of an EPUB book: flowing pages laid out by the engine, turned one at a time; the
 * progress is the page's place among the book's pages. A store book's pages are its chapters'
 * (indexed by chapter: each chapter's id is its label): over the pages a {@link ChapterStateView}
 * shows the state of the chapter on the screen (loading, an error with retry, or its paywall).
 */
public class EpubRenderer extends BookReaderView implements PdfDocument, ReaderController, AdFeature {
    /** The reader's error code of a chapter's page whose content is not on the device. */
    static final int CHAPTER_NOT_DOWNLOADED = 1002;

    /**
     * Keyed by chapter index. Entries stay until clearCache, and a chapter with no entry has not
     * started downloading.
     */
    private final Map<Long, AutoPayEvent<Integer>> downloads = new HashMap<>();
    /**
     * Null for a book of the device's own. The constructor makes it only for a store book.
     */
    private ChapterStateView chapterState = null;

    public EpubRenderer(PageHost host, BookItem book, Position startPosition) {
        super(host, book, startPosition);
        if (book instanceof AbstractBookState) {
            chapterState = new ChapterStateView(getContext());
            ((android.widget.FrameLayout) pageView.getPagesFrameView()).addView(chapterState);
        }
    }

    /** The state view of the chapter's page on the screen; null for a book of the device's own. */
    public ChapterStateView getChapterStateView() {
        return chapterState;
    }

    @Override
    protected void onPageShow() {
        super.onPageShow();
        if (chapterState != null) {
            chapterState.setModel(getCurrentTile());
        }
    }

    // ---- the chapters of a store book ----

    private String chapterId(long index) {
        // A book of the device's own has no chapter ids. Every index gives null for it, and so
        // does a negative index.
        if (!(book instanceof AbstractBookState) || index < 0) {
            return null;
        }
        String[] ids = ((AbstractBookState) book).getChapterCloudIds();
        // The ids come in pairs: the chapter's id at an even slot and its title in the slot after
        // it. Chapter 3 has its id at ids[6] and its title at ids[7]. The bound is checked as a
        // long before the cast.
        return index * 2 < ids.length ? ids[(int) index * 2] : null;
    }

    private static long chapterOf(Object page) {
        // Anything that is not a FlowPageView counts as chapter 0.
        return page instanceof FlowPageView ? ((FlowPageView) page).isFinite() : 0L;
    }

    @Override
    public boolean canRenderPage(PageCapabilities page) {
        // A book of the device's own can always be drawn. A store book's page can be drawn only
        // once its chapter is on the device.
        if (!(book instanceof AbstractBookState)) {
            return true;
        }
        String id = chapterId(getPageIndexOf(page));
        return id != null && ((AbstractBookState) book).isChapterDownloaded(id);
    }

    /** The reader's code for the page: 0, or {@link #CHAPTER_NOT_DOWNLOADED} while its chapter is not here. */
    @Override
    public PageResult createPageView(PageCapabilities page) {
        // 0 means the page can be drawn. Every other page gets the not-downloaded code, so the
        // reader shows the chapter state view instead.
        return new PageResult(canRenderPage(page) ? 0 : CHAPTER_NOT_DOWNLOADED);
    }

    @Override
    public long getPageIndexOf(PageCapabilities page) {
        return chapterOf(page);
    }

    @Override
    public long[] getPageIndices(PageSpan span) {
        if (span == null || !(span.getStart() instanceof FlowPosition)) {
            // An empty array for a null span, or for a span that does not start at a flow
            // position.
            return new long[0];
        }
        // Only the chapter the span starts in, even when the span runs on into the next chapter.
        return new long[]{((FlowPosition) span.getStart()).getChapterIndex()};
    }

    @Override
    public String getPageLabel(long index) {
        return chapterId(index);
    }

    /** A chapter's title: the store's for a store book, else the book's own. */
    @Override
    public String getBookmarkTitle(long index) {
        if (book instanceof AbstractBookState) {
            String[] ids = ((AbstractBookState) book).getChapterCloudIds();
            // Falls back to the book's title when the index is out of range or the chapter's title
            // slot is missing.
            if (index >= 0 && index * 2 + 1 < ids.length) {
                return ids[(int) index * 2 + 1];
            }
        }
        return book.getTitle();
    }

    @Override
    public boolean isLoaded2() {
        return ready;
    }

    /** A chapter can be had: a book of the device's own, a free chapter or one bought. */
    @Override
    public boolean isPageAvailable(long index) {
        if (!(book instanceof AbstractBookState)) {
            return true;
        }
        String id = chapterId(index);
        AbstractBookState serial = (AbstractBookState) book;
        // A chapter with no id is never available. Otherwise it must be free or among the
        // purchased keys.
        return id != null && (serial.isChapterFree(id) || serial.getPurchasedKeys().contains(id));
    }

    @Override
    public boolean isPageValid(long index) {
        return chapterId(index) != null;
    }

    /** A chapter's download: its progress once started (negative when it failed), null before. */
    @Override
    public AutoPayEvent getPageBitmap(long index) {
        // Null for a chapter whose download has not started, or for every chapter after
        // clearCache.
        return downloads.get(index);
    }

    /** Whether a chapter is on the device. */
    @Override
    public AutoPayEvent<Boolean> getPageThumbnail(long index) {
        // Starts false, so a store book's unknown chapter reads as not on the device.
        AutoPayEvent<Boolean> cached = new AutoPayEvent<>(false);
        String id = chapterId(index);
        if (id != null) {
            // A non-null id means chapterId found a store book, so this cast holds.
            cached.set(((AbstractBookState) book).isChapterDownloaded(id));
        } else if (!(book instanceof AbstractBookState)) {
            // A book of the device's own counts as present at any index.
            cached.set(true);
        }
        return cached;
    }

    @Override
    public boolean containsName(String name) {
        return book instanceof AbstractBookState && ((AbstractBookState) book).indexOfChapter(name) >= 0;
    }

    @Override
    public short getPageRotation(long index) {
        return 0;
    }

    @Override
    public List<String> getTextForRange(PageHandle page) {
        List<String> lines = new ArrayList<>();
        CharSequence text = page == null ? null : page.getText();
        if (text != null) {
            // Splitting drops trailing empty lines. Empty text still gives one empty line, and
            // getWordsForRange filters that line out.
            for (String line : text.toString().split("\n")) {
                lines.add(line);
            }
        }
        return lines;
    }

    @Override
    public List<String> getWordsForRange(PageHandle page) {
        List<String> words = new ArrayList<>();
        for (String line : getTextForRange(page)) {
            // Trimming first keeps leading blanks from giving an empty first word. The empty check
            // then drops the word left by a blank line.
            for (String word : line.trim().split("\\s+")) {
                if (!word.isEmpty()) {
                    words.add(word);
                }
            }
        }
        return words;
    }

    @Override
    public boolean hasAnnotations(long index) {
        return false;
    }

    @Override
    public void clearCache() {
        downloads.clear();
    }

    // ---- what a chapter's page asks of the reader ----

    /** Buys a chapter of the store book. */
    @Override
    public void buyChapter(long chapterIndex) {
        // For a store book only: for a book of the device's own, the cast throws.
        PurchaseHelper.showPurchaseDialog(host, ChapterPage.of((AbstractBookState) book), chapterIndex);
    }

    /** A part of a page that the engine could not give: its chapter is not on the device. */
    @Override
    public int resolveCode(LayoutNode node) {
        return node != null && !node.isValid() ? CHAPTER_NOT_DOWNLOADED : 0;
    }

    @Override
    protected float getReadPercent(PageSpan span) {
        int count = getPageCount();
        // The +1 lets the last page reach 100. Page index 4 of 10 gives 50. A count of 0 gives 0
        // rather than dividing by it.
        return count <= 0 ? 0f : Math.min(100f, 100f * (getPageIndex(span) + 1) / count);
    }

    @Override
    protected PageSpan locatePosition(OutlineNode node) {
        return (PageSpan) document.linkAt(node.getDestination());
    }

    @Override
    protected PageLoader createPageAdapter() {
        return new SearchController(getContext(), this, pageView);
    }

    /** The hanging ad may show over the page shown, once it is drawn. */
    @Override
    public boolean shouldShow(app.document.view.spread.PageSource page) {
        // Only the current tile, compared by reference, and only once it reports ready.
        return page != null && page == getCurrentTile() && page.isReady();
    }

    @Override
    protected PageViewport createPageView() {
        return new DefaultPageViewport(getContext(), this);
    }

    @Override
    protected PageListener createPageListener() {
        return new PageListener();
    }

    @Override
    protected PageDescriptor createPageInfo() {
        PageDescriptor info = new PositionIndexMap();
        applyPageInfo(info);
        return info;
    }

    @Override
    protected LayoutInfo createPageBounds() {
        LayoutInfo bounds = new FileEntry();
        applyPageBounds(bounds);
        return bounds;
    }

    @Override
    protected void updateOrientation() {
    }
}
