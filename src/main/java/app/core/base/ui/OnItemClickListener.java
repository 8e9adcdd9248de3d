package app.core.base.ui;

import android.view.View;

import app.core.ui.scroll.AdapterView2;

/** Hears a tap on an item of a list: the list, the item's view and its index. */
public interface OnItemClickListener {
    /**
     * The view is the tapped item's, and the index is its place in the list.
     */
    void onItemClick(AdapterView2 adapterView, View view, int index);
}
