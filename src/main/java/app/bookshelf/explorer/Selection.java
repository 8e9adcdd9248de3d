/*
 * Lays out one cell per adapter item in a column grid inside a scroll view, and rebuilds every
 * cell whenever the adapter reports a change through the observer. cells mirrors the grid's
 * children in adapter order; getItemView and getItemCount read from it, not from the adapter.
 */
package app.bookshelf.explorer;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import app.core.ui.scroll.AdapterView2;
import app.reader.ui.widget.ColumnGridView;

/**
 * A scrolling grid of an adapter's items, one cell each, in a number of columns; it shows the items
 * again as the adapter changes, and a tap on a cell tells the listener its index.
 */
public class Selection extends ScrollView implements AdapterView2 {
    private final ColumnGridView grid;
    private final List<View> cells = new ArrayList<>();
    private AdapterView2.Adapter adapter = null;
    private ItemClickListener listener = null;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            showItems();
        }
    };

    public Selection(Context context) {
        super(context);
        grid = new ColumnGridView(context, null);
        addView(grid);
    }

    public void setAdapter(AdapterView2.Adapter adapter) {
        // The observer leaves the old adapter so that its changes no longer rebuild this grid.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        showItems();
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public void setNumColumns(int numColumns) {
        grid.setNumColumns(numColumns);
    }

    @Override
    public View getItemView(int index) {
        // An index outside the cells now shown gives null.
        return index >= 0 && index < cells.size() ? cells.get(index) : null;
    }

    @Override
    public int getItemCount() {
        return cells.size();
    }

    private void showItems() {
        // The previous cells are kept so the adapter can reuse the one at the same position as its
        // convert view.
        List<View> old = new ArrayList<>(cells);
        cells.clear();
        grid.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int index = i;
            final View cell = adapter.getView(i, i < old.size() ? old.get(i) : null, grid);
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps reach the listener only while this view is enabled. The index is the
                    // item's position when the cells were last built.
                    if (listener != null && isEnabled()) {
                        listener.onItemClick(Selection.this, cell, index);
                    }
                }
            });
            cells.add(cell);
            grid.addView(cell);
        }
    }
}
