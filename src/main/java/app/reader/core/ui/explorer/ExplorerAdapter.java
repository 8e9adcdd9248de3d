package app.reader.core.ui.explorer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.bookshelf.explorer.SelectableListAdapter;
import app.reader.ui.widget.LoadState;

/**
 * The checkable items of a shelf-like list page under the names its pages give them: the items'
 * views ({@code getView}), the view while there are none ({@code createEmptyView}) and the items
 * going ({@code onDataCleared}). A page that groups its items names the groups' title rows
 * ({@code getGroupView}), the items ({@code getChildView}, by their index among all) and a row under
 * the last ({@code getFooterView}); it loads its items a page at a time ({@code loadMore}, from the
 * first again on {@code onPullRefresh}) and says when a load ended ({@code setLoadComplete},
 * {@code onLoadError}).
 */
public abstract class ExplorerAdapter extends SelectableListAdapter {
    private LoadState.Status status = LoadState.Status.LOADING;

    public ExplorerAdapter(View owner) {
    }

    /** An item's row: its group's title over the first of a group, the footer under the last item. */
    public View getView(int index, View view, ViewGroup parent) {
        // Walks the groups to find the one holding index. With groups of 3 and 2, index 4 lands in
        // group 1 (first 3), and only index 3 gets its title. The last group takes any index past
        // the others.
        int group = 0;
        int first = 0;
        while (group < getGroupCount() - 1 && index >= first + getChildCount(group)) {
            first += getChildCount(group);
            group++;
        }
        // A new row on every call: the passed view is never reused.
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setOrientation(LinearLayout.VERTICAL);
        View title = index == first ? getGroupView(group, null, row) : null;
        if (title != null) {
            row.addView(title);
        }
        row.addView(getChildView(index, null, row));
        // The footer goes only under the very last item, with 0 as its index.
        View footer = index == getItemCount() - 1 ? getFooterView(0, null, row) : null;
        if (footer != null) {
            row.addView(footer);
        }
        return row;
    }

    /** A group's title row, or null for none. */
    public View getGroupView(int group, View view, ViewGroup parent) {
        return null;
    }

    /** The view of an item (its index among all) of a grouped list. */
    public View getChildView(int index, View view, ViewGroup parent) {
        return new View(parent.getContext());
    }

    /** The row under the last item, or null for none. */
    public View getFooterView(int index, View view, ViewGroup parent) {
        return null;
    }

    public View createEmptyView(View view, ViewGroup parent) {
        return null;
    }

    protected void onDataCleared() {
        clearItems();
    }

    protected void clearItems() {
    }

    protected void onItemRemoved(int index) {
    }

    @Override
    public View getItemView(int index, View view, ViewGroup parent) {
        return getView(index, view, parent);
    }

    @Override
    public View getEmptyView(View view, ViewGroup parent) {
        return createEmptyView(view, parent);
    }

    @Override
    protected void onClearItems() {
        onDataCleared();
    }

    @Override
    protected void onLoadMoreItems(int count) {
        // Set before loadMore so the state reads as loading while it runs.
        status = LoadState.Status.LOADING;
        loadMore(count);
    }

    /** Load up to count more items after those there are. */
    protected void loadMore(int count) {
    }

    /** Asked to load the items anew from the first; whether it does. */
    protected boolean onPullRefresh() {
        return false;
    }

    /** A load ended: whether more may follow. */
    public void onLoadComplete(boolean hasMore) {
        setHasMore(hasMore);
    }

    /** A load ended: whether more may follow (none: all are loaded). */
    public void setLoadComplete(boolean hasMore) {
        status = hasMore ? LoadState.Status.LOADED : LoadState.Status.LOADING_COMPLETE;
        setHasMore(hasMore);
    }

    /** A load failed: no more are asked for. */
    public void onLoadError() {
        status = LoadState.Status.ERROR;
        showError();
    }

    public LoadState.Status getLoadState() {
        return status;
    }

    /** Loads the items anew from the first: the items go, and the list asks for more. */
    public void reload() {
        // A page that refreshes on its own keeps its items here.
        if (onPullRefresh()) {
            return;
        }
        // Cleared first, then more is allowed, so the list asks again from the first item.
        onClearItems();
        setHasMore(true);
    }
}
