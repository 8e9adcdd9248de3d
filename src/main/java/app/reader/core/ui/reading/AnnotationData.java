package app.reader.core.ui.reading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import java.util.LinkedList;

import app.core.ui.scroll.DisplayUtils;
import app.pdf.layout.page.FileEntry;
import app.pdf.layout.page.PageItem;

/**
 * An overlay over a page item that the reader opens (BookReaderView.openPageItem): the item's place
 * on the page (the watching view, with its content and marks), and once expanded the item's own view
 * (createPageView) with the overlay views over it. Shown by AnnotationLayer.
 */
public abstract class AnnotationData extends FrameLayout {
    private final Page page;
    private final Rect originBounds;
    private final PageItem pageItem;
    private final FrameLayout watchingView;
    private final FrameLayout overlayView;
    private final LinkedList<PageIndicator> indicators = new LinkedList<PageIndicator>();
    private final Paint borderPaint = new Paint();
    private BasePageView pageView = null;
    private boolean drawBorder = true;

    public AnnotationData(Context context, Page page, Rect rect, PageItem pageItem) {
        super(context);
        this.page = page;
        // Copied, so later changes to the caller's rect do not move the place.
        this.originBounds = new Rect(rect);
        this.pageItem = pageItem;
        setWillNotDraw(false);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.GRAY);
        borderPaint.setStrokeWidth(DisplayUtils.dpToPx(context, 1));

        watchingView = new FrameLayout(context);
        // The watching view sits at the item's place through its margins, at the item's size.
        LayoutParams params = new LayoutParams(rect.width(), rect.height());
        params.leftMargin = rect.left;
        params.topMargin = rect.top;
        watchingView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onContentClicked();
            }
        });
        addView(watchingView, params);
        // Added last so it lies over everything; hidden until revealContent.
        overlayView = new FrameLayout(context);
        overlayView.setVisibility(GONE);
        addView(overlayView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The view of the item when it is opened. */
    public abstract BasePageView createPageView(PageItem pageItem);

    public Page getPage() {
        return page;
    }

    public PageItem getPageItem() {
        return pageItem;
    }

    /** The item's place on the page. */
    public Rect getOriginBounds() {
        // A copy, so callers cannot move the place.
        return new Rect(originBounds);
    }

    /** The view at the item's place on the page. */
    public FrameLayout getWatchingView() {
        return watchingView;
    }

    public void setDrawBorder(boolean drawBorder) {
        this.drawBorder = drawBorder;
        invalidate();
    }

    /** Puts the content at the item's place (null params: it fills the place). */
    public void setContent(View content, LayoutParams params) {
        // This also drops the marks that addOverlay put there; add them after the content.
        watchingView.removeAllViews();
        watchingView.addView(content, params != null ? params : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** A mark over the content at the item's place. */
    public void addOverlay(View view, LayoutParams params) {
        watchingView.addView(view, params);
    }

    /** A view over the opened item (null params: it fills it). */
    public void addOverlayView(View view, LayoutParams params) {
        overlayView.addView(view, params != null ? params : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** An indicator told which part of the opened item is selected. */
    public void addOverlayView(PageIndicator indicator) {
        indicators.add(indicator);
    }

    public void refresh() {
        watchingView.requestLayout();
        invalidate();
    }

    /** Whether opening and closing the item animate. */
    public boolean isAnimated() {
        return true;
    }

    /** Whether a touch outside the item's place takes the overlay away. */
    public boolean isDismissOnOutside() {
        return true;
    }

    /** Whether the overlay takes the focus (its keys) while it shows; View's isFocusable is final. */
    public boolean isOverlayFocusable() {
        return true;
    }

    /** Shown over the pages. */
    public void onShow() {
    }

    /** Taken off the pages. */
    public void onHide() {
        // Removes an opened item's view at once, with no collapse animation.
        finishAnimation();
    }

    /** A tap on the overlay opens the item, or closes it once open. */
    public void onContentClicked() {
        if (isExpanded()) {
            collapse();
        } else {
            expand();
        }
    }

    public boolean isExpanded() {
        return pageView != null;
    }

    /** Opens the item's own view over the pages. */
    public void expand() {
        // A second call while open does nothing.
        if (pageView != null) {
            return;
        }
        pageView = createPageView(pageItem);
        // A view that already has a parent is not added again.
        if (pageView.getParent() == null) {
            // Placed just under the overlay view, so the overlay views stay on top of the item.
            addView(pageView, indexOfChild(overlayView), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        pageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onContentClicked();
            }
        });
        // Invisible rather than gone, so the place keeps its size while the item is open.
        watchingView.setVisibility(INVISIBLE);
        pageView.onShow();
        // When the item animates, the overlay views wait for revealContent.
        if (!isAnimated()) {
            revealContent();
        }
    }

    /** The opened item is in place: its overlay views show. */
    public void revealContent() {
        overlayView.setVisibility(VISIBLE);
    }

    /** Closes the item's view back to its place on the page. */
    public void collapse() {
        if (pageView == null) {
            return;
        }
        // The overlay views go at once; the item's view waits for the animation to end.
        overlayView.setVisibility(GONE);
        final BasePageView closing = pageView;
        closing.onCollapse();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                closing.onHide();
                // finishAnimation returns at once when onHide already removed the view.
                finishAnimation();
            }
        }, isAnimated() ? DisplayUtils.getAnimationDuration(1) : 0);
    }

    /** The item's view is closed: it goes, the item's place shows again. */
    public void finishAnimation() {
        if (pageView == null) {
            return;
        }
        removeView(pageView);
        pageView = null;
        overlayView.setVisibility(GONE);
        watchingView.setVisibility(VISIBLE);
    }

    /** A part of the opened item is selected (-1: the whole): the indicators show it. */
    public void onPageSelected(int index, boolean isTapSelect) {
        for (PageIndicator indicator : indicators) {
            indicator.setSelectedIndex(index);
        }
    }

    public void postRunnable(Runnable action) {
        post(action);
    }

    /** The zoom of the opened item against its fit. */
    public float getZoomFactor() {
        return 1f;
    }

    /** Whether the item is a group of callouts with their texts. */
    public boolean hasMultiCallout() {
        return pageItem instanceof FileEntry && ((FileEntry) pageItem).getCalloutCount() > 0;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (drawBorder && pageView == null) {
            // Drawn after the children so the border lies over the content, and only while the
            // item is closed.
            canvas.drawRect(originBounds, borderPaint);
        }
    }
}
