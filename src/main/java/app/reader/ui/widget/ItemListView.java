package app.reader.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import app.core.ui.scroll.ScrollAdapterView;

/** The list of a dialog or a page (a {@link ScrollAdapterView}), as layouts name it. */
public class ItemListView extends ScrollAdapterView {
    public ItemListView(Context context) {
        super(context);
    }

    public ItemListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Whether the list shows its scroll bar to seek with. */
    public void setSeekEnabled(boolean enabled) {
        setVerticalScrollBarEnabled(enabled);
    }

    /** The room between two rows, in pixels. */
    public void setRowSpacing(int spacing) {
        getRows().setDividerPadding(spacing);
    }

    /** The line drawn between two rows. */
    public void setRowDivider(RowDivider divider) {
        getRows().setDividerDrawable(divider);
        // Dividers are drawn only between rows, never before the first or after the last.
        getRows().setShowDividers(android.widget.LinearLayout.SHOW_DIVIDER_MIDDLE);
    }

    /** Scrolls the row at the index to the list's middle (the gravity names the middle; rows are the sample's height). */
    public void scrollToCenter(int index, android.view.View sample, int gravity) {
        // A null sample counts as height 0, which scrolls to the top.
        int rowHeight = sample == null ? 0 : sample.getHeight();
        // For example, index 10, row height 50 and list height 400 give 500 - 175 = 325. The
        // result is clamped at 0 so rows near the start never scroll above the top.
        scrollTo(0, Math.max(0, index * rowHeight - (getHeight() - rowHeight) / 2));
    }
}
