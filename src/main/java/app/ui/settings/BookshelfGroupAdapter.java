/*
 * Lays out a bookshelf list that can begin with up to two group header rows, one for books that
 * have updates and one for gift books, followed by book rows built by a subclass. Whether each
 * header exists is recomputed on every call from the subclass's getUpdateCount and getGiftCount,
 * so all position arithmetic depends on those counts not changing during a layout pass. getCount,
 * getItemViewType and getView index rows with the headers included, shifting book positions by the
 * number of headers shown. getView2, getItem and getTotalCount instead index one flat sequence
 * with no header rows: update books first, then gift books, then the remaining books.
 */
package app.ui.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import framework.page.FeatureHost;
import app.view.autolog.AutoLogger;
import app.cloud.books.BookItem;
import app.reader.main.ui.adapter.CheckableGroupAdapter;
import app.reader.res.AppResources;

/**
 * Subclasses provide the counts, the book lookups and every book row view; this class only routes
 * positions and builds the two header rows.
 */
public abstract class BookshelfGroupAdapter extends CheckableGroupAdapter {

    public List<BookItem> updateBooks = new ArrayList<>();
    public List<BookItem> giftBooks = new ArrayList<>();
    public List<BookItem> selectedBooks = new ArrayList<>();

    /**
     * Only stored by setAllUpdated and returned by isAllUpdated; nothing else in this class reads
     * it.
     */
    private boolean allUpdated = false;
    public boolean hasUpdateGroup = false;
    public boolean hasGiftGroup = false;

    private final BookshelfContract feature;
    private Context context;
    /**
     * Kept for subclasses and for callers of getListener; this class itself never invokes it.
     */
    protected PageLayer listener;

    public BookshelfGroupAdapter(Context context) {
        this.context = context;
        feature = FeatureHost.of(this.context).queryFeature(BookshelfContract.class);
    }

    /**
     * Not cached, so a header row appears or disappears as soon as the subclass count moves
     * between zero and non-zero.
     */
    private boolean hasUpdateBooks() {
        return getUpdateCount() > 0;
    }

    private boolean hasGiftBooks() {
        return getGiftCount() > 0;
    }


    @Override
    public int getCount() {
        // One extra row per non-empty group; for example 3 update books, 2 gift books and 10
        // visible books give 10 + 1 + 1 = 12 rows.
        return getVisibleBookCount() + (hasUpdateBooks() ? 1 : 0) + (hasGiftBooks() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (!hasUpdateBooks() || !hasGiftBooks()) {
            if (hasUpdateBooks()) {
                if (position == 0) {
                    return getUpdateCount();
                } else {
                    return getItemType(position - 1);
                }
            } else if (hasGiftBooks()) {
                if (position == 0) {
                    return getGiftCount();
                } else {
                    return getItemType(position - 1);
                }
            } else {
                return getItemType(position);
            }
        } else {
            if (position == 0) {
                return getUpdateCount();
            } else if (position == 1) {
                return getGiftCount();
            } else {
                return getItemType(position - 2);
            }
        }
    }

    protected abstract int getItemType(int position);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!hasUpdateBooks() || !hasGiftBooks()) {
            if (hasUpdateBooks()) {
                return position == 0 ? buildUpdateGroupView(convertView, parent) : buildItemView(position - 1, convertView, parent);
            } else if (hasGiftBooks()) {
                return position == 0 ? buildGiftGroupView(position, convertView, parent) : buildItemView(position - 1, convertView, parent);
            } else {
                return buildItemView(position, convertView, parent);
            }
        } else {
            if (position == 0) {
                return buildUpdateGroupView(convertView, parent);
            } else if (position == 1) {
                return buildGiftGroupView(position, convertView, parent);
            } else {
                return buildItemView(position - 2, convertView, parent);
            }
        }
    }

    public void setListener(PageLayer listener) {
        this.listener = listener;
    }

    protected abstract View buildItemView(int position, View convertView, ViewGroup parent);

    protected View buildUpdateGroupView(View convertView, ViewGroup parent) {
        // A recycled view is reused only if it contains the upgrade-all button, which tells an
        // update header apart from any other row layout passed back in.
        if (convertView == null || convertView.findViewById(AppResources.IdRes.bookshelf__update_book_group_title_view__upgrade_all) == null) {
            convertView = LayoutInflater.from(getContext()).inflate(AppResources.LayoutIds.bookshelf__update_book_group_title_view, parent, false);
        }
        TextView count = (TextView) convertView.findViewById(AppResources.IdRes.bookshelf__update_book_group_title_view__count);

        // The count string is used as a format pattern that receives the number of update books.
        String updateCount = getContext().getString(AppResources.StringRes.bookshelf__shared__update_book_count);
        count.setText(String.format(updateCount, getUpdateCount()));

        View updateAllButton = convertView.findViewById(AppResources.IdRes.bookshelf__update_book_group_title_view__upgrade_all);
        updateAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button is disabled at once so repeated taps before the next bind have no
                // effect; the feature is then looked up from the current context and started.
                v.setEnabled(false);
                BookshelfContract feature = FeatureHost.of(getContext()).queryFeature(BookshelfContract.class);
                feature.start();
            }
        });

        // Each bind resets the button from isUpdating, so it stays disabled and selected while an
        // update runs and becomes tappable again afterwards.
        boolean isUpdating = isUpdating();
        updateAllButton.setEnabled(!isUpdating);
        updateAllButton.setSelected(isUpdating);

        return convertView;
    }

    protected View buildGiftGroupView(int position, View convertView, ViewGroup parent) {
        if (convertView == null || convertView.findViewById(AppResources.IdRes.bookshelf__gift_book_group_title_view__text) == null) {
            convertView = LayoutInflater.from(getContext()).inflate(AppResources.LayoutIds.bookshelf__gift_book_group_title_view, parent, false);
        }
        TextView count = (TextView) convertView.findViewById(AppResources.IdRes.bookshelf__gift_book_group_title_view__text);

        String updateCount = getContext().getString(AppResources.StringRes.bookshelf__shared__gift_book_count);
        count.setText(String.format(updateCount, getGiftCount()));

        View topLine = convertView.findViewById(AppResources.IdRes.bookshelf__gift_book_group_title_view__top_line);
        // The separator is hidden, keeping its space, when the gift header is the first row
        // because there is no update header above it.
        topLine.setVisibility((!hasUpdateBooks()) ? View.INVISIBLE : View.VISIBLE);

        return convertView;
    }


    protected abstract boolean isUpdating();

    protected abstract BookItem getBookAt(int position);

    protected abstract BookItem getGiftBookAt(int position);

    public void setAllUpdated(boolean allUpdated) {
        this.allUpdated = allUpdated;
    }

    protected abstract List<BookItem> getUpdateBooks();
    protected abstract List<BookItem> getGiftBooks();


    @Override
    public int getTotalCount() {
        // Counts only books and no header rows, and uses getRegularBookCount rather than
        // getVisibleBookCount, matching the flat indexing of getView2 and getItem.
        return getRegularBookCount() + getUpdateCount() + getGiftCount();
    }

    protected abstract int getUpdateCount();

    protected abstract int getGiftCount();

    protected abstract int getRegularBookCount();

    protected abstract View buildBookView(int position, View convertView, ViewGroup parent);

    protected abstract View buildUpdateBookView(int position, View convertView, ViewGroup parent);

    protected abstract View buildGiftBookView(int position, View convertView, ViewGroup parent);

    @Override
    public View getView2(int position, View convertView, ViewGroup parent) {
        View view = null;
        if (!hasUpdateBooks() || !hasGiftBooks()) {
            if (hasUpdateBooks()) {
                if (position < getUpdateCount()) {
                    view = buildUpdateBookView(position, convertView, parent);
                } else {
                    view = buildBookView(position - getUpdateCount(), convertView, parent);
                }
            } else if (hasGiftBooks()) {
                if (position < getGiftCount()) {
                    view = buildGiftBookView(position, convertView, parent);
                } else {
                    view = buildBookView(position - getGiftCount(), convertView, parent);
                }
            } else {
                view = buildBookView(position, convertView, parent);
            }
        } else {
            if (position < getUpdateCount()) {
                view = buildUpdateBookView(position, convertView, parent);
            } else if (position < getUpdateCount() + getGiftCount()) {
                view = buildGiftBookView(position - getUpdateCount(), convertView, parent);
            } else {
                view = buildBookView(position - getUpdateCount() - getGiftCount(), convertView, parent);
            }
        }
        // Each built row is tagged with its flat position and the item from getItem at that same
        // position, so the two must stay in step.
        if (view != null) {
            AutoLogger.getInstance().setItemIndex(position, view);
            AutoLogger.getInstance().setExtraInfo(getItem(position), view);
        }

        return view;
    }


    @Override
    public Object getItem(int position) {
        if (!hasUpdateBooks() || !hasGiftBooks()) {
            if (hasUpdateBooks()) {
                return position < getUpdateCount() ? getBookAt(position) : getBookItem(position - getUpdateCount());
            } else if (hasGiftBooks()) {
                return position < getGiftCount() ? getGiftBookAt(position) : getBookItem(position - getGiftCount());
            } else {
                return getBookItem(position);

            }
        } else {
            if (position < getUpdateCount()) return getBookAt(position);
            else if (position < getUpdateCount() + getGiftCount()) return getGiftBookAt(position - getUpdateCount());
            else return getBookItem(position - getUpdateCount() - getGiftCount());
        }
    }

    public PageLayer getListener() {
        return listener;
    }

    protected abstract int getVisibleBookCount();

    protected abstract Object getBookItem(int position);

    protected boolean shouldShowHeader() {
        return false;
    }

    protected Context getContext() {
        return context;
    }

    public boolean isAllUpdated() {
        return allUpdated;
    }

}
