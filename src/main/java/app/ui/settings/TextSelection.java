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
import java.util.TreeMap;

import app.bookshelf.explorer.ShelfController;
import app.books.reader.ui.widget.selection.Selectable;
import app.cloud.books.BookItem;
import app.reader.common.util.UiThread;
import app.reader.core.thread.ThreadPool;
import app.reader.ui.widget.mode.BookshelfMode;
import app.res.R;
import framework.page.FeatureHost;

/**
 * The bought books in the store's categories (the first of each book's labels), a title row over
 * each category's books; the books without a category come last, under no name.
 */
public class TextSelection extends AbstractReaderPage {
    private List<String> groupNames = new ArrayList<>();
    private List<List<BookItem>> groups = new ArrayList<>();
    private List<BookItem> sourceItems = new ArrayList<>();
    private List<BookItem> sortedItems = new ArrayList<>();
    private int section = 0;

    public TextSelection(Context context, Selectable bookStore, BookItemViewBinder binder,
                         ShelfController controller, ItemHost host) {
        super(context, bookStore, binder, controller, host);
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public int getSourceCount() {
        return sortedItems.size();
    }

    @Override
    public int getItemViewType(int group) {
        return groups.get(group).size();
    }

    private int groupOf(int position) {
        int group = 0;
        while (position >= groups.get(group).size()) {
            position -= groups.get(group).size();
            group++;
        }
        return group;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final int group = section + groupOf(position);
        final View view = store.createBookItemView(getItem(position), convertView, parent, bookStore, group, position);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bookStore.getMode() == BookshelfMode.Edit) {
                    host.onItemClick(group, position);
                } else {
                    FeatureHost.from(context).queryFeature(BookshelfContract.class).addItem(getItem(position));
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                host.onItemLongClick(group, position);
                return true;
            }
        });
        return view;
    }

    @Override
    public View newGroupView(int group, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.bookshelf__purchased_category_title_view, parent, false);
        ((TextView) view.findViewById(R.id.bookshelf__purchased_category_title_view__title)).setText(groupNames.get(group));
        return view;
    }

    @Override
    public BookItem getItem(int position) {
        return sortedItems.get(position);
    }

    private static String categoryOf(BookItem book) {
        String[][] labels = book.getLabels();
        return labels != null && labels.length > 0 && labels[0] != null && labels[0].length > 0 ? labels[0][0] : "";
    }

    @Override
    public void sortAndApply(final List<BookItem> bookList, final List<BookItem> selectedList,
                             final List<BookItem> editableList, final Runnable refreshTask) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final Collator collator = Collator.getInstance(Locale.CHINESE);
                final TreeMap<String, List<BookItem>> byName = new TreeMap<>(collator);
                List<BookItem> none = new ArrayList<>();
                for (BookItem book : bookList) {
                    String name = categoryOf(book);
                    if (name.isEmpty()) {
                        none.add(book);
                    } else {
                        if (!byName.containsKey(name)) {
                            byName.put(name, new ArrayList<BookItem>());
                        }
                        byName.get(name).add(book);
                    }
                }
                final List<String> names = new ArrayList<>(byName.keySet());
                final List<List<BookItem>> lists = new ArrayList<>(byName.values());
                if (!none.isEmpty()) {
                    names.add("");
                    lists.add(none);
                }
                final List<BookItem> flat = new ArrayList<>();
                for (List<BookItem> list : lists) {
                    flat.addAll(list);
                }
                UiThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (sourceItems != bookList) {
                            sourceItems = bookList;
                            groupNames = names;
                            groups = lists;
                            sortedItems = flat;
                            section = (selectedList != null && selectedList.size() > 0 ? 1 : 0)
                                    + (editableList != null && editableList.size() > 0 ? 1 : 0);
                            UiThread.post(refreshTask);
                        }
                    }
                });
            }
        });
    }
}
