/*
 * Lays out an adapter's items as rows inside one scroll view. Every rebuild drops all rows and
 * asks the adapter for a new view per item, putting as many items in each row as the current
 * column count, each with an equal share of the row's width. A rebuild runs when the adapter is
 * set, when the adapter's observer fires, when the desired column width changes, and after a size
 * change that alters the column count. Item taps go to the listener with the item's position.
 */
package com.bookreader.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.core.ui.scroll.ListAdapterBase;

/**
 * A grid over a {@link ListAdapterBase}: as many columns as the desired column width lets in its
 * width (at least one), the items row by row; a tap on an item tells the listener.
 */
public class GridItemView extends ScrollView {
    public interface OnItemClickListener {
        void onItemClick(GridItemView parent, View view, int position);
    }

    /**
     * The scroll view's single child; each of its children is one row.
     */
    private final LinearLayout rows;
    private ListAdapterBase adapter;
    /**
     * Registered with the adapter; setAdapter removes it from the old one first, so a replaced
     * adapter no longer rebuilds this grid.
     */
    private final Runnable observer = new Runnable() {
        @Override
        public void run() {
            rebuild();
        }
    };
    private OnItemClickListener listener;
    private int columnWidth = 0;
    /**
     * The column count the last rebuild used; onSizeChanged compares against it.
     */
    private int columns = 0;
    private int maxOverScrollHeight = 0;

    public GridItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows);
    }

    public void setAdapter(ListAdapterBase adapter) {
        if (this.adapter != null) {
            this.adapter.removeObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.addObserver(observer);
        }
        rebuild();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setDesiredColumnWidth(int width) {
        columnWidth = width;
        rebuild();
    }

    /** Shows the scroll bar's thumb. */
    public void setThumbEnabled(boolean enabled) {
        setVerticalScrollBarEnabled(enabled);
    }

    public void setMaxOverScrollHeight(int height) {
        maxOverScrollHeight = height;
    }

    public int getMaxOverScrollHeight() {
        return maxOverScrollHeight;
    }

    /** The item views, row by row. */
    public View getItemView(int position) {
        int count = columnCount();
        // With 3 columns, position 7 is in row 2 at index 1; a row that does not exist gives null.
        // The count comes from the current width, not from the last rebuild.
        LinearLayout row = (LinearLayout) rows.getChildAt(position / count);
        return row == null ? null : row.getChildAt(position % count);
    }

    private int columnCount() {
        // Before the view is laid out its width is 0, so the screen's width stands in.
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        // Width 1080 with a column width of 300 gives 3 columns; a width of 250 gives max(1, 0) =
        // 1, and a column width of 0 or less also gives 1.
        return columnWidth <= 0 ? 1 : Math.max(1, width / columnWidth);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (columnCount() != columns) {
            // Posted so that the rows change after the current layout pass rather than during it.
            post(new Runnable() {
                @Override
                public void run() {
                    rebuild();
                }
            });
        }
    }

    /** Lays the adapter's items out anew. */
    public void rebuild() {
        rows.removeAllViews();
        columns = columnCount();
        LinearLayout row = null;
        // With a null adapter the loop does not run and the grid is left empty.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // A new row starts every `columns` items. With 7 items in 3 columns the rows hold 3, 3
            // and 1, and the weight stretches that last item across its whole row.
            if (i % columns == 0) {
                row = new LinearLayout(getContext());
                rows.addView(row);
            }
            final int position = i;
            // No view is passed in to reuse, so the adapter makes every view anew on each rebuild.
            final View item = adapter.getView(i, null, row);
            // This replaces any click listener that the adapter set on the item's view.
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(GridItemView.this, item, position);
                    }
                }
            });
            row.addView(item, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
    }
}
