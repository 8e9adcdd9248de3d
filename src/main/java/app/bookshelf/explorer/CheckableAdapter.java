package app.bookshelf.explorer;

import app.reader.core.ui.explorer.ExplorerAdapter;

/**
 * A shelf-like list's checkable items under the names a paged list gives them: their count
 * ({@code getCount}), the first page ({@code refresh}, when the list loads anew) and the next one
 * ({@code onLoaded}, at the list's end); {@code onLoadStart} comes before each.
 */
public abstract class CheckableAdapter extends ExplorerAdapter {

    public CheckableAdapter() {
        super(null);
    }

    @Override
    public abstract int getCount();

    protected abstract void onLoadStart();

    /** Loads the first page; false when it does not. */
    protected abstract boolean refresh();

    /** Loads the page after the items of the group loaded so far. */
    protected abstract void onLoaded(int groupPosition);

    @Override
    public int getItemCount() {
        return getCount();
    }

    /**
     * No loading happens on a clear, so nothing is done here.
     */
    @Override
    protected void onDataCleared() {
    }

    @Override
    protected void onItemRemoved(int index) {
    }

    @Override
    protected void onLoadMoreItems(int count) {
        onLoadStart();
        // A count of zero means nothing is loaded yet, so the list starts over with the first
        // page; otherwise it goes on after the items of group 0.
        if (count == 0) {
            refresh();
        } else {
            onLoaded(0);
        }
    }
}
