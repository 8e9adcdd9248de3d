/*
 * Shows covers in a grid that takes its column spacing, row spacing and padding from dimension
 * resources and picks its column count from the width available at each measure.
 */
package app.bookshelf.explorer;

import android.content.Context;
import android.util.AttributeSet;

import app.reader.ui.widget.ColumnGridView;
import app.reader.res.AppResources;

public class CoverGridView extends ColumnGridView {
    public CoverGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

        int p = getResources().getDimensionPixelSize(AppResources.DimenIds.general__shared__cover_grid_horz_padding);
        int ph = getResources().getDimensionPixelSize(AppResources.DimenIds.general__shared__cover_grid_vert_padding);
        int space = getResources().getDimensionPixelSize(AppResources.DimenIds.general__shared__cover_grid_space);
        int vSpace = getResources().getDimensionPixelSize(AppResources.DimenIds.general__shared__cover_grid_row_space);
        setDesiredColumnSpacing(space);
        setRowSpacing(vSpace);
        setPadding(p, ph, p, ph);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        if (widthMode != MeasureSpec.UNSPECIFIED) {
            // Columns are fitted to the width minus horizontal padding; an unspecified width has
            // no size to fit, so 3 columns are used.
            int numColumns = GridLayoutUtils.columnsForWidth(getContext(), widthSize - getPaddingLeft() - getPaddingRight());
            setNumColumns(numColumns);
        } else {
            setNumColumns(3);
        }
        // The column count is set before super.onMeasure so that this measure pass already uses
        // it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
