package app.reader.ui.widget;

import android.graphics.drawable.ColorDrawable;

/** The line between the rows of a list: one pixel of a colour. */
public class RowDivider extends ColorDrawable {
    public RowDivider(int color) {
        super(color);
    }

    @Override
    public int getIntrinsicHeight() {
        // Lists that size dividers by intrinsic height get one pixel, whatever the bounds.
        return 1;
    }
}
