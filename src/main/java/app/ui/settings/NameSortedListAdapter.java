package app.ui.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import app.bookshelf.explorer.ShelfController;
import app.cloud.books.BookItem;
import app.books.reader.ui.widget.selection.Selectable;
import app.reader.ui.widget.mode.BookshelfMode;
import framework.page.FeatureHost;
import app.reader.core.thread.ThreadPool;
import app.reader.common.util.UiThread;

public class NameSortedListAdapter extends AbstractReaderPage {
    private boolean hasSelection = false;
    private boolean selectMode = false;
    private List<BookItem> sourceItems = new ArrayList<BookItem>();
    private List<BookItem> sortedItems = new ArrayList<BookItem>();

    public NameSortedListAdapter(Context context, Selectable bookStore, BookItemViewBinder binder,
                                 ShelfController controller, ItemHost host) {
        super(context, bookStore, binder, controller, host);
    }

    private int getSelectionState() {
        if (selectMode && hasSelection) {
            return 2;
        }

        if (selectMode || hasSelection) {
            return 1;
        }

        return 0;
    }

    @Override
    public int getCount() {
        return (getSourceCount() > 0) ? 1 : 0;
    }

    @Override
    public int getSourceCount() {
        return sortedItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return getSourceCount();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View view = store.createBookItemView(getItem(position), convertView, parent, bookStore,
                getSelectionState(), position);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bookStore.getMode() == BookshelfMode.Edit) {
                    host.onItemClick(getSelectionState(), position);
                } else {
                    FeatureHost
                            .from(context)
                            .queryFeature(BookshelfContract.class)
                            .addItem(getItem(position));
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                host.onItemLongClick(getSelectionState(), position);
                return true;
            }
        });

        return view;
    }

    @Override
    public View newGroupView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    public BookItem getItem(int position) {
        return sortedItems.get(position);
    }

    /** The order of the books: by name. */
    protected Comparator<BookItem> createComparator() {
        final Collator instance = Collator.getInstance(java.util.Locale.CHINESE);
        return new Comparator<BookItem>() {
            public int compareBooks(BookItem a, BookItem b) {
                return a.compareNameTo(instance, b);
            }

            public int compare(BookItem a, BookItem b) {
                return compareBooks(a, b);
            }
        };
    }

    /**
     * Sorts the book list by name off the UI thread and applies the result on the UI thread.
     * @param bookList The book list to sort.
     * @param selectedList A list whose non-emptiness sets the selection flag.
     * @param editableList A list whose non-emptiness sets the select mode flag.
     * @param refreshTask The task to run after applied.
     */
    @Override
    public void sortAndApply(final List<BookItem> bookList, final List<BookItem> selectedList,
                             final List<BookItem> editableList, final Runnable refreshTask) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Comparator<BookItem> comparator = createComparator();

                final ArrayList<BookItem> list = new ArrayList<BookItem>();
                list.ensureCapacity(bookList.size());
                list.addAll(bookList);
                Collections.sort(list, comparator);

                UiThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (sourceItems != bookList) {
                            sourceItems = bookList;
                            sortedItems = list;

                            selectMode = (editableList != null && editableList.size() > 0);
                            hasSelection = (selectedList != null && selectedList.size() > 0);

                            UiThread.post(refreshTask);
                        }
                    }
                });
            }
        });
    }
}
