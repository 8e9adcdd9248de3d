package app.ui.settings;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.bookshelf.explorer.BrowserAdapter;
import app.bookshelf.explorer.SelectableListAdapter;
import app.bookshelf.explorer.ShelfController;
import app.common.ui.PullRefreshLayout;
import app.reader.core.ui.explorer.ExplorerAdapter;
import app.reader.main.ui.adapter.CheckableGroupAdapter;
import app.reader.ui.widget.TitleBar;
import app.reader.ui.widget.mode.BookshelfMode;

/**
 * A searchable list page of books: a title, a search box whose text goes to the browser adapter's
 * filter, the list (its books, or the search's results over them) and a bar below.
 */
class BaseBookView extends LinearLayout {
    /**
     * The search box filters through the browser adapter, and the list shows either the books'
     * adapter or the search's.
     */
    protected final ShelfController controller;
    protected final TitleBar header;
    protected final EditText searchBar;
    protected final PullRefreshLayout listView;
    protected final FrameLayout container;
    protected BrowserAdapter browserAdapter = null;
    private CheckableGroupAdapter normalAdapter = null;
    private ExplorerAdapter searchAdapter = null;

    public BaseBookView(Context context, ShelfController controller) {
        super(context);
        this.controller = controller;
        setOrientation(VERTICAL);
        header = new TitleBar(context);
        addView(header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        searchBar = new EditText(context);
        searchBar.setSingleLine(true);
        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing before a browser adapter is set filters nothing.
                if (browserAdapter != null) {
                    browserAdapter.setFilter(s.toString());
                }
            }
        });
        addView(searchBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        listView = new PullRefreshLayout(context);
        // With a height of 0 and a weight of 1, the list takes the height left between the search
        // box and the bottom bar.
        addView(listView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        container = new FrameLayout(context);
        addView(container, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Shown, the list shows its books as they are now. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Coming back on screen redraws the books, which may have changed meanwhile.
        if (normalAdapter != null) {
            normalAdapter.notifyDataChanged();
        }
    }

    public CheckableGroupAdapter getNormalAdapter() {
        return normalAdapter;
    }

    /** The adapter the list shows: the books', or the search's. */
    public SelectableListAdapter getAdapter() {
        // The result is null when the matching adapter has not been set.
        return isSearchActive() ? searchAdapter : normalAdapter;
    }

    public void setAdapter(CheckableGroupAdapter adapter) {
        normalAdapter = adapter;
        // While search results show, the new books adapter is only kept, and showSearchHeader puts
        // it on the list.
        if (!isSearchActive()) {
            listView.setAdapter(adapter);
        }
    }

    public void setSearchAdapter(ExplorerAdapter adapter) {
        searchAdapter = adapter;
    }

    public boolean isSearchActive() {
        // Search counts as active only when its adapter is the one on the list; setting it alone
        // is not enough.
        return searchAdapter != null && listView.getAdapter() == searchAdapter;
    }

    /** The search's results take the list's place. */
    public void hideHeader() {
        // Pull-to-refresh stays off while the results show, and showSearchHeader turns it back on.
        listView.setPullDownRefreshEnabled(false);
        if (!isSearchActive()) {
            listView.setAdapter(searchAdapter);
        }
    }

    /** The books take the list's place again. */
    public void showSearchHeader() {
        listView.setPullDownRefreshEnabled(true);
        if (listView.getAdapter() != normalAdapter) {
            listView.setAdapter(normalAdapter);
        }
    }

    public void disableRefresh() {
        // The search box is disabled, so the filter cannot change while books are being picked.
        searchBar.setEnabled(false);
    }

    public void enableRefresh() {
        searchBar.setEnabled(true);
    }

    /** Whether every book of the list is checked. */
    public boolean isAtBottom() {
        // The items of every section are summed and compared with the number checked.
        SelectableListAdapter adapter = getAdapter();
        int count = 0;
        for (int i = 0; i < adapter.getSectionCount(); i++) {
            count += adapter.getSectionItemCount(i);
        }
        return adapter.countChecked() == count;
    }

    public void refreshBooks(boolean force) {
        // normalAdapter must have been set by setAdapter.
        normalAdapter.refresh(force);
    }

    /** A tap on a book while picking checks it or takes the check away. */
    public void onItemClick(int group, int child) {
        SelectableListAdapter adapter = getAdapter();
        // A tap toggles the book's check.
        adapter.setChildChecked(group, child, !adapter.isChildChecked(group, child));
    }

    /** A long press starts picking, with the book checked. */
    public void onItemLongClick(int group, int child) {
        SelectableListAdapter adapter = getAdapter();
        // Edit mode is entered only once; later long presses just check more books.
        if (adapter.getMode() != BookshelfMode.Edit) {
            adapter.setMode(BookshelfMode.Edit);
            disableRefresh();
        }
        adapter.setChildChecked(group, child, true);
    }

    /** Back leaves picking first. */
    public boolean handleBack() {
        SelectableListAdapter adapter = getAdapter();
        // With no adapter, or when not picking, back is left to the caller.
        if (adapter == null || adapter.getMode() != BookshelfMode.Edit) {
            return false;
        }
        // Leaving picking also turns the search box back on.
        adapter.setMode(BookshelfMode.Normal);
        enableRefresh();
        return true;
    }
}
