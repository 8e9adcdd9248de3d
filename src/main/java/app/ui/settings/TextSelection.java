/*
 * Lays out the bought books as category rows only: getCount is the number of categories, and no
 * row belongs to a single book. sortAndApply builds CategoryNode's tree from the books on a pool
 * thread. It sorts each top-level kind's sub-categories by name and its items by title with a
 * Chinese collator, then flattens the second level into the category list. The result is swapped
 * in on the UI thread, and a click on a row pushes a page with that category's books.
 */
package app.ui.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.bookshelf.explorer.ShelfController;
import app.books.reader.ui.widget.selection.Selectable;
import app.cloud.books.BookItem;
import app.cloud.books.CategoryNode;
import app.reader.common.util.UiThread;
import app.reader.core.thread.ThreadPool;
import app.reader.core.ui.ReaderFeature;
import app.res.R;
import framework.page.BasePage;
import framework.page.FeatureHost;
import framework.page.PageHost;

/**
 * The bought books by the store's categories (CategoryNode's tree of their labels): a row a
 * category, by name; a tap on one opens its books (PurchasedBookListView, in its sub-categories).
 */
public class TextSelection extends AbstractReaderPage {
    private List<CategoryNode> categories = new ArrayList<>();
    private List<BookItem> sourceItems = new ArrayList<>();

    public TextSelection(Context context, Selectable bookStore, BookItemViewBinder binder,
                         ShelfController controller, ItemHost host) {
        super(context, bookStore, binder, controller, host);
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    /** The rows are the categories: no book has a row of its own. */
    @Override
    public int getSourceCount() {
        return 0;
    }

    @Override
    public int getItemViewType(int group) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public View newGroupView(int group, View convertView, ViewGroup parent) {
        final CategoryNode category = categories.get(group);
        // A new view is inflated on every call, and convertView is not reused.
        View view = LayoutInflater.from(context).inflate(R.layout.bookshelf__purchased_category_title_view, parent, false);
        ((TextView) view.findViewById(R.id.bookshelf__purchased_category_title_view__title)).setText(category.getName());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context is cast to PageHost, so this layer has to be built with a context
                // that is one.
                BasePage page = new BasePage((PageHost) context);
                page.setContentView(new PurchasedBookListView(context, category, host, store));
                FeatureHost.from(context).queryFeature(ReaderFeature.class).pushPage(page);
            }
        });
        return view;
    }

    @Override
    public Object getItem(int position) {
        return categories.get(position);
    }

    @Override
    public void sortAndApply(final List<BookItem> bookList, final List<BookItem> selectedList,
                             final List<BookItem> editableList, final Runnable refreshTask) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // The Chinese locale makes names sort by that locale's collation rules rather than
                // by char codes.
                Collator collator = Collator.getInstance(Locale.CHINESE);
                CategoryNode root = CategoryNode.buildTree(bookList);
                final List<CategoryNode> found = new ArrayList<>();
                for (CategoryNode kind : root.getChildren()) {
                    kind.sortChildrenByName(collator);
                    kind.sortItemsByTitle(collator);
                    // Only the second level of the tree becomes rows; the top-level kinds get no
                    // row of their own.
                    for (CategoryNode category : kind.getChildren()) {
                        found.add(category);
                    }
                }
                UiThread.post(new Runnable() {
                    @Override
                    public void run() {
                        // The lists are swapped only on the UI thread and only when a different
                        // book list instance arrives, so applying the same list twice does not
                        // refresh. refreshTask is posted again so that it runs after this pass.
                        if (sourceItems != bookList) {
                            sourceItems = bookList;
                            categories = found;
                            UiThread.post(refreshTask);
                        }
                    }
                });
            }
        });
    }
}
