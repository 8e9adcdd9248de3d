/*
 * Lays out adapter items on a grid of equal cells with a fixed number of columns, where each item
 * spans the block of cells given by its GridItemData counts. calculateViewLayout runs when the
 * adapter is set, when its data changes and when the orientation changes. It turns the current
 * children into scrap, asks the adapter for each item's view and places that view with
 * computeAndPlace. computeAndPlace first tries gaps left in rows already opened, then starts a
 * fresh row. The top-left cell chosen for each child is kept in mGridItemPositions, and onMeasure
 * and onLayout turn it into pixel bounds from the cell size and spacing.
 */
package com.norlatix.common.component;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.norlatix.common.R;
import com.norlatix.common.data.ArrayAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

public class UnevenGrid extends ViewGroup {

    private ArrayAdapter<? extends GridItemData> mAdapter;

    private AdapterDataSetObserver mDataSetObserver;

    /**
     * Maps each child to the index of its top-left cell, numbered row by row as row * mNumColumns
     * + column; onMeasure and onLayout unbox this value, so every child must have been added
     * through addGridItem.
     */
    private HashMap<View, Integer> mGridItemPositions;

    private RecycleBin mRecycleBin = new RecycleBin();

    /**
     * Orientation seen last, so onConfigurationChanged rebuilds only when it actually changes.
     */
    private int mLastOrientation;

    private int mNumColumns;
    /**
     * Row limit for placement; 0 or less means unlimited.
     */
    private int mNumRows;
    private int mHorizontalSpacing;
    private int mVerticalSpcing;

    /**
     * Cell size in pixels; 0 means not yet known, and onMeasure then takes it from the first
     * child.
     */
    private int mGridHeightPixel;
    private int mGridWidthPixel;

    /**
     * First row not yet opened by any placement; every cell in it and below is free, so placement
     * checks only look up cells above it.
     */
    private int mEmptyRow;
    /**
     * Cells in opened rows that no item covers, kept sorted so the first fit found is the
     * top-most, then left-most gap.
     */
    private TreeSet<Integer> mEmptyGrids;

    public UnevenGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeAttributes(context, attrs);
        initialize();
    }

    /**
     * Clamps the spans to at least 1 and at most mNumColumns, so with 3 columns a width of 5
     * becomes 3. Returns false without adding the view only when the row limit leaves no room.
     */
    private boolean addGridItem(View view, int widthCount, int heightCount, int viewType) {
        if (widthCount <= 0) {
            widthCount = 1;
        }
        if (heightCount <= 0) {
            heightCount = 1;
        }

        if (widthCount >= mNumColumns) {
            widthCount = mNumColumns;
        }

        int gridNumber = computeAndPlace(widthCount, heightCount);
        if (gridNumber < 0) {
            return false;
        }

        mGridItemPositions.put(view, gridNumber);
        // Spans and view type travel on the LayoutParams so onMeasure can size the child and the
        // recycle bin can sort it later.
        LayoutParams layoutParams
                = LayoutParams.create(view.getLayoutParams(), widthCount, heightCount, viewType);
        view.setLayoutParams(layoutParams);

        addView(view);
        return true;
    }

    /**
     * Rebuilds all placement from scratch: current children become scrap, the grid state is reset
     * and each adapter item is placed in adapter order.
     */
    private void calculateViewLayout() {
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            mRecycleBin.addScrapView(view);
        }
        // Detaching drops every child from this group; any scrap view the adapter reuses is added
        // again by addGridItem.
        detachAllViewsFromParent();

        mGridItemPositions.clear();
        mEmptyGrids.clear();
        mEmptyRow = 0;

        int itemCount = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < itemCount; i++) {
            GridItemData itemData = (GridItemData) mAdapter.getItem(i);

            // Reuses a scrap view of the same view type, or passes null when none is left.
            View scrapView = mRecycleBin.getScrapView(mAdapter.getItemViewType(i));
            View itemView = mAdapter.getView(i, scrapView, this);

            // A null view takes no cells and is skipped.
            if (itemView != null) {
                if (!addGridItem(itemView, itemData.widthCount, itemData.heightCount,
                        mAdapter.getItemViewType(i))) {
                    // Once one item does not fit within the row limit, it and all later items are
                    // left out.
                    break;
                }
            }
        }
        // Scrap views the adapter did not reuse are dropped here.
        mRecycleBin.clear();
    }

    /**
     * Returns the chosen top-left cell after marking it used, or -1 when the row limit leaves no
     * room. With 2 columns, a 1x1 item goes to cell 0 and leaves gap {1}; a following 2x1 item
     * cannot start at cell 1, where only one column is left, so it opens row 1 at cell 2.
     */
    private int computeAndPlace(int widthCount, int heightCount) {
        for (int emptyGrid : mEmptyGrids) {
            if (isPlaceable(emptyGrid, widthCount, heightCount)
                    && isRowPlaceable(emptyGrid, heightCount)) {
                place(emptyGrid, widthCount, heightCount);
                return emptyGrid;
            }
        }

        // Falls back to the first cell of the first unopened row, which has mNumColumns free
        // cells, enough for the clamped width.
        int nextGrid = mEmptyRow * mNumColumns;

        if (!isRowPlaceable(nextGrid, heightCount)) {
            return -1;
        }

        place(nextGrid, widthCount, heightCount);
        return nextGrid;
    }

    private int getChildBottom(int position, int childHeight) {
        return getChildTop(position) + childHeight;
    }

    /**
     * Column index times the cell pitch: 3 columns, 100-pixel cells and 10-pixel spacing put cell
     * 5, in column 2, at 220. Callers add the padding.
     */
    private int getChildLeft(int position) {
        return position % mNumColumns * (mGridWidthPixel + mHorizontalSpacing);
    }

    private int getChildRight(int position, int childWidth) {
        return getChildLeft(position) + childWidth;
    }

    /**
     * Row index times the cell pitch plus vertical spacing.
     */
    private int getChildTop(int position) {
        return position / mNumColumns * (mGridHeightPixel + mVerticalSpcing);
    }

    private void initialize() {
        Configuration newConfig = getContext().getResources().getConfiguration();
        mLastOrientation = newConfig.orientation;

        mGridItemPositions = new HashMap<View, Integer>();
        mEmptyGrids = new TreeSet<Integer>();

        mEmptyRow = 0;
        mGridWidthPixel = 0;
        mGridHeightPixel = 0;
    }

    private void initializeAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.Mibi_UnevenGrid,
                0, 0);
        try {
            mNumRows = 0;
            // Defaults to 2 columns; the spacings default to 0 and are truncated to whole pixels.
            mNumColumns = a.getInt(R.styleable.Mibi_UnevenGrid_android_numColumns, 2);

            mHorizontalSpacing = (int) a.getDimension(
                    R.styleable.Mibi_UnevenGrid_android_horizontalSpacing, 0);
            mVerticalSpcing = (int) a.getDimension(
                    R.styleable.Mibi_UnevenGrid_android_verticalSpacing, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * Checks whether a widthCount x heightCount block with its top-left at position covers only
     * free cells.
     */
    private boolean isPlaceable(int position, int widthCount, int heightCount) {
        // check range
        if (mNumColumns - position % mNumColumns < widthCount) {
            return false;
        }

        // Walks the block row by row: with 2 columns, mEmptyRow 1 and gaps {1}, a 1x2 block at
        // cell 1 checks cell 1, which is a gap, then cell 3, which is unopened, so it fits.
        for (int row = 0; row < heightCount; row++) {
            for (int column = 0; column < widthCount; column++) {
                int targetGrid = position + row * mNumColumns + column;

                // The range check keeps the block inside the columns to the right of position, so
                // once one cell lies in an unopened row, every remaining cell does too, and all of
                // them are free.
                if ((targetGrid / mNumColumns) >= mEmptyRow) {
                    return true;
                }

                if (!mEmptyGrids.contains(targetGrid)) {
                    return false;
                }
            }
        }

        return true;
    }

    private boolean isRowPlaceable(int position, int heightCount) {
        if (mNumRows <= 0) {
            return true;
        }

        // The block must end within the limit: with 3 rows, a start in row 2 and a height of 2, 3
        // - 2 = 1 < 2, so it fails.
        return !(mNumRows - (position / mNumColumns) < heightCount);
    }

    /**
     * Opens every row up to the block's last row by adding all of its cells to mEmptyGrids, then
     * removes the block's own cells; uncovered cells in those rows become gaps for later items.
     */
    private void place(int position, int widthCount, int heightCount) {
        int lastRow = position / mNumColumns + heightCount - 1;

        // row starts at the first unopened row and mEmptyRow advances with it, so mEmptyRow ends
        // at lastRow + 1 whenever rows were opened.
        for (int row = mEmptyRow; row <= lastRow; row++) {
            for (int column = 0; column < mNumColumns; column++) {
                int targetGrid = row * mNumColumns + column;
                mEmptyGrids.add(targetGrid);
            }

            mEmptyRow++;
        }

        if (mEmptyRow <= lastRow) {
            mEmptyRow = lastRow + 1;
        }

        // With 2 columns, mEmptyRow 1 and gaps {1}, place(1, 1, 2) opens row 1 (cells 2 and 3),
        // then removes cells 1 and 3, leaving gaps {2} and mEmptyRow 2.
        for (int row = 0; row < heightCount; row++) {
            for (int column = 0; column < widthCount; column++) {
                int targetGrid = position + row * mNumColumns + column;
                mEmptyGrids.remove(targetGrid);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Other configuration changes keep the current placement.
        if (newConfig.orientation != mLastOrientation) {
            calculateViewLayout();
        }
        mLastOrientation = newConfig.orientation;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);

            int childWidth = view.getMeasuredWidth();
            int childHeight = view.getMeasuredHeight();

            int gridNumber = mGridItemPositions.get(view);

            int childLeft = getPaddingLeft() + getChildLeft(gridNumber);
            int childTop = getPaddingTop() + getChildTop(gridNumber);
            int childRight = getPaddingLeft() + getChildRight(gridNumber, childWidth);
            int childBottom = getPaddingTop() + getChildBottom(gridNumber, childHeight);

            view.layout(childLeft, childTop, childRight, childBottom);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childCount = getChildCount();
        if (childCount == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measuredWidth = 0;
        int measuredHeight = 0;

        int sizeSpecWidth = MeasureSpec.getSize(widthMeasureSpec);
        int modeSpecWidth = MeasureSpec.getMode(widthMeasureSpec);

        // An exact width fixes the cell width: 330 pixels, no padding, 3 columns and 10-pixel
        // spacing give (330 - 20) / 3 = 103, with the remainder dropped. This overrides any value
        // from setGridWidth.
        if (modeSpecWidth == MeasureSpec.EXACTLY) {
            measuredWidth = sizeSpecWidth;
            if (sizeSpecWidth > 0) {
                mGridWidthPixel = (sizeSpecWidth - getPaddingLeft() - getPaddingRight()
                        - (mNumColumns - 1) * mHorizontalSpacing) / mNumColumns;
            } else {
                mGridWidthPixel = 0;
            }
        } else {
            // Otherwise the width is built from the cell width already known, or is only the
            // padding while the cell width is still 0.
            measuredWidth = getPaddingLeft() + getPaddingRight();
            if (mGridWidthPixel > 0) {
                measuredWidth += mNumColumns * mGridWidthPixel
                        + (mNumColumns - 1) * mHorizontalSpacing;
            }
        }

        // measure child
        if ((mGridWidthPixel == 0 || mGridHeightPixel == 0) && childCount > 0) {
            // The first child's measured size fills in a missing cell size: its width is fitted
            // against the cell width as an exact parent size and its height is unbounded. Both
            // cell dimensions are then overwritten, even one that was already set.
            View itemChild = getChildAt(0);
            ViewGroup.LayoutParams itemParams = itemChild.getLayoutParams();
            if (itemParams == null) {
                itemParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                itemChild.setLayoutParams(itemParams);
            }
            int childWidthSpec = ViewGroup.getChildMeasureSpec(
                    MeasureSpec.makeMeasureSpec(mGridWidthPixel, MeasureSpec.EXACTLY),
                    0, itemParams.width);
            int childHeightSpec = ViewGroup.getChildMeasureSpec(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    0, itemParams.height);
            itemChild.measure(childWidthSpec, childHeightSpec);

            mGridWidthPixel = itemChild.getMeasuredWidth();
            mGridHeightPixel = itemChild.getMeasuredHeight();
        }
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
            int widthCount = layoutParams.widthCount;
            int heightCount = layoutParams.heightCount;

            // A span covers its cells plus the spacing between them: a cell width of 103, spacing
            // of 10 and widthCount of 2 give 216.
            int childWidth = mGridWidthPixel * widthCount + (widthCount - 1) * mHorizontalSpacing;
            int childHeight = mGridHeightPixel * heightCount + (heightCount - 1) * mVerticalSpcing;

            int gridNumber = mGridItemPositions.get(view);

            view.measure(
                    MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
            // Height is the lowest child bottom; padding is added after the loop.
            measuredHeight = Math.max(measuredHeight, getChildBottom(gridNumber, childHeight));
        }

        measuredHeight += getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * Moves the observer from the old adapter to the new one, sizes the recycle bin to the new
     * adapter's view types and rebuilds; a null adapter empties the grid.
     */
    public void setAdapter(ArrayAdapter<? extends GridItemData> adapter) {
        if (mAdapter != null && mDataSetObserver != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }

        // Scrap from the old adapter is dropped so it is not handed to the new one.
        mRecycleBin.clear();

        mAdapter = adapter;

        if (mAdapter != null) {
            mDataSetObserver = new AdapterDataSetObserver();
            mAdapter.registerDataSetObserver(mDataSetObserver);

            mRecycleBin.setViewTypeCount(mAdapter.getViewTypeCount());
        }

        calculateViewLayout();
    }

    /**
     * Sets the cell height and re-measures; while both cell sizes are nonzero, onMeasure keeps
     * this value.
     */
    public void setGridHeight(int height) {
        if (mGridHeightPixel != height) {
            mGridHeightPixel = height;
            requestLayout();
        }
    }

    /**
     * Negative gaps are ignored; no layout is requested here, so the new spacing shows at the next
     * measure and layout pass.
     */
    public void setGridItemGap(int gap) {
        if (gap >= 0) {
            mHorizontalSpacing = gap;
            mVerticalSpcing = gap;
        }
    }

    /**
     * Lasts only while the width spec is not exact, because an exact width recomputes the cell
     * width in onMeasure.
     */
    public void setGridWidth(int width) {
        if (mGridWidthPixel != width) {
            mGridWidthPixel = width;
            requestLayout();
        }
    }

    public void setHorizontalSpacing(int gap) {
        mHorizontalSpacing = gap;
    }

    /**
     * Non-positive counts are ignored. Cell numbers in mGridItemPositions are reassigned only by
     * calculateViewLayout.
     */
    public void setNumColumns(int numColumns) {
        if (numColumns > 0) {
            mNumColumns = numColumns;
        }
        requestLayout();
    }

    /**
     * Non-positive counts are ignored, so once a limit is set this method cannot make rows
     * unlimited again.
     */
    public void setNumRows(int numRows) {
        if (numRows > 0) {
            mNumRows = numRows;
        }
        requestLayout();
    }

    /**
     * Cell spans of one adapter item; two instances are equal when both counts match.
     */
    public static class GridItemData {
        public int widthCount;
        public int heightCount;

        @Override
        public boolean equals(Object obj) {
            if (obj == null || !(obj instanceof GridItemData)) {
                return false;
            }

            GridItemData another = (GridItemData) obj;
            return this.widthCount == another.widthCount
                    && this.heightCount == another.heightCount;
        }
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        int widthCount;
        int heightCount;

        int viewType;

        public LayoutParams() {
            super(MATCH_PARENT, MATCH_PARENT);
        }

        public LayoutParams(ViewGroup.LayoutParams src) {
            super(src);
        }

        public static LayoutParams create(ViewGroup.LayoutParams src,
                int widthCount, int heightCount, int viewType) {
            // Without source params the view fills both dimensions; otherwise the source's width
            // and height are kept.
            LayoutParams layoutParams = src == null ? new LayoutParams() : new LayoutParams(src);
            layoutParams.widthCount = widthCount;
            layoutParams.heightCount = heightCount;
            layoutParams.viewType = viewType;

            return layoutParams;
        }
    }

    /**
     * Per-view-type stacks of child views detached during a rebuild, offered back to the adapter
     * for reuse. Until setViewTypeCount runs, the count is 0, so adding, taking and clearing scrap
     * do nothing.
     */
    private static class RecycleBin {
        private ArrayList<View>[] mScrapViews = null;

        private int mViewTypeCount;

        public void addScrapView(View scrap) {
            // Scrap views must carry this class's LayoutParams. Their viewType picks the bin; a
            // type at or above the count given to setViewTypeCount is not kept.
            final LayoutParams lp = (LayoutParams) scrap.getLayoutParams();
            if (lp.viewType >= mViewTypeCount) {
                return;
            }
            mScrapViews[lp.viewType].add(scrap);
        }

        public void clear() {
            for (int i = 0; i < mViewTypeCount; i++) {
                mScrapViews[i].clear();
            }
        }

        /**
         * Types at or beyond the count yield null; otherwise the most recently added view of that
         * type is taken out.
         */
        public View getScrapView(int type) {
            if (type >= mViewTypeCount) {
                return null;
            }

            int size = mScrapViews[type].size();
            return size > 0 ? mScrapViews[type].remove(size - 1) : null;
        }

        /**
         * A count below 1 is raised to 1. An unchanged count keeps the existing lists and their
         * scrap, and a new count replaces them with empty ones.
         */
        public void setViewTypeCount(int viewTypeCount) {
            if (viewTypeCount < 1) {
                viewTypeCount = 1;
            }

            if (mViewTypeCount == viewTypeCount) {
                return;
            }

            @SuppressWarnings("unchecked")
            ArrayList<View>[] scrapViews = new ArrayList[viewTypeCount];
            for (int i = 0; i < viewTypeCount; i++) {
                scrapViews[i] = new ArrayList<View>();
            }
            mViewTypeCount = viewTypeCount;
            mScrapViews = scrapViews;
        }
    }

    /**
     * Any adapter change or invalidation rebuilds the whole grid inside the callback.
     */
    class AdapterDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            calculateViewLayout();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            calculateViewLayout();
        }
    }
}
