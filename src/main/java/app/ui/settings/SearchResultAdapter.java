/*
 * Presents book search results as a single-section explorer list. Each row is rendered by
 * BookItemViewBinder, which also receives the current query. setResults replaces the list and
 * query and notifies listeners, while removeResults and onItemRemoved shrink it. A tap either
 * forwards the row position to the ShelfController in edit mode or adds the book to the bookshelf
 * feature, and a long press scrolls the controller to the row.
 */
package app.ui.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import framework.page.FeatureHost;
import app.cloud.books.BookItem;
import app.reader.core.ui.explorer.ExplorerAdapter;
import app.bookshelf.explorer.ShelfController;
import app.reader.ui.widget.mode.BookshelfMode;
import app.reader.res.AppResources;

public class SearchResultAdapter extends ExplorerAdapter {
    private final Context context;
    private final ShelfController listener;
    private List<BookItem> results = new ArrayList<>();
    private final BookItemViewBinder resultRenderer;
    private String query;

    public SearchResultAdapter(final Context context, final ShelfController listener) {
        super(null);
        this.context = context;
        this.listener = listener;
        resultRenderer = new BookItemViewBinder(this.context);
    }

    @Override
    public View createEmptyView(View convertView, ViewGroup parent) {
        return LayoutInflater.from(this.context).inflate(AppResources.LayoutIds.personal__search_empty_view, parent, false);
    }

    public void removeResults(List<BookItem> items) {
        results.removeAll(items);
        notifyDataChanged();
    }

    public void setResults(List<BookItem> results, String query) {
        // A different list empties the old one before taking its place; passing the same list
        // keeps its contents.
        if (results != this.results) {
            this.results.clear();
        }
        this.results = results;
        this.query = query;
        notifyDataChanged();
    }

    @Override
    public int getSectionCount() {
        return 1;
    }

    @Override
    public int getSectionItemCount(int i) {
        return getItemCount();
    }

    @Override
    protected void onDataCleared() {
        results.clear();
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are bound as section 0 with the flat position, matching the single-section layout.
        convertView = resultRenderer.bindBookItemView((BookItem) getItem(position),
                convertView,
                (ViewGroup) parent,
                this,
                0,
                position, /* index */
                this.query);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In edit mode the tap only moves the controller to this row; otherwise the tapped
                // book is added through the BookshelfContract feature.
                if (SearchResultAdapter.this.getMode() == BookshelfMode.Edit) {
                    listener.animateToPosition(0, position);
                } else {
                    FeatureHost.from(context).queryFeature(BookshelfContract.class).addItem((BookItem) getItem(position));
                }
            }
        });
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.scrollToPosition(0, position);
                return true;
            }
        });
        return convertView;
    }

    @Override
    protected void onLoadMoreItems(int begin) {
    }

    @Override
    protected void onItemRemoved(int index) {
        // Removes by index without notifying, unlike removeResults.
        results.remove(index);
    }

    @Override
    public Object getItem(int index) {
        return results.get(index);
    }
}
