/*
 * Wraps a BookshelfAdapter for a browser. Counting and row views are delegated to it, and
 * setFilter refills it with the feature's query result for the filter. Tapping a book entry opens
 * it in the reader, and a selection request opens an action dialog for that row. The wrapped
 * adapter starts with an empty list, so getCount is zero until setFilter is called.
 */
package app.bookshelf.explorer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;

import app.book.model.BookItem;
import app.book.model.DbRecord;
import app.reader.core.ui.ReaderFeature;
import app.reader.core.util.Strings;
import framework.page.FeatureHost;

public class BookListAdapter implements BrowserAdapter {
    private Context context;
    private PageDrawableBase feature;
    private BookshelfAdapter adapter;

    private String filter;

    public BookListAdapter(Context context) {
        this.context = context;
        this.feature = FeatureHost.of(this.context).queryFeature(PageDrawableBase.class);

        adapter = new BookshelfAdapter(new LinkedList<DbRecord>(),
                this.context, Strings.of(
                ""));
        filter = "";
    }

    @Override
    public int getCount() {
        return adapter.getCount();
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        return adapter.getView(index, convertView, parent);
    }

    @Override
    public void bindView(int index, View view) {
        // Records that are not a BookItem are ignored here.
        DbRecord item = (DbRecord) adapter.getItem(index);
        if (item instanceof BookItem) {
            FeatureHost.of(context).queryFeature(ReaderFeature.class)
                    .openBook((BookItem) item);
        }
    }

    @Override
    public void setFilter(String filter) {
        // The query runs before the field is updated, so if it throws, the old filter stays.
        adapter.setItems(feature.queryItems(filter));
        this.filter = filter;
    }

    @Override
    public boolean isSelectable(int index, View view) {
        // Returns true every time, right after showing the dialog for the row's record.
        new BookActionDialog(context,
                (DbRecord) adapter.getItem(index)).show();
        return true;
    }
}
