/*
 * Builds a comic page strip on top of SelectionRange and, for readers without VIP privilege while
 * the comic feature is visible, can insert one extra view page right after the last page.
 * PageItem.getItemAt decides when to create that page and shifts the other offsets around it, and
 * PageAdapter.onItemsInserted drops it when an insertion covers its slot. resetLayout sets
 * resetPending, which blocks new overlay pages until a single-item insertion clears it.
 * setPageLayout and PageAdapter.prepareItem share zoom between the whole strip and single pages.
 */
package app.reader.core.ui.reading;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import framework.page.FeatureHost;
import app.pdf.layout.page.Position;
import app.render.tiles.Node2;
import app.cloud.books.PrivilegeManager;
import app.reader.ui.widget.FlipListener;

class ComicPageView extends SelectionRange {
   
    /**
     * The single extra page view currently shown, or null when there is none; it is set together
     * with overlayPosition and cleared together with it.
     */
    private View overlayView = null;
    /**
     * Index of the extra page's slot, converted from an offset by offsetToIndex; -1 whenever
     * overlayView is null.
     */
    private int overlayPosition = -1;
    /**
     * While true, getItemAt clears any extra page and returns only normal items. It starts true,
     * is set again by resetLayout and is cleared only by an insertion of exactly one item.
     */
    private boolean resetPending = true;
   
    /**
     * Comic feature looked up from the host context; every item lookup and the comic-page check
     * depend on it.
     */
    private final PdfPageView comicFeature;
   
    public ComicPageView(Context context) {
        super(context);
        comicFeature = FeatureHost.from(getContext()).queryFeature(PdfPageView.class);
        setAdapter(new PageAdapter());
    }
   
    @Override
    public void resetLayout(Position position) {
        // Set before the base reset so that item requests made during the new layout do not reuse
        // a stale extra page.
        resetPending = true;
        super.resetLayout(position);
    }
   
    @Override
    protected SelectionRange.Item createItem(Position position) {
        return wrapPage(position);
    }
   
    /**
     * Factory that createItem goes through, so a subclass can supply its own item type.
     */
    protected PageItem wrapPage(Position position) {
        return new PageItem(position);
    }
   
    @Override
    public void setPageLayout(FlipListener.PageLayout pageLayout) {
        // Skipped when the layout is unchanged, so the current zoom factor is kept on repeated
        // calls.
        if (getPageLayout() != pageLayout) {
            // Only the top-to-bottom layout zooms the strip as a whole; prepareItem enables
            // per-page zoom in every other layout, so exactly one of the two is active.
            setZoomEnabled(pageLayout == FlipListener.PageLayout.TOP_TO_BOTTOM);
            setZoomFactor(1.0f);
            super.setPageLayout(pageLayout);
        }
    }
   
    /**
     * Adapter that configures each page view for the current layout and checks comic pages through
     * the comic feature.
     */
    private class PageAdapter extends BaseAdapter {
       
        @Override
        protected FlipListener.PageEvent prepareItem(FlipListener.FlipItem flipItem, View view, ViewGroup viewGroup) {
            // Each prepared page may zoom on its own except in the top-to-bottom layout, where the
            // strip zooms instead.
            FlipListener.PageEvent pageEvent = super.prepareItem(flipItem, view, viewGroup);
            ((PageView) pageEvent.getPageView()).setZoomEnabled(getPageLayout() != FlipListener.PageLayout.TOP_TO_BOTTOM);
            return pageEvent;
        }
       
        @Override
        protected PageView createPageView() {
            return new PageNumberView(getContext(), ComicPageView.this);
        }
       
        @Override
        public boolean isComicPage(FlipListener.PageEvent pageEvent) {
            // The page event is cast to Page, so this adapter expects only Page events here, and
            // its anchor is passed to the comic feature.
            return comicFeature.getPageForOffset(((Page) pageEvent).getAnchor());
        }
       
        @Override
        public void onItemsInserted(int i, int k) {
            // Drop the overlay page when the inserted range covers its slot
            if (overlayView != null && i <= overlayPosition && i + k > overlayPosition) {
                overlayView = null;
                overlayPosition = -1;
            }
            // Example: inserting k=2 items at i=3 covers slots 3 and 4, so an extra page at slot 4
            // is dropped before the base class applies the insertion.
            super.onItemsInserted(i, k);
            // Only an insertion of exactly one item ends the pending reset; larger inserts leave
            // overlay creation blocked.
            if (k == 1) {
                resetPending = false;
            }
        }
    }
   
    protected class PageItem extends SelectionRange.Item {
       
        public PageItem(Position position) {
            super(position);
        }
       
        @Override
        public FlipListener.FlipItem getItemAt(int i) {
            // The extra page logic applies only while the comic feature is visible and the reader
            // is not VIP; otherwise items come straight from the base class.
            if (comicFeature.isVisible() && !PrivilegeManager.getInstance().isVip()) {
                // Any extra page left from before a reset is discarded rather than shown at a
                // shifted offset.
                if (resetPending) {
                    overlayView = null;
                    overlayPosition = -1;
                    return super.getItemAt(i);
                }
                if (overlayView == null) {
                    // At the last page, try to append an extra overlay page after it
                    if (i == getMaxPageOffset() && (position instanceof Node2) && position.isNotEnd()) {
                        // The position at the last offset is resolved against the comic document
                        // before its bounds and start point are compared below.
                        Node2 node2 = (Node2) getPositionAt(i);
                        comicFeature.getDocument().resolvePosition((Position) node2);
                        // The extra page is added only when the resolved last page is unbounded,
                        // starts at a different point than this item's position, and this item's
                        // start point has an end above zero.
                        if (node2.isUnbounded() && ((Node2) position).getStartPoint().getStart() != node2.getStartPoint().getStart() && ((Node2) position).getStartPoint().getEnd() > 0L) {
                            View view = comicFeature.createPageViewForContext(getContext());
                            // The feature may return no view, in which case the normal last item
                            // is returned.
                            if (view != null) {
                                ViewPageItem viewPageItem = new ViewPageItem(ComicPageView.this, getPositionAt(i), view);
                                overlayView = view;
                                // The slot is stored as an index so it can be mapped back to an
                                // offset later with indexToOffset.
                                overlayPosition = ComicPageView.this.offsetToIndex(i);
                                return viewPageItem;
                            }
                        }
                    }
                    return super.getItemAt(i);
                }
                // Shift the offsets around the overlay page so that it takes its own slot
                int j = ComicPageView.this.indexToOffset(overlayPosition);
                // With the extra page at offset j=5: i=4 gives item 4, i=5 gives the extra page,
                // and i=6 gives item 5, so the extra page takes a slot of its own.
                if (j >= 0) {
                    if (i < j) {
                        return super.getItemAt(i);
                    }
                    if (i > j) {
                        return super.getItemAt(i - 1);
                    }
                    // A fresh wrapper is built on each request, but it always holds the same
                    // overlay view.
                    return new ViewPageItem(ComicPageView.this, getPositionAt(i), overlayView);
                }
                if (i > j) {
                    return super.getItemAt(i);
                }
                if (i < j) {
                    return super.getItemAt(i + 1);
                }
                return new ViewPageItem(ComicPageView.this, getPositionAt(i), overlayView);
            }
            return super.getItemAt(i);
        }
    }
}
