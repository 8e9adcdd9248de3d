package app.reader.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.base.ui.OnItemClickListener;
import app.core.ui.scroll.AdapterView2;
import app.core.ui.scroll.ListView2;
import app.core.ui.scroll.ScrollContainer;

/**
 * A scrolling list of an adapter's items, one row each, with a divider between the rows; where
 * there are none it shows the adapter's empty view, and while more may follow it asks the adapter
 * for them.
 */
public class LoadState extends ScrollContainer implements AdapterView2, app.core.reader.ui.widget.ChildViews {
    /**
     * The single child holding the hat, the item rows and any empty or error view, in that order.
     */
    private final LinearLayout rows;
    private app.reader.ui.widget.ListViewAdapter adapter = null;
    private View hatView = null;
    private View hatBackgroundView = null;
    private OnItemClickListener itemClickListener = null;
    private ItemLongPressListener itemLongPressListener = null;
    private ListView2.ScrollPositionListener scrollListener = null;
    private boolean pullDownRefreshEnabled = true;
    private boolean loadingMore = false;

    public LoadState(Context context) {
        this(context, null);
    }

    public LoadState(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(app.reader.ui.widget.ListViewAdapter adapter) {
        // The old adapter is cleared and detached first, so its later notifications no longer
        // refresh this list.
        if (this.adapter != null) {
            this.adapter.onClearItems();
            this.adapter.attach(null);
        }
        this.adapter = adapter;
        // The adapter must not be null; attach is called on it directly.
        adapter.attach(this);
        // Rows are shown before onAttached, so the first page loads into a list already built from
        // what the adapter holds.
        refresh();
        if (adapter instanceof ListViewAdapter) {
            ((ListViewAdapter) adapter).onAttached();
        }
    }

    /** A view above the rows that scrolls with them. */
    public void setHatBodyView(View view) {
        hatView = view;
        refresh();
    }

    /** A view behind the hat, as large as it. */
    public void setHatBackgroundView(View view) {
        hatBackgroundView = view;
        refresh();
    }

    public void setListPadding(int left, int top, int right, int bottom) {
        rows.setPadding(left, top, right, bottom);
    }

    /** Loads the adapter's first page, unless it has been asked for. */
    public void load() {
        // onAttached loads only once per adapter, so calling this again does nothing.
        if (adapter instanceof ListViewAdapter) {
            ((ListViewAdapter) adapter).onAttached();
        }
    }

    /** Starts loading anew: the items go, and the adapter's first page is asked for. */
    public void setLoading(boolean loading) {
        // false does nothing, and neither does an adapter that is not the nested ListViewAdapter.
        if (loading && adapter instanceof ListViewAdapter) {
            ((ListViewAdapter) adapter).restart();
        }
    }

    /** Shows the adapter's items anew. */
    public void reload() {
        refresh();
    }

    public app.reader.ui.widget.ListViewAdapter getAdapter() {
        return adapter;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnItemLongPressListener(ItemLongPressListener listener) {
        itemLongPressListener = listener;
    }

    public void setOnScrollListener(ListView2.ScrollPositionListener listener) {
        scrollListener = listener;
    }

    public void setPullDownRefreshEnabled(boolean enabled) {
        pullDownRefreshEnabled = enabled;
    }

    public void setRowDivider(android.graphics.drawable.Drawable divider) {
        rows.setDividerDrawable(divider);
        rows.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
    }

    /** Space around the rows (below a title, above a bar over the list's end). */
    public void setContentPadding(int left, int top, int right, int bottom) {
        rows.setPadding(left, top, right, bottom);
    }

    /** A title above the rows, scrolled with them. */
    public void setTitleView(View title) {
        // The first call moves rows out of this container into a new vertical column. Later calls
        // empty that column and put the new title and rows back.
        ViewGroup column = (ViewGroup) rows.getParent();
        if (column == this) {
            removeView(rows);
            column = new LinearLayout(getContext());
            ((LinearLayout) column).setOrientation(LinearLayout.VERTICAL);
            addView(column, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            column.removeAllViews();
        }
        column.addView(title);
        column.addView(rows);
    }

    public void scrollToTop() {
        scrollTo(0, 0);
    }

    @Override
    public View getItemView(int index) {
        // When present, the hat takes row 0, so item i is child i + 1.
        int first = hatView == null ? 0 : 1;
        // Null with no adapter or an index outside the children.
        return adapter == null || index < 0 || index + first >= rows.getChildCount() ? null : rows.getChildAt(index + first);
    }

    @Override
    public int getItemCount() {
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** The rows shown now (the items'), as {@link app.core.reader.ui.widget.ChildViews}. */
    @Override
    public int count() {
        return getItemCount();
    }

    @Override
    public View childAt(int index) {
        return getItemView(index);
    }

    /** Shows the adapter's items as they are now; more are asked for while they may follow. */
    void refresh() {
        // Every refresh rebuilds all rows from scratch; item views are asked for with no view to
        // reuse.
        rows.removeAllViews();
        if (hatView != null) {
            // The hat is detached from its previous parent (the old rows or old frame) because a
            // view can have only one parent.
            if (hatView.getParent() != null) {
                ((ViewGroup) hatView.getParent()).removeView(hatView);
            }
            if (hatBackgroundView == null) {
                rows.addView(hatView);
            } else {
                if (hatBackgroundView.getParent() != null) {
                    ((ViewGroup) hatBackgroundView.getParent()).removeView(hatBackgroundView);
                }
                // A new frame each time; the background fills it and the hat sets its size.
                android.widget.FrameLayout hat = new android.widget.FrameLayout(getContext());
                hat.addView(hatBackgroundView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                hat.addView(hatView);
                rows.addView(hat);
            }
        }
        if (adapter == null) {
            return;
        }
        int count = adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            // The index is captured per row, so clicks report the position the row had when it was
            // built.
            final int index = i;
            final View row = adapter.getItemView(i, null, rows);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(LoadState.this, row, index);
                    }
                }
            });
            row.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (itemLongPressListener == null) {
                        // Unhandled when no listener is set, so the long press is not consumed.
                        return false;
                    }
                    itemLongPressListener.onItemLongPress(LoadState.this, row, index);
                    return true;
                }
            });
            rows.addView(row);
        }
        // A failure with no items shows the error text in place of the empty view; items already
        // shown stay and no message is added.
        if (count == 0 && adapter.isFailed()) {
            TextView error = new TextView(getContext());
            error.setGravity(android.view.Gravity.CENTER);
            error.setText(app.reader.res.AppResources.StringRes.general__shared__network_error);
            rows.addView(error);
        } else if (count == 0 && !adapter.hasMore()) {
            View empty = adapter.getEmptyView(null, rows);
            if (empty != null) {
                rows.addView(empty);
            }
        }
        // loadingMore keeps at most one load pending.
        if (adapter.hasMore() && !loadingMore) {
            loadingMore = true;
            // Posted rather than called, so an adapter that calls setHasMore inside loadMore does
            // not refresh this list from within refresh.
            post(new Runnable() {
                @Override
                public void run() {
                    loadingMore = false;
                    // Checked again because the adapter, or its hasMore, may change before the
                    // post runs.
                    if (adapter != null && adapter.hasMore()) {
                        // The item count at the time of this refresh.
                        adapter.loadMore(count);
                    }
                }
            });
        }
    }

    /** What a refreshing list's adapter is loading: nothing, its first items, more, or updates. */
    public enum Phase {
        IDLE, FIRST_LOADING, LOADING_MORE, LOADING_UPDATES
    }

    /** How far an adapter's items are: loading, shown, none, or failed; or all loaded. */
    public enum Status {
        LOADING, LOADED, EMPTY, ERROR, LOADING_COMPLETE
    }

    /**
     * The adapter of the pages that name its parts otherwise: the items' views ({@code getView}), the
     * view while there are none ({@code createEmptyView}), the first page loaded when the list takes
     * it ({@code loadPage}) and more at its end ({@code loadMore}); {@code loadData} shows what came,
     * {@code showError} a failed load whose tap retries.
     */
    public abstract static class ListViewAdapter extends app.reader.ui.widget.ListViewAdapter {
        private Status state = Status.LOADING;
        private boolean attached = false;

        public ListViewAdapter() {
        }

        public ListViewAdapter(framework.page.BasePage owner) {
        }

        public abstract View getView(int index, View view, ViewGroup group);

        protected View createEmptyView(View view, ViewGroup group) {
            return null;
        }

        protected void loadPage(int page) {
        }

        protected boolean loadMore() {
            return false;
        }

        protected boolean onRetry() {
            return false;
        }

        protected void clear() {
            onDataCleared();
        }

        protected void onDataCleared() {
        }

        protected void onItemRemoved(int index) {
        }

        public Status getState() {
            return state;
        }

        void onAttached() {
            // The first page loads once per adapter; later loads come through restart or a retry
            // tap.
            if (!attached) {
                attached = true;
                loadPage(0);
            }
        }

        void restart() {
            // State becomes LOADING before the list refreshes, so neither the empty view nor the
            // retry view shows while the first page reloads.
            state = Status.LOADING;
            onClearItems();
            setHasMore(false);
            loadPage(0);
        }

        /** The items are in: they show (or the empty view); more may follow. */
        public void loadData(boolean more) {
            // EMPTY only with no items and no more to come. For example, 0 items with more=true is
            // LOADED.
            state = getItemCount() == 0 && !more ? Status.EMPTY : Status.LOADED;
            setHasMore(more);
        }

        /** The load failed: the list shows it, and a tap retries. */
        public void showError() {
            // ERROR makes getEmptyView return a retry view; the base failed flag stays false, so
            // the plain error text is not used.
            state = Status.ERROR;
            setHasMore(false);
            notifyDataChanged();
        }

        public void reload() {
            notifyDataChanged();
        }

        @Override
        public int getItemCount() {
            // Subclasses must override getCount: the base getCount returns getItemCount, which
            // would lead straight back here.
            return getCount();
        }

        @Override
        public View getItemView(int index, View view, ViewGroup group) {
            return getView(index, view, group);
        }

        @Override
        public View getEmptyView(View view, ViewGroup group) {
            // EMPTY gives the subclass's view, ERROR gives a retry view, and any other state gives
            // nothing.
            if (state == Status.EMPTY) {
                return createEmptyView(view, group);
            }
            if (state != Status.ERROR) {
                return null;
            }
            TextView retry = new TextView(group.getContext());
            retry.setText(app.reader.res.AppResources.StringRes.general__shared__network_error);
            retry.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // LOADING first, so a refresh during the retry shows no retry view. When
                    // onRetry returns false, the first page loads again.
                    state = Status.LOADING;
                    if (!onRetry()) {
                        loadPage(0);
                    }
                }
            });
            return retry;
        }

        @Override
        protected void onClearItems() {
            clear();
        }

        @Override
        protected void onLoadMoreItems(int count) {
            // The count asked for is not passed on; loadMore decides how many items to load.
            loadMore();
        }
    }
}
