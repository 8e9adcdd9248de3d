package app.reader.core.ui.explorer;

import android.view.View;
import android.view.ViewGroup;

import app.bookshelf.explorer.SelectableListAdapter;

/**
 * The checkable items of a shelf-like list page under the names its pages give them: the items'
 * views ({@code getView}), the view while there are none ({@code createEmptyView}) and the items
 * going ({@code onDataCleared}).
 */
public abstract class ExplorerAdapter extends SelectableListAdapter {

    public ExplorerAdapter(View owner) {
    }

    public abstract View getView(int index, View view, ViewGroup parent);

    public abstract View createEmptyView(View view, ViewGroup parent);

    protected abstract void onDataCleared();

    protected abstract void onItemRemoved(int index);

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
    }

    /** A load ended: whether more may follow. */
    public void onLoadComplete(boolean hasMore) {
        setHasMore(hasMore);
    }

    /** Loads the items anew from the first: the items go, and the list asks for more. */
    public void reload() {
        onClearItems();
        setHasMore(true);
    }
}
