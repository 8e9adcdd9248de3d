package app.reader.main.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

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

    /** The items go (the list takes another adapter): by default they are cleared. */
    protected void onReset() {
        // Called from onClearItems.
        clear();
    }

    protected void clear() {
    }

    /** Asked for what changed from the index on; an adapter that loads nothing does nothing. */
    protected void onRefreshRequest(int index) {
    }

    /** Asked to load all anew; whether it does. */
    protected boolean onForceRefresh() {
        return false;
    }

    /** A group's checks changed. */
    protected void onGroupChanged(int group) {
    }

    @Override
    protected void setGroupChecked(int group, boolean value, boolean update) {
        super.setGroupChecked(group, value, update);
        // Subclasses hear of the change only after the base class has applied it.
        onGroupChanged(group);
    }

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
        // A section past the last group has no items.
        return section < getCount() ? getItemViewType(section) : 0;
    }

    /** The rows: a title row a group, and the items. */
    @Override
    public int getItemCount() {
        // Every group has a title row, even where getView gives null. Such a row becomes an empty
        // View, so the row count and the row mapping stay in step.
        int rows = getCount();
        for (int g = 0; g < getCount(); g++) {
            rows += getItemViewType(g);
        }
        return rows;
    }

    @Override
    public View getItemView(int row, View view, ViewGroup parent) {
        int base = 0;
        // A recycled row is a frame made by framed, and its first child is the view that getView
        // or getView2 may reuse.
        View inner = view instanceof FrameLayout && ((FrameLayout) view).getChildCount() > 0
                ? ((FrameLayout) view).getChildAt(0) : null;
        for (int g = 0; g < getCount(); g++) {
            // Example with groups of 2 and 3 items: rows 0 and 3 are titles, rows 1–2 are items
            // 0–1, and rows 4–6 are items 2–4 (base 2).
            if (row == 0) {
                View title = getView(g, inner, parent);
                return title != null ? framed(title, parent) : new View(parent.getContext());
            }
            row--;
            int count = getItemViewType(g);
            if (row < count) {
                return framed(getView2(base + row, inner, parent), parent);
            }
            row -= count;
            base += count;
        }
        // Reached only for a row at or past getItemCount.
        return null;
    }

    /** The list takes a row's clicks for its own listener: the rows here hear theirs, each in a frame that the list takes. */
    private static View framed(View row, ViewGroup parent) {
        FrameLayout frame = new FrameLayout(parent.getContext());
        // A view can have only one parent, so a reused inner view leaves its old frame before it
        // enters the new one; adding it while attached would throw.
        if (row.getParent() instanceof ViewGroup) {
            ((ViewGroup) row.getParent()).removeView(row);
        }
        frame.addView(row);
        return frame;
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
        // loaded turns true the first time loading ends and then stays true, so later refreshes
        // report LOADING_UPDATES rather than FIRST_LOADING.
        loaded |= !refreshing;
        notifyDataChanged();
    }

    /** Loads the items anew: all of them where forced, else what changed. */
    public void refresh(boolean force) {
        // The phase is set without a notification; the change shows at the next notifyDataChanged.
        phase = loaded ? LoadState.Phase.LOADING_UPDATES : LoadState.Phase.FIRST_LOADING;
        if (force) {
            onForceRefresh();
        } else {
            onRefreshRequest(0);
        }
    }
}
