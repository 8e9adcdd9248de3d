package app.reader.main.ui.adapter;

import android.view.View;
import android.view.ViewGroup;

import app.bookshelf.explorer.SelectableListAdapter;
import app.reader.ui.widget.LoadState;

/**
 * A checkable list of items in groups: each group ({@code getCount} of them) a title row
 * ({@code getView}, none where null) over its items ({@code getItemViewType} of them, each by its
 * index among all items: {@code getView2}, {@code getItem}); it refreshes on request
 * ({@code onRefreshRequest}, {@code onForceRefresh}) and says what it loads ({@code getLoadState}).
 */
public abstract class CheckableGroupAdapter extends SelectableListAdapter {
    private LoadState.Phase phase = LoadState.Phase.IDLE;
    private boolean loaded = false;

    @Override
    public abstract int getCount();

    public abstract int getItemViewType(int group);

    public abstract View getView(int group, View convertView, ViewGroup parent);

    public abstract View getView2(int position, View convertView, ViewGroup parent);

    public abstract int getTotalCount();

    public abstract View buildEmptyView(View view, ViewGroup parent);

    protected abstract void onReset();

    protected abstract void onRefreshRequest(int index);

    protected abstract boolean onForceRefresh();

    protected boolean isGroupSelectable(int group) {
        return true;
    }

    @Override
    protected boolean isGroupCheckable(int group) {
        return isGroupSelectable(group);
    }

    @Override
    public int getSectionCount() {
        return getCount();
    }

    @Override
    public int getSectionItemCount(int section) {
        return section < getCount() ? getItemViewType(section) : 0;
    }

    @Override
    public int getItemIndex(int section, int index) {
        int base = 0;
        for (int g = 0; g < section; g++) {
            base += getSectionItemCount(g);
        }
        return base + index;
    }

    /** The rows: a title row a group, and the items. */
    @Override
    public int getItemCount() {
        return getCount() + getTotalCount();
    }

    @Override
    public View getItemView(int row, View view, ViewGroup parent) {
        int base = 0;
        for (int g = 0; g < getCount(); g++) {
            if (row == 0) {
                View title = getView(g, view, parent);
                return title != null ? title : new View(parent.getContext());
            }
            row--;
            int count = getItemViewType(g);
            if (row < count) {
                return getView2(base + row, view, parent);
            }
            row -= count;
            base += count;
        }
        return null;
    }

    @Override
    public View getEmptyView(View view, ViewGroup group) {
        return buildEmptyView(view, group);
    }

    @Override
    protected void onClearItems() {
        onReset();
    }

    @Override
    protected void onLoadMoreItems(int count) {
    }

    public int getCheckedCount() {
        return countChecked();
    }

    public void notifyDataChanged(boolean checksKept) {
        notifyDataChanged();
    }

    public LoadState.Phase getLoadState() {
        return phase;
    }

    /** Loading ends (false), or updates are being loaded (true). */
    public void setRefreshing(boolean refreshing) {
        phase = refreshing ? LoadState.Phase.LOADING_UPDATES : LoadState.Phase.IDLE;
        loaded |= !refreshing;
        notifyDataChanged();
    }

    /** Loads the items anew: all of them where forced, else what changed. */
    public void refresh(boolean force) {
        phase = loaded ? LoadState.Phase.LOADING_UPDATES : LoadState.Phase.FIRST_LOADING;
        if (force) {
            onForceRefresh();
        } else {
            onRefreshRequest(0);
        }
    }
}
