package app.reader.ui.widget;

import android.view.View;
import android.view.ViewGroup;

/**
 * The items of a {@link LoadState} list: their views, the view shown while there are none, and
 * whether more can be loaded at the list's end.
 */
public abstract class ListViewAdapter {
    /**
     * Null while no list is attached; notifications then do nothing.
     */
    private LoadState list = null;
    private boolean hasMore = false;
    private boolean failed = false;

    public abstract View getEmptyView(View view, ViewGroup group);

    protected abstract void onClearItems();

    public abstract int getItemCount();

    public int getCount() {
        return getItemCount();
    }

    public abstract View getItemView(int index, View view, ViewGroup group);

    public abstract Object getItem(int index);

    /** The list's end shows and more may follow: load up to count more. */
    protected abstract void onLoadMoreItems(int count);

    /**
     * Set by LoadState when it takes or drops this adapter.
     */
    void attach(LoadState list) {
        this.list = list;
    }

    public boolean hasMore() {
        return hasMore;
    }

    /** Whether more items may follow; the list shows the items as they are now. */
    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
        // Any new state clears an earlier failure.
        failed = false;
        notifyDataChanged();
    }

    /** The items changed: the list shows them anew. */
    public void notifyDataChanged() {
        if (list != null) {
            list.refresh();
        }
    }

    /** A list's sections: a plain list is one section of all its items. */
    public int getSectionCount() {
        // One section holding every item, so section and overall indexes match.
        return 1;
    }

    public int getSectionItemCount(int section) {
        return getItemCount();
    }

    /** The index among all items of a section's item. */
    public int getItemIndex(int section, int index) {
        return index;
    }

    /** The items' states changed: the list shows them anew. */
    public void notifyItemsChanged() {
        notifyDataChanged();
    }

    /**
     * Called by the list when its end shows while more may follow.
     */
    void loadMore(int count) {
        onLoadMoreItems(count);
    }

    /** The items could not be had: no more are asked for, and a list with none says so. */
    public void showError() {
        // hasMore turns false so the list asks for no more until a new state is set.
        failed = true;
        hasMore = false;
        notifyDataChanged();
    }

    public boolean isFailed() {
        return failed;
    }
}
