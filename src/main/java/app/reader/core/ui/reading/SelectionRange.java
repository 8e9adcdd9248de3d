package app.reader.core.ui.reading;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.pdf.layout.page.DocumentModel;
import app.pdf.layout.page.PageHandle;
import app.pdf.layout.page.PageLink;
import app.pdf.layout.page.PageRange;
import app.pdf.layout.page.PageSpan;
import app.pdf.layout.page.Position;
import app.reader.ui.widget.FlipListener;
import framework.page.FeatureHost;

/**
 * A pages view over the reader's document: it lays the pages out from a position (its first item),
 * each page shown by a page view that its adapter makes and binds. An offset counts the pages from
 * the first laid out, an index from the document's start. Pages follow one another in the page
 * layout; with zoom on, the whole view is shown at the zoom factor.
 */
public class SelectionRange extends FrameLayout implements PageModel {
    private BaseAdapter adapter = null;
    private FlipListener.PageLayout pageLayout = FlipListener.PageLayout.LEFT_TO_RIGHT;
    private boolean zoomEnabled = false;
    private float zoomFactor = 1f;
    private Item item = null;
    /**
     * Count of pages laid out, counted from the first item. It only grows until resetLayout sets
     * it back to 0.
     */
    private int laidOut = 0;
    private PageView pageView = null;
    /**
     * The page shown now. Its drawable is released once another page, or none, takes its place.
     */
    private ItemEvent shown = null;

    public SelectionRange(Context context) {
        super(context);
    }

    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Looked up on every call, so it follows whichever document the reader holds now. It is null
     * without a reader or when the document is not a PageRange.
     */
    private PageRange document() {
        PdfPageView reader = FeatureHost.of(getContext()).queryFeature(PdfPageView.class);
        DocumentModel document = reader == null ? null : reader.getDocument();
        return document instanceof PageRange ? (PageRange) document : null;
    }

    @Override
    public DocumentModel getDocument() {
        return document();
    }

    @Override
    public void navigateTo(Position position) {
        resetLayout(position);
    }

    /** The page of the position as a link of the document (null: none). */
    private PageLink linkOf(Position position) {
        PageRange document = document();
        if (document == null || position == null) {
            return null;
        }
        // A position that is already a page link is used as is; any other position is resolved by
        // the document.
        return position instanceof PageLink ? (PageLink) position : document.resolvePosition(position);
    }

    /** The index of the page at the position, -1 where it has none. */
    private int indexOf(Position position) {
        PageLink link = linkOf(position);
        // A null link or an end link has no page, so it gives -1.
        return link == null || link.isEnd() ? -1 : (int) document().getStartOffset(link.getStart());
    }

    /** Lays the pages out afresh from the page at the position, and shows it. */
    public void resetLayout(Position position) {
        item = createItem(position);
        // Reset before showing offset 0, so the adapter is told of the new layout's pages from its
        // first one.
        laidOut = 0;
        showOffset(0);
    }

    protected Item createItem(Position position) {
        return new Item(position);
    }

    /** Shows the page that many steps from the first laid out; false (and no page) where there is none. */
    private boolean showOffset(int offset) {
        // With no item or no adapter there is nothing to show, and the shown page is cleared.
        FlipListener.FlipItem flipItem = item == null || adapter == null ? null : item.getItemAt(offset);
        ItemEvent old = shown;
        if (flipItem == null) {
            shown = null;
            if (pageView != null) {
                pageView.setPage(null);
            }
        } else {
            // Pages up to this offset are announced first. For example, with laidOut 2 and offset
            // 4, onItemsInserted gets firstIndex + 2 and a count of 3, so laidOut becomes 5.
            if (offset >= laidOut) {
                adapter.onItemsInserted(offsetToIndex(laidOut), offset + 1 - laidOut);
            }
            // The current page view is passed so the adapter can rebind it rather than make a new
            // one.
            shown = (ItemEvent) adapter.prepareItem(flipItem, pageView, this);
            // The child view is swapped only when the adapter returned a different page view.
            if (shown.getPageView() != pageView) {
                if (pageView != null) {
                    removeView(pageView);
                }
                pageView = (PageView) shown.getPageView();
                addView(pageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
            pageView.showCustomView();
        }
        // The old page's drawable is released only after the new page has been bound.
        if (old != null && old.handle != null) {
            old.handle.release();
        }
        return shown != null;
    }

    public FlipListener.PageLayout getPageLayout() {
        return pageLayout;
    }

    public void setPageLayout(FlipListener.PageLayout pageLayout) {
        this.pageLayout = pageLayout;
    }

    /** Whether the whole view is zoomed (by the zoom factor). */
    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
        applyZoom();
    }

    public void setZoomFactor(float factor) {
        zoomFactor = factor;
        applyZoom();
    }

    private void applyZoom() {
        // With zoom off the scale is 1; the factor is kept for when zoom is turned on.
        float scale = zoomEnabled ? zoomFactor : 1f;
        setScaleX(scale);
        setScaleY(scale);
    }

    /** The document's index of the page that many steps from the first laid out. */
    public int offsetToIndex(int offset) {
        return firstIndex() + offset;
    }

    /** The steps from the first page laid out to the page of the document's index. */
    public int indexToOffset(int index) {
        return index - firstIndex();
    }

    /** The index of the first page laid out (its span once known), -1 before. */
    private int firstIndex() {
        // Before any item this is -1, so offsetToIndex and indexToOffset are shifted by one.
        return item == null ? -1 : indexOf(item.position);
    }

    /** A page laid out: the item bound to its page view. */
    private class ItemEvent extends FlipListener.PageEvent implements Page {
        final Item item;
        final PageHandle handle;

        ItemEvent(PageView view, Item item) {
            pageView = view;
            this.item = item;
            // An item with a view of its own gets no drawable from the document.
            PageLink link = item instanceof ViewPageItem ? null : linkOf(item.position);
            handle = link == null ? null : document().createPageDrawable(link, null);
        }

        @Override
        public PageHandle getHandle() {
            return handle;
        }

        @Override
        public boolean isEnabled() {
            // Enabled only once there is a drawable and it reports ready.
            return handle != null && handle.isReady();
        }

        /** An item with a view of its own is the page's content; else its drawable. */
        @Override
        public Object getContent() {
            return item instanceof ViewPageItem ? item : handle;
        }

        @Override
        public PageSpan getSpan() {
            // The span comes from the position when that is a PageSpan; otherwise Page's default
            // applies.
            return item.position instanceof PageSpan ? (PageSpan) item.position : Page.super.getSpan();
        }
    }

    /** Makes the page views and binds the items to them. */
    public abstract class BaseAdapter {
        /** Binds the item's page to the view given (a new one where it is not a page view); a page the document does not hold shows nothing. */
        protected FlipListener.PageEvent prepareItem(FlipListener.FlipItem flipItem, View view, ViewGroup viewGroup) {
            // Anything other than a page view is replaced by a new one from createPageView.
            PageView pageView = view instanceof PageView ? (PageView) view : createPageView();
            ItemEvent event = new ItemEvent(pageView, (Item) flipItem);
            // A page rejected by isComicPage keeps its event, but its view shows nothing.
            pageView.setPage(isComicPage(event) ? event : null);
            return event;
        }

        protected abstract PageView createPageView();

        /** Whether the page is one of the book's pages. */
        public boolean isComicPage(FlipListener.PageEvent pageEvent) {
            return true;
        }

        /** That many pages were laid out from the index on. */
        public void onItemsInserted(int index, int count) {
            // laidOut never shrinks here, so a repeated or overlapping announcement changes
            // nothing.
            laidOut = Math.max(laidOut, indexToOffset(index) + count);
        }
    }

    /** The pages laid out from a position of the document. */
    public class Item implements FlipListener.FlipItem {
        protected final Position position;

        public Item(Position position) {
            this.position = position;
        }

        /** The item of the page that many steps from this one; null where there is none. */
        public FlipListener.FlipItem getItemAt(int offset) {
            Position at = getPositionAt(offset);
            return at == null ? null : createItem(at);
        }

        /** The steps from this page to the document's last. */
        public int getMaxPageOffset() {
            PageRange document = document();
            int index = indexOf(position);
            // For example, a last offset of 10 and an index of 3 give 10 - 1 - 3 = 6. It is -1
            // with no document or no page index.
            return document == null || index < 0 ? -1 : (int) document.getLastOffset() - 1 - index;
        }

        /** The page that many steps from this one; null past either end. */
        public Position getPositionAt(int offset) {
            PageLink link = linkOf(position);
            // Offset 0 gives this item's own link unchanged, even when that is an end link.
            if (link == null || offset == 0) {
                return link;
            }
            PageLink next = document().shiftItem(link, offset);
            // A shift is kept only when it lands on a page start; anything else counts as past the
            // document.
            return next != null && next.isStart() ? next : null;
        }
    }
}
