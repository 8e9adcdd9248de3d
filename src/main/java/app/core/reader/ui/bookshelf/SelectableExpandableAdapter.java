package app.core.reader.ui.bookshelf;

import android.view.View;
import android.view.ViewGroup;

import app.bookshelf.explorer.SelectableListAdapter;

/**
 * A selectable list in groups, in the words of its subclasses: its groups ({@code getGroupCount}) and
 * their children ({@code getChildCount}), a child's view ({@code getView}), the view shown while there
 * are none ({@code createEmptyView}); {@code reload} and {@code refreshAll} show them anew. It is a
 * {@link SelectableListAdapter}, whose picking (edit mode, checked children) it keeps.
 */
public abstract class SelectableExpandableAdapter extends SelectableListAdapter {

    public abstract View createEmptyView(View parent, ViewGroup root);

    protected abstract void clearItems();

    public abstract View getView(int position, View view, ViewGroup parent);

    protected abstract void onItemRecycled(int position);

    protected abstract boolean hasStableIds();

    @Override
    protected abstract int getGroupCount();

    @Override
    protected abstract int getChildCount(int group);

    @Override
    public View getEmptyView(View view, ViewGroup group) {
        return createEmptyView(view, group);
    }

    @Override
    protected void onClearItems() {
        clearItems();
    }

    @Override
    public int getSectionCount() {
        return getGroupCount();
    }

    @Override
    public int getSectionItemCount(int section) {
        return getChildCount(section);
    }

    @Override
    public int getItemCount() {
        // Children only, no group headers; summed anew on each call, so the cost grows with the
        // number of groups.
        int count = 0;
        for (int i = 0; i < getGroupCount(); i++) {
            count += getChildCount(i);
        }
        return count;
    }

    @Override
    public View getItemView(int index, View view, ViewGroup group) {
        // The index is passed to getView unchanged.
        return getView(index, view, group);
    }

    @Override
    protected void onLoadMoreItems(int count) {
    }

    /** The items changed: the list shows them anew; the picked ones are kept only where asked. */
    public void reload(boolean keepChecks) {
        if (!keepChecks) {
            // Unchecked before the notice, so the redrawn rows show no stale checks.
            uncheckAll();
        }
        notifyDataChanged();
    }

    /** The items' states changed: every row is bound again. */
    public void refreshAll() {
        notifyItemsChanged();
    }
}
