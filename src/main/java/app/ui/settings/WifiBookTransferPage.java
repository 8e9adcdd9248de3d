package app.ui.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.bookshelf.explorer.ShelfController;
import app.books.reader.ui.widget.selection.Selectable;
import app.cloud.books.BookItem;
import app.reader.common.util.UiThread;
import app.reader.core.thread.ThreadPool;
import app.reader.ui.widget.mode.BookshelfMode;
import framework.page.FeatureHost;

/**
 * The bought books by purchase time, the latest first, in one group without a title: a tap opens a
 * book (or checks it while picking), a long press starts picking.
 */
public class WifiBookTransferPage extends AbstractReaderPage {
    private boolean hasSelection = false;
    private boolean selectMode = false;
    private List<BookItem> sourceItems = new ArrayList<BookItem>();
    private List<BookItem> sortedItems = new ArrayList<BookItem>();

    public WifiBookTransferPage(Context context, Selectable bookStore, BookItemViewBinder binder,
                                ShelfController controller, ItemHost host) {
        super(context, bookStore, binder, controller, host);
    }

    /** The section of the books: after the update and gift groups that show. */
    private int getSelectionState() {
        return (selectMode ? 1 : 0) + (hasSelection ? 1 : 0);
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
                    FeatureHost.from(context).queryFeature(BookshelfContract.class).addItem(getItem(position));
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

    @Override
    public BookItem getItem(int position) {
        return sortedItems.get(position);
    }

    @Override
    public void sortAndApply(final List<BookItem> bookList, final List<BookItem> selectedList,
                             final List<BookItem> editableList, final Runnable refreshTask) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final ArrayList<BookItem> list = new ArrayList<BookItem>(bookList);
                Collections.sort(list, new Comparator<BookItem>() {
                    @Override
                    public int compare(BookItem a, BookItem b) {
                        return Long.compare(b.getPurchaseTimeInSeconds(), a.getPurchaseTimeInSeconds());
                    }
                });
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
