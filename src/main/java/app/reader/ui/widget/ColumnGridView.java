/*
 * Measures and places children in a grid of fixed columns, filling rows left to right in child
 * order. onMeasure and onLayout derive the same column width from the view's width, padding and
 * spacing, so every child gets exactly that width while its height stays free, and each row
 * advances by its tallest child. The setters ask for a new layout so changes take effect.
 */
package app.reader.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out in rows of a number of columns: the columns share the width left after the
 * padding and the spacing between them; each row is as tall as its tallest child, rows apart by the
 * row spacing.
 */
public class ColumnGridView extends ViewGroup {
    private int numColumns = 1;
    private int columnSpacing = 0;
    private int rowSpacing = 0;

    public ColumnGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNumColumns(int numColumns) {
        // Zero or negative counts are ignored, which keeps numColumns at least 1, so the divisions
        // and remainders below never divide by zero.
        if (numColumns > 0 && numColumns != this.numColumns) {
            this.numColumns = numColumns;
            requestLayout();
        }
    }

    public int getNumColumns() {
        return numColumns;
    }

    public void setDesiredColumnSpacing(int spacing) {
        this.columnSpacing = spacing;
        requestLayout();
    }

    public void setRowSpacing(int spacing) {
        this.rowSpacing = spacing;
        requestLayout();
    }

    private int columnWidth(int width) {
        // E.g. width 1000, padding 20 on each side, spacing 10 and 3 columns: 1000 - 40 - 20 =
        // 940, and 940 / 3 = 313 by integer division; the floor at 0 covers padding and spacing
        // wider than the view.
        int content = width - getPaddingLeft() - getPaddingRight() - columnSpacing * (numColumns - 1);
        return Math.max(0, content / numColumns);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int column = columnWidth(width);
        int height = getPaddingTop() + getPaddingBottom();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(column, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            // A row closes at its last column or at the last child, so a short final row still
            // counts; with 5 children and 3 columns rows close at 2 and 4, and spacing is added
            // between rows but not after the last.
            if (i % numColumns == numColumns - 1 || i == getChildCount() - 1) {
                height += rowHeight + (i < getChildCount() - 1 ? rowSpacing : 0);
                rowHeight = 0;
            }
        }
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int column = columnWidth(r - l);
        int top = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int left = getPaddingLeft() + (i % numColumns) * (column + columnSpacing);
            child.layout(left, top, left + column, top + child.getMeasuredHeight());
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            // Only full rows advance top here; a short last row needs no advance because nothing
            // follows it.
            if (i % numColumns == numColumns - 1) {
                top += rowHeight + rowSpacing;
                rowHeight = 0;
            }
        }
    }
}
