/*
 * Shows the user's purchased books as a list with a sort-tab header (time, name, group), one
 * PurchasedBookAdapter per sort, and a search mode. A load runs in order: refreshAdapter starts a
 * cloud refresh and a registry refresh, and each callback clears one flag and calls loadAdapter.
 * loadAdapter starts LoadBooksTask only once both flags are clear. That task splits the books on a
 * worker thread, and FilterAndRefreshTask and SearchHintUpdater then install the lists on the UI
 * thread. sortState maps the feature's SortMode to index 0 to 2, which picks the adapter.
 */
package app.ui.settings;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import app.api.book.PurchaseType;
import app.book.model.BookContext;
import app.book.model.PageRange;
import app.bookshelf.explorer.BrowserAdapter;
import app.bookshelf.explorer.SelectableListAdapter;
import app.bookshelf.explorer.ShelfController;
import app.cloud.books.BookItem;
import app.cloud.books.BookRef;
import app.cloud.books.BookRegistry;
import app.cloud.books.CloudBookManager;
import app.cloud.books.PageRef;
import app.reader.core.thread.ThreadPool;
import app.core.ui.scroll.ListView2;
import app.login.core.AccountManager;
import app.login.core.DeviceBrand;
import app.reader.core.common.task.callback.CommentCallback;
import app.reader.ui.widget.LoadState;
import app.res.R;
import app.view.autolog.AutoLogger;

class PurchasedBooksView extends BaseBookView
{
    /**
     * The three sort adapters are not final because resetOtherAdapters replaces every one except
     * the active adapter.
     */
    private BookshelfGroupAdapter nameAdapter;

    private final ShelfController dataSource;

    /**
     * Index view of the feature's SortMode: TIME is 0, NAME is 1 and GROUP is 2. It is passed to
     * each adapter's listener and read by shouldShowHeader and the header tabs.
     */
    final ItemHost sortState;

    private final BookshelfContract feature;

    final BookItemViewBinder bookViewFactory;

    private BookshelfGroupAdapter timeAdapter;

    private BookshelfGroupAdapter groupAdapter;

    /**
     * The sort-tab row, set as the list's hat view. While disabled it swallows touches.
     */
    private final app.ui.settings.RefreshInterceptLayout groupHeader;

    private final SearchResultAdapter searchAdapter;

    public PurchasedBooksView(Context context, final BookshelfContract feature, ShelfController dataSource2)
    {
        super(context, dataSource2);

        // A missing account or an enabled one keeps the purchased title. Only a present, disabled
        // account hides the header.
        if(AccountManager.getInstance().getAccount() == null ||
                AccountManager.getInstance().getAccount().isEnabled()) {
            this.header.setLeftTitle(getResources().getString(R.string.surfing__shared__purchased));
        } else {
            this.header.setVisibility(View.GONE);
        }

        this.dataSource = dataSource2;

        // setFilter below sends its results to this adapter.
        this.searchAdapter = new SearchResultAdapter(context, dataSource2) {
            @Override
            public View createEmptyView(View view, ViewGroup parent) {
                // When the current books adapter holds no books at all, the shelf's own empty view
                // is shown instead of the no-match view.
                if (PurchasedBooksView.this.getNormalAdapter().getTotalCount() == 0) {
                    return PurchasedBooksView.this.getNormalAdapter().buildEmptyView(view, parent);
                }
                return LayoutInflater.from(PurchasedBooksView.this.getContext()).inflate(R.layout.personal__search_empty_view, parent, false);
            }
        };

        // This browser adapter draws nothing (getView returns null and getCount returns 0). It
        // only receives the search text through setFilter.
        this.browserAdapter = new BrowserAdapter()
        {
            @Override
            public View getView(int index, View view, ViewGroup parent)
            {
                return null;
            }

            @Override
            public void setFilter(String tag)
            {
                // An empty or null query returns through showSearchHeader without filtering or
                // touching the current results.
                if ((tag == null) || (tag.length() == 0))
                {
                    PurchasedBooksView.this.showSearchHeader();
                    return;
                }
                // Only the adapter's updateBooks list is searched, so giftBooks and selectedBooks
                // entries never appear in results. Example: query "tol" keeps a book whose author
                // line contains "Tolstoy".
                List<BookItem> books = PurchasedBooksView.this.getBooksAdapter().getUpdateBooks();
                LinkedList<BookItem> filteredBooks = new LinkedList<>();
                if ((tag != null) && (tag.length() > 0))
                {
                    for (BookItem book : books)
                        if (PurchasedBooksView.this.matchesQuery(book, tag))
                            filteredBooks.add(book);
                }
                PurchasedBooksView.this.searchAdapter.setResults(filteredBooks, tag);
                // The tab row is hidden once results are in, because hideHeader hides it while the
                // normal adapter is attached.
                PurchasedBooksView.this.hideHeader();
            }

            @Override
            public int getCount()
            {
                return 0;
            }

            @Override
            public void bindView(int index, View view)
            {
            }

            @Override
            public boolean isSelectable(int index, View view)
            {
                return false;
            }
        };

        this.feature = feature;

        setBackgroundResource(R.color.general__shared__ffffff);

        LayoutInflater inflater = LayoutInflater.from(getContext());

        View bottomView = inflater.inflate(R.layout.bookshelf__purchased_bottom_view, this.container);

        View giftView = bottomView.findViewById(R.id.bookshelf__purchased_view__gift);

        // The gift and subscribe entries only call stop and release on the feature.
        giftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feature.stop();
            }
        });

        bottomView.findViewById(R.id.bookshelf__purchased_view__subscribe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PurchasedBooksView.this.feature.release();
            }
        });

        // The anonymous brand hides the whole bottom bar. The guest brand checked below hides only
        // the gift entry and its divider and keeps the subscribe entry.
        if (AccountManager.getInstance().getBrand().equals(DeviceBrand.ANONYMOUS))
        {
            bottomView.setVisibility(View.GONE);
        }
        else
        {
            bottomView.setVisibility(View.VISIBLE);
        }

        if (AccountManager.getInstance().getBrand().equals(DeviceBrand.XIAOMI_GUEST))
        {
            giftView.setVisibility(View.GONE);
        }
        else
        {
            giftView.setVisibility(View.VISIBLE);
        }

        bottomView.findViewById(R.id.bookshelf__purchased_view__divider).setVisibility(AccountManager.getInstance().getBrand().equals(DeviceBrand.XIAOMI_GUEST) ? View.GONE : View.VISIBLE);

        this.bookViewFactory = new BookItemViewBinder(getContext());

        // getCount returns the current sort index, not a size. Any state other than the three
        // known ones falls back to 0.
        this.sortState = new ItemHost()
        {
            @Override
            public int getCount()
            {
                int index;
                if (PurchasedBooksView.this.feature.getState() == SortMode.TIME)
                {
                    index = 0;
                }
                else if (PurchasedBooksView.this.feature.getState() == SortMode.NAME)
                {
                    index = 1;
                }
                else if (PurchasedBooksView.this.feature.getState() == SortMode.GROUP)
                {
                    index = 2;
                }
                else
                    index = 0;
                return index;
            }

            @Override
            public void setCurrentIndex(int index)
            {
                // Picking the tab that is already active does nothing here, so no adapter swap or
                // reload happens.
                if (index != this.getCount())
                    PurchasedBooksView.this.setSortOrder(index, false);
            }
        };
        // Order matters: sortState must exist before initAdapters because each listener receives
        // it. The adapters must exist before adapterForSort. createGroupHeader reads sortState to
        // preselect a tab.
        initAdapters();
        BookshelfGroupAdapter adapter = adapterForSort(this.sortState.getCount());
        setAdapter(adapter);

        setSearchAdapter(this.searchAdapter);
        this.groupHeader = createGroupHeader();
        this.listView.setHatBodyView(this.groupHeader);

        // The force flag makes the first display always call refreshBooks(true) for the starting
        // adapter.
        setSortOrder(this.sortState.getCount(), true);

        this.listView.setOnScrollListener(new ListView2.ScrollPositionListener()
        {
            @Override
            public void onViewScrollStateChanged(ListView2 listView, ListView2.ScrollState oldState, ListView2.ScrollState newState)
            {
                // Visible items are logged only when scrolling comes to rest, not on every scroll
                // step.
                if (newState == ListView2.ScrollState.IDLE)
                    PurchasedBooksView.this.loadVisibleCovers();
            }

            @Override
            public void onViewScrolled(ListView2 listView, boolean dragging)
            {
            }
        });
    }

    /**
     * Maps the index back to SortMode (unknown indices become TIME), stores it in the feature and
     * shows the matching adapter, then decides on a reload. A forced call always reloads. An
     * adapter whose books are all updated only stops its refresh indicator. Otherwise it reloads
     * unless a first load, load-more or update load is already in progress.
     */
    private void setSortOrder(int sortOrder, boolean force)
    {
        BookshelfGroupAdapter adapter = adapterForSort(sortOrder);
        SortMode mode = sortOrder == 0 ? SortMode.TIME : sortOrder == 1 ? SortMode.NAME : sortOrder == 2 ? SortMode.GROUP : SortMode.TIME;
        this.feature.setState(mode);
        setAdapter(adapter);
        if (force)
            refreshBooks(true);
        else if (adapter.isAllUpdated())
            adapter.setRefreshing(false);
        else if ((adapter.getLoadState() != LoadState.Phase.FIRST_LOADING) && (adapter.getLoadState() != LoadState.Phase.LOADING_MORE) && (adapter.getLoadState() != LoadState.Phase.LOADING_UPDATES))
            refreshBooks(true);
    }

    /**
     * Any index other than 0 or 1 gives the group adapter, matching the TIME fallback only for
     * index 0.
     */
    private BookshelfGroupAdapter adapterForSort(int sortIndex)
    {
        if (sortIndex == 0)
            return this.timeAdapter;
        if (sortIndex == 1)
            return this.nameAdapter;
        return this.groupAdapter;
    }

    /**
     * Runs on a worker thread from LoadBooksTask and fills three lists owned by the caller.
     * Example: shelf books A (gift, not on device), B (on device, normal, local, not temporary)
     * and C, plus page ref P, end as third list [A], second list [B] and first list [C, P].
     */
    final void splitBooks(LinkedList<BookItem> updateBooks, LinkedList<BookItem> giftBooks, LinkedList<BookItem> giftUpdateBooks)
    {
        // toArray copies the current shelf contents, so the loops below work on a fixed snapshot.
        BookRef[] shelfBooks = CloudBookManager.getInstance().getShelfBooks().toArray(new BookRef[0]);
        PageRef[] pageBooks = BookRegistry.getInstance().getShelfBooks().toArray(new PageRef[0]);
        // Gift books that are not on the device go to the third list, all others to the first one
        for (BookRef item : shelfBooks) {
            if ((item.getBookSourceType() == PurchaseType.GIFT) && (PageRange.getInstance().findBook(item.getBookUuid()) == null))
                giftUpdateBooks.add(item);
            else
                updateBooks.add(item);
        }

        // Books already downloaded to the shelf move from the first list to the second one
        for (app.book.model.BookItem book : PageRange.getInstance().getBooks())
            if ((book.getBookContext() == BookContext.NORMAL) && (book.isLocal()) && (!book.isTemporary()))
                for (ListIterator<BookItem> iterator = updateBooks.listIterator(); iterator.hasNext(); ) {
                    BookItem item = iterator.next();
                    if (TextUtils.equals(book.getBookUuid(), item.getBookUuid())) {
                        // Removing through the iterator keeps the LinkedList iteration valid. The
                        // break means at most one entry moves for each local book.
                        iterator.remove();
                        giftBooks.add(item);
                        break;
                    }
                }
        // Page refs are appended after the move loop, so they always stay in the first list.
        updateBooks.addAll(Arrays.asList(pageBooks));
    }

    private void loadAdapter(BookshelfGroupAdapter adapter)
    {
        // Both flags clear means no refresh is pending. While either flag is set the call does
        // nothing, so of refreshAdapter's two callbacks, the one that finishes last is the one
        // that loads. A null adapter is ignored.
        if ((adapter != null) && (!adapter.hasUpdateGroup) && (!adapter.hasGiftGroup))
        {
            LinkedList<BookItem> updateBooks = new LinkedList<>();
            LinkedList<BookItem> giftBooks = new LinkedList<>();
            LinkedList<BookItem> giftUpdateBooks = new LinkedList<>();
            ThreadPool.execute(new LoadBooksTask(this, updateBooks, giftBooks, giftUpdateBooks, adapter));
        }
    }

    /**
     * Case-insensitive substring match, tried against the title, then the author line, then the
     * editor line. An empty or null author or editor line never matches.
     */
    private boolean matchesQuery(BookItem book, String query)
    {
        if (book.getTitle().toLowerCase().contains(query.toLowerCase()))
            return true;
        String authorLine = book.getAuthorLine();
        if ((!TextUtils.isEmpty(authorLine)) && (authorLine.toLowerCase().contains(query.toLowerCase())))
            return true;
        String editorLine = book.getEditorLine();
        return (!TextUtils.isEmpty(editorLine)) && (editorLine.toLowerCase().contains(query.toLowerCase()));
    }

    public List<BookItem> getBooks()
    {
        // Returns the current adapter's giftBooks list, the books splitBooks found locally.
        return this.getBooksAdapter().getGiftBooks();
    }

    private BookshelfGroupAdapter createAdapter()
    {
        return new app.ui.settings.PurchasedBookAdapter(this, getContext());
    }

    private app.ui.settings.RefreshInterceptLayout createGroupHeader()
    {
        app.ui.settings.RefreshInterceptLayout layout = new app.ui.settings.RefreshInterceptLayout(this, getContext());

        View sortView = LayoutInflater.from(getContext()).inflate(R.layout.bookshelf__book_group_title_view_v4, layout, true);

        TextView timeTextView = (TextView)sortView.findViewById(R.id.bookshelf__purchased_sort_group_view__time);

        TextView nameTextView = (TextView)sortView.findViewById(R.id.bookshelf__purchased_sort_group_view__name);

        TextView groupTextView = (TextView)sortView.findViewById(R.id.bookshelf__purchased_sort_group_view__group);

        ((LinearLayout) sortView.findViewById(R.id.bookshelf__purchased_sort_group_view)).getChildAt(this.sortState.getCount()).setSelected(true);

        // The tab for the current sort index is preselected before the listeners are set. Each
        // listener gets all three tabs so it can move the selection.
        timeTextView.setOnClickListener(new app.ui.settings.SortByTimeClickListener(this, timeTextView, nameTextView, groupTextView));

        nameTextView.setOnClickListener(new app.ui.settings.SortByNameClickListener(this, timeTextView, nameTextView, groupTextView));

        groupTextView.setOnClickListener(new app.ui.settings.SortByGroupClickListener(this, timeTextView, nameTextView, groupTextView));

        return layout;
    }

    @Override
    public void disableRefresh()
    {
        super.disableRefresh();
        // A disabled header swallows touches through RefreshInterceptLayout. Pull-down refresh is
        // left untouched while search is active.
        this.groupHeader.setEnabled(false);
        if (!this.isSearchActive())
            this.listView.setPullDownRefreshEnabled(false);
    }

    @Override
    public void enableRefresh()
    {
        super.enableRefresh();
        this.groupHeader.setEnabled(true);
        if (!this.isSearchActive())
            this.listView.setPullDownRefreshEnabled(true);
    }

    @Override
    public boolean isAtBottom()
    {
        BookshelfGroupAdapter adapter = this.getBooksAdapter();
        boolean result;
        // In group mode with the books adapter showing, the result compares the checked count with
        // total minus regular books; for example, 12 total and 9 regular gives true at 3 checked.
        // Other cases use the base rule.
        if ((this.getAdapter() == adapter) && (adapter.shouldShowHeader()))
            result = adapter.getCheckedCount() == adapter.getTotalCount() - adapter.getRegularBookCount();
        else
            result = super.isAtBottom();
        return result;
    }

    public void loadVisibleCovers()
    {
        // Any Throwable from logging is caught and dropped, so it does not reach the scroll
        // listener.
        try
        {
            for (int position : this.listView.getVisibleItemIndices())
                AutoLogger.getInstance().logView(this.listView.getItemView(position));
        }
        catch (Throwable ignore)
        {
        }
    }

    @Override
    public void hideHeader()
    {
        // The tab row is hidden only while the list shows the normal adapter.
        if (this.listView.getAdapter() == this.getNormalAdapter())
            this.groupHeader.setVisibility(View.GONE);
        super.hideHeader();
    }

    @Override
    public void showSearchHeader()
    {
        // The tab row is shown again only when the search adapter is current.
        if (this.getAdapter() == this.searchAdapter)
            this.groupHeader.setVisibility(View.VISIBLE);
        super.showSearchHeader();
    }

    private void initAdapters()
    {
        // Each sort gets its own listener class: WifiBookTransferPage for time,
        // NameSortedListAdapter for name and TextSelection for group.
        this.timeAdapter = this.createAdapter();

        this.nameAdapter = this.createAdapter();

        this.groupAdapter = this.createAdapter();

        if(this.timeAdapter != null){
            this.timeAdapter.setListener(new WifiBookTransferPage(this.getContext(), this.timeAdapter, this.bookViewFactory, this.dataSource, this.sortState));
        }

        if(this.nameAdapter != null){
            this.nameAdapter.setListener(new NameSortedListAdapter(this.getContext(), this.nameAdapter, this.bookViewFactory, this.dataSource, this.sortState));
        }

        if(this.groupAdapter != null){
            this.groupAdapter.setListener(new TextSelection(this.getContext(), this.groupAdapter, this.bookViewFactory, this.dataSource, this.sortState));
        }

    }

    /**
     * Keeps the adapter passed in and rebuilds the other two with the same listener types as
     * initAdapters, so their loaded lists are dropped.
     */
    final void resetOtherAdapters(BookshelfGroupAdapter newAdapter)
    {
        if (this.timeAdapter != newAdapter)
        {
            this.timeAdapter = this.createAdapter();
            this.timeAdapter.setListener(new WifiBookTransferPage(this.getContext(), this.timeAdapter, this.bookViewFactory, this.dataSource, this.sortState));
        }
        if (this.nameAdapter != newAdapter)
        {
            this.nameAdapter = this.createAdapter();
            this.nameAdapter.setListener(new NameSortedListAdapter(this.getContext(), this.nameAdapter, this.bookViewFactory, this.dataSource, this.sortState));
        }
        if (this.groupAdapter != newAdapter)
        {
            this.groupAdapter = this.createAdapter();
            this.groupAdapter.setListener(new TextSelection(this.getContext(), this.groupAdapter, this.bookViewFactory, this.dataSource, this.sortState));
        }
    }

    private void reloadNormalAdapter()
    {
        loadAdapter(this.getBooksAdapter());
    }

    public void setBooks(List<BookItem> books)
    {
        SelectableListAdapter adapter = this.getAdapter();
        // While search is showing, the given books are first removed from its results. The books
        // adapter then splits local data again without a network refresh, unless a refresh is
        // pending, in which case loadAdapter does nothing.
        if(adapter == this.searchAdapter) {
            this.searchAdapter.removeResults(books);
        }
        this.reloadNormalAdapter();
    }

    public BookshelfGroupAdapter getBooksAdapter()
    {
        // Casts the normal adapter, which this class sets from adapterForSort.
        return (BookshelfGroupAdapter) this.getNormalAdapter();
    }

    public void refreshAdapter(final BookshelfGroupAdapter adapter, final boolean force)
    {
        // Both flags are set before either refresh starts and mark a refresh in progress; while
        // either is set, another call is ignored. Cloud callbacks clear hasUpdateGroup and
        // registry callbacks clear hasGiftGroup, each then calling loadAdapter, so the split runs
        // once both have finished, whether they succeeded or failed.
        if ((!adapter.hasUpdateGroup) && (!adapter.hasGiftGroup))
        {
            adapter.hasGiftGroup = true;
            adapter.hasUpdateGroup = true;
            // The first argument is false only in group sort.
            CloudBookManager.getInstance().refreshBooksWithCallback((PurchasedBooksView.this.feature.getState() != SortMode.GROUP), new CommentCallback<Void>()
            {
                @Override
                public void onSuccess(Void result)
                {
                    // A non-forced refresh with cloud books already present loads straight away. A
                    // forced refresh, or one with an empty cloud, goes through loadBooks first.
                    if ((!force) && (!CloudBookManager.getInstance().isCloudEmpty()))
                    {
                        adapter.hasUpdateGroup = false;
                        PurchasedBooksView.this.loadAdapter(adapter);
                    }
                    else
                    {
                        CloudBookManager.getInstance().loadBooks(true, false, new CommentCallback<Void>()
                        {
                            @Override
                            public void onSuccess(Void result)
                            {
                                adapter.hasUpdateGroup = false;
                                PurchasedBooksView.this.loadAdapter(adapter);
                            }

                            @Override
                            public void onFailure(int code, String message)
                            {
                                // Failure still clears the flag and loads, so a failed fetch does
                                // not leave the adapter blocked; the existing data is split again.
                                adapter.hasUpdateGroup = false;
                                PurchasedBooksView.this.loadAdapter(adapter);
                            }
                        });
                    }
                }

                @Override
                public void onFailure(int code, String message)
                {
                    adapter.hasUpdateGroup = false;
                    PurchasedBooksView.this.loadAdapter(adapter);
                }
            });
            // Same pattern for the registry, with hasGiftGroup as its flag and
            // BookRegistry.isEmpty deciding whether loadBooks is needed.
            BookRegistry.getInstance().refreshBooks((PurchasedBooksView.this.feature.getState() != SortMode.GROUP), new CommentCallback<Void>()
            {
                @Override
                public void onSuccess(Void result)
                {
                    if ((!force) && (!BookRegistry.getInstance().isEmpty()))
                    {
                        adapter.hasGiftGroup = false;
                        PurchasedBooksView.this.loadAdapter(adapter);
                    }
                    else
                    {
                        BookRegistry.getInstance().loadBooks(true, false, new CommentCallback<Void>()
                        {
                            @Override
                            public void onSuccess(Void result)
                            {
                                adapter.hasGiftGroup = false;
                                PurchasedBooksView.this.loadAdapter(adapter);
                            }

                            @Override
                            public void onFailure(int code, String message)
                            {
                                adapter.hasGiftGroup = false;
                                PurchasedBooksView.this.loadAdapter(adapter);
                            }
                        });
                    }
                }

                @Override
                public void onFailure(int code, String message)
                {
                    // As on the cloud side, failure clears the flag so the pending load can still
                    // start.
                    adapter.hasGiftGroup = false;
                    PurchasedBooksView.this.loadAdapter(adapter);
                }
            });
        }
    }

}
