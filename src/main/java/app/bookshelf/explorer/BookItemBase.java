package app.bookshelf.explorer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.book.model.AbstractBookState;
import app.book.model.BookItem;
import app.book.model.DbRecord;
import app.book.model.ShelfCategory;
import app.core.ui.scroll.DisplayUtils;
import app.reader.ui.widget.PageObject;
import framework.page.FeatureHost;

/**
 * A shelf item's view (a book or a category): its cover drawn in its shadow, its title and subtitle,
 * its place in an edit (picked or not) and its drag state. Subclasses lay these out: a grid cell
 * ({@code app.main.reader.ui.bookshelf.PageRange}) or a list row.
 */
public abstract class BookItemBase extends ViewGroup {
    protected final TextView titleView;
    protected final TextView subtitleView;
    /** The item's state as the shelf sees it. */
    protected final ItemState statusView = new ItemState();
    /** 0: title and subtitle; 1: the title only; 2: the cover only. */
    protected int layoutMode = 0;
    protected PageObject bookCoverDrawable;
    /** An action of the item (its buttons) goes where a tap on the item goes. */
    protected final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            performClick();
        }
    };
    protected final Drawable.Callback coverCallback = new Drawable.Callback() {
        @Override
        public void invalidateDrawable(Drawable who) {
            invalidate();
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
            // The drawable gives an uptime to run at and postDelayed wants a delay, so the current
            // uptime is subtracted: due at 1500 when it is 1000 means 500 ms.
            postDelayed(what, when - android.os.SystemClock.uptimeMillis());
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
            removeCallbacks(what);
        }
    };
    /** The marks of a picked and an unpicked item in an edit. */
    protected final Drawable checkedIcon;
    protected final Drawable uncheckedIcon;
    /** A serial's chapters that came since it was last read. */
    protected int newChapterCount = 0;
    protected RectF dragBounds;
    protected RectF viewBounds;
    protected PointF viewCenter;
    private DbRecord item;
    private boolean selectMode = false;
    private int selectedCount = 0;
    private ItemStatus itemStatus = ItemStatus.Normal;

    /** Reads the item again; says whether the shelf hides the books read to the end. */
    public class ItemState {
        public void refresh() {
            // A view never given an item has nothing to read again.
            if (item != null) {
                setItemData(item);
            }
        }

        /**
         * True only when the context hosts the shelf feature and that shelf is in category mode;
         * any other context gives false.
         */
        public boolean getKey() {
            PageDrawableBase shelf = getContext() instanceof FeatureHost
                    ? ((FeatureHost) getContext()).queryFeature(PageDrawableBase.class) : null;
            return shelf != null && shelf.isCategoryMode();
        }
    }

    public BookItemBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips onDraw by default, and the cover and pick mark are drawn there.
        setWillNotDraw(false);
        titleView = new TextView(context);
        titleView.setSingleLine();
        subtitleView = new TextView(context);
        subtitleView.setSingleLine();
        addView(titleView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(subtitleView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        checkedIcon = context.getResources().getDrawable(android.R.drawable.checkbox_on_background, null);
        uncheckedIcon = context.getResources().getDrawable(android.R.drawable.checkbox_off_background, null);
        initTitleView();
        initSubtitleView();
    }

    protected void initTitleView() {
    }

    protected void initSubtitleView() {
    }

    /** Whether an unpicked item's cover is dimmed in an edit. */
    protected boolean isSelectionEnabled() {
        return true;
    }

    /** Draws the pick mark at the cover's top right. */
    protected void drawSelectionBox(Canvas canvas, Rect coverPadding) {
        // Any picked count (1 for a book, more for a category) shows the checked mark.
        Drawable icon = getSelectedCountInEditMode() > 0 ? checkedIcon : uncheckedIcon;
        Rect cover = getCoverDrawable().getBounds();
        // The mark sits inside the shadow padding, with its right and top edges on the cover's.
        int right = cover.right - coverPadding.right;
        int top = cover.top + coverPadding.top;
        icon.setBounds(right - icon.getIntrinsicWidth(), top, right, top + icon.getIntrinsicHeight());
        icon.draw(canvas);
    }

    /** The view goes back to the adapter's pool: its cover is bound anew when it is used again. */
    public void onRecycle() {
    }

    /** Where a drag of the item starts: the view, on the screen. */
    public RectF getDragBounds() {
        // The same RectF is overwritten and returned on every call; a caller that keeps it must
        // copy it. The same holds for getViewBounds and getViewCenter.
        if (dragBounds == null) {
            dragBounds = new RectF();
        }
        dragBounds.set(0, 0, getWidth(), getHeight());
        DisplayUtils.mapRectToScreen(dragBounds, this);
        return dragBounds;
    }

    /** The cover, on the screen: where a dragged item is dropped on this one. */
    public RectF getViewBounds() {
        if (viewBounds == null) {
            viewBounds = new RectF();
        }
        Rect cover = getCoverBounds(new Rect());
        viewBounds.set(cover);
        DisplayUtils.mapRectToScreen(viewBounds, this);
        return viewBounds;
    }

    public PointF getViewCenter() {
        if (viewCenter == null) {
            viewCenter = new PointF();
        }
        Rect cover = getCoverBounds(new Rect());
        viewCenter.set(cover.exactCenterX(), cover.exactCenterY());
        DisplayUtils.mapPointToScreen(viewCenter, this);
        return viewCenter;
    }

    protected abstract Rect getCoverPadding();

    protected abstract Rect getCategoryShadowPadding();

    protected abstract PageObject getBookCoverDrawable();

    protected boolean isShadowEnabled() {
        return false;
    }

    protected Drawable getCoverDrawable() {
        return getBookCoverDrawable();
    }

    /** The cover's bounds inside its shadow. */
    public Rect getCoverBounds(Rect out) {
        Rect padding = getCoverPadding();
        Rect b = getCoverDrawable().getBounds();
        // Bounds 0,0,100,150 with a padding of 4 on every side give 4,4,96,146.
        out.set(b.left + padding.left, b.top + padding.top, b.right - padding.right, b.bottom - padding.bottom);
        return out;
    }

    /** The room below the cover for the title (and subtitle). */
    protected int getBottomInset() {
        // Mode 0 counts the title and subtitle, mode 1 the title only, mode 2 nothing.
        int inset = layoutMode == 2 ? 0 : titleView.getMeasuredHeight();
        if (layoutMode == 0) {
            inset += subtitleView.getMeasuredHeight();
        }
        // Before the first measure pass the texts have no height, so they are measured unbounded
        // to get one.
        if (inset == 0 && layoutMode != 2) {
            titleView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            subtitleView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            inset = titleView.getMeasuredHeight() + (layoutMode == 0 ? subtitleView.getMeasuredHeight() : 0);
        }
        return inset;
    }

    public DbRecord getItem() {
        return item;
    }

    public boolean isBookItem() {
        return item instanceof BookItem;
    }

    public BookItem getBook() {
        // Casts without a check: call only when isBookItem() is true.
        return (BookItem) item;
    }

    public boolean isBookCategory() {
        return item instanceof ShelfCategory;
    }

    public ShelfCategory getBookCategory() {
        // Casts without a check: call only when isBookCategory() is true.
        return (ShelfCategory) item;
    }

    /** Shows the item: a book's title, author and cover, or a category's name and its number of books. */
    public void setItemData(DbRecord item) {
        this.item = item;
        // Only book states carry a chapter count; any other item resets it to 0, so a reused view
        // keeps none from its last item.
        newChapterCount = item instanceof AbstractBookState ? ((AbstractBookState) item).getUpdateCount() : 0;
        if (isBookItem()) {
            BookItem book = getBook();
            titleView.setText(book.getTitle());
            subtitleView.setText(book.getAuthor());
            getBookCoverDrawable().bindCover(book, true);
        } else if (isBookCategory()) {
            ShelfCategory category = getBookCategory();
            titleView.setText(category.getName());
            // A category's subtitle is its number of books.
            subtitleView.setText(String.valueOf(category.getBooks().length));
        }
        // A new text may change the size, so a layout pass is requested as well as a redraw.
        requestLayout();
        invalidate();
    }

    public void setInSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        invalidate();
    }

    public boolean isEditMode() {
        return selectMode;
    }

    /** In an edit: 1 for a picked book, a category's number of picked books. */
    public void setSelectedCountInEditMode(int count) {
        this.selectedCount = count;
        invalidate();
    }

    public int getSelectedCountInEditMode() {
        return selectedCount;
    }

    /** A dragged item leaves only its place: it is not drawn. */
    public void setItemStatus(ItemStatus status) {
        this.itemStatus = status;
        // INVISIBLE rather than GONE, so the item keeps its place in the layout while it is
        // dragged.
        setVisibility(status == ItemStatus.Draged ? View.INVISIBLE : View.VISIBLE);
    }

    public ItemStatus getItemStatus() {
        return itemStatus;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The cover is drawn first so that the dimming and the mark go on top of it.
        getCoverDrawable().draw(canvas);
        if (isEditMode()) {
            // An unpicked item is dimmed with 20% black over the whole canvas; the mark is drawn
            // after, so it is not dimmed.
            if (isSelectionEnabled() && selectedCount == 0) {
                canvas.drawColor(0x33000000);
            }
            drawSelectionBox(canvas, getCoverPadding());
        }
    }
}
