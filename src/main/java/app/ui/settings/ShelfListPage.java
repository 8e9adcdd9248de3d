package app.ui.settings;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.bookshelf.explorer.ShelfController;
import app.reader.core.ui.explorer.ExplorerAdapter;
import app.reader.ui.widget.LoadState;
import app.reader.ui.widget.TitleBar;
import app.reader.ui.widget.mode.BookshelfMode;

/**
 * A list page of books that can be picked (edit mode) for its controller's step: a title bar, the
 * list, and a bar below it.
 */
public class ShelfListPage extends LinearLayout {
    protected final ShelfController controller;
    protected final TitleBar titleBar;
    protected final LoadState listView;
    protected final View footerView;
    /**
     * Null until setAdapter. Every method that uses it needs the adapter set first.
     */
    private ExplorerAdapter adapter = null;
    /** Hears when the items change while picking. */
    protected DataSetObserver changeListener = null;
    private boolean shown = false;

    public ShelfListPage(Context context, ShelfController controller) {
        super(context);
        this.controller = controller;
        setOrientation(VERTICAL);
        titleBar = new TitleBar(context);
        addView(titleBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        listView = new LoadState(context);
        // A height of 0 with weight 1 lets the list fill what the title bar and footer leave.
        addView(listView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        footerView = new View(context);
        addView(footerView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(ExplorerAdapter adapter) {
        this.adapter = adapter;
        listView.setAdapter(adapter);
    }

    public ExplorerAdapter getAdapter() {
        return adapter;
    }

    /** Shown for the first time, the list loads its items. */
    public void setShown(boolean shown) {
        // Reloads only when going from hidden to shown. Showing an already shown page does not
        // reload.
        if (shown && !this.shown) {
            adapter.reload();
        }
        this.shown = shown;
    }

    public void disablePullRefresh() {
        listView.setPullDownRefreshEnabled(false);
    }

    public void enablePullRefresh() {
        listView.setPullDownRefreshEnabled(true);
    }

    /** A long press on an item starts picking (if not yet) and checks it or takes the check away. */
    public void toggleChild(int group, int child) {
        // Edit mode is entered before the toggle, so the first long press both starts picking and
        // checks the item.
        if (getViewMode() != BookshelfMode.Edit) {
            adapter.setMode(BookshelfMode.Edit);
        }
        onChildClick(group, child);
    }

    public BookshelfMode getViewMode() {
        return adapter.getMode();
    }

    /** A tap on an item while picking checks it or takes the check away. */
    public void onChildClick(int group, int child) {
        adapter.setChildChecked(group, child, !adapter.isChildChecked(group, child));
    }

    public void refresh(boolean hint) {
        adapter.notifyDataChanged();
    }

    public void refresh() {
        refresh(false);
    }

    /** Scrolls the list to the item of the position, offset by the given amount. */
    public void setRange(int position, int offset) {
        View item = listView.getItemView(position);
        // An item that is not laid out has no view, and then the list does not scroll.
        if (item != null) {
            listView.scrollTo(0, item.getTop() + offset);
        }
    }

    /** Back to browsing: the checks go. */
    public void reset() {
        adapter.setMode(BookshelfMode.Normal);
    }

    public int getSelectedCount() {
        return adapter.countChecked();
    }

    public void clearSelection() {
        adapter.uncheckAll();
    }

    public void startAnimation() {
    }

    public void stopAnimation() {
    }

    /** Back leaves picking first. */
    public boolean handleBack() {
        if (getViewMode() != BookshelfMode.Edit) {
            // False lets the caller handle back itself when not picking.
            return false;
        }
        reset();
        return true;
    }

    public boolean isEmpty() {
        return adapter.getItemCount() == 0;
    }
}
