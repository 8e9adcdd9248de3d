package app.core.ui.scroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A list over a {@link ListAdapterBase}: a view an item, one under another (or the adapter's
 * empty view), made anew when the adapter's data change; a tap on an item tells the listener.
 */
public class ScrollAdapterView extends ScrollView {
    public interface OnItemClickListener {
        void onItemClick(ScrollAdapterView view, View itemView, int index);
    }

    private final LinearLayout rows;
    /**
     * A single observer instance, so the removeObserver call below removes the same object that
     * addObserver added.
     */
    private final Runnable observer = new Runnable() {
        @Override
        public void run() {
            rebuild();
        }
    };
    private ListAdapterBase adapter = null;
    private OnItemClickListener listener = null;

    public ScrollAdapterView(Context context) {
        this(context, null);
    }

    public ScrollAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows);
    }

    public void setAdapter(ListAdapterBase adapter) {
        if (this.adapter != null) {
            // Detach from the old adapter so its later changes no longer rebuild this list.
            this.adapter.removeObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.addObserver(observer);
        }
        rebuild();
    }

    /** The column that holds the rows. */
    protected LinearLayout getRows() {
        return rows;
    }

    public ListAdapterBase getAdapter() {
        return adapter;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public int getItemCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    public View getItemView(int index) {
        // With no items, row 0 may be the empty view rather than an item, so null is returned. An
        // index past the rows also gives null, from getChildAt.
        return getItemCount() == 0 ? null : rows.getChildAt(index);
    }

    private void rebuild() {
        // Every change drops all rows and asks the adapter for fresh views (null convertView), so
        // no item view is reused.
        rows.removeAllViews();
        if (adapter == null) {
            return;
        }
        if (adapter.getCount() == 0) {
            View empty = adapter.getEmptyView(null, rows);
            if (empty != null) {
                rows.addView(empty);
            }
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            // Captured per row, so a tap reports the position the item had when the rows were
            // built.
            final int index = i;
            final View item = adapter.getView(i, null, rows);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(ScrollAdapterView.this, item, index);
                    }
                }
            });
            rows.addView(item);
        }
    }
}
