/*
 * Shows the user's read-book history as a list grouped by month of reading, under a header with a
 * reading summary and a sync switch. loadBooks fetches pages of read records from BookShelf. Each
 * fetch first reloads the summary through refreshSummary, then appends the records to readBooks,
 * rebuilds readBookGroups with groupReadBooks and reports the load state to the adapter. The
 * anonymous ExplorerAdapter reads both lists, so they must be rebuilt together after every change.
 * The sync switch flips the sync setting and starts or stops page-range syncing through a delayed
 * handler message.
 */
package app.ui.settings;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duokan.reader.DkApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import framework.page.FeatureHost;
import app.main.reader.SyncFeature;
import app.book.model.PageRange;
import app.cloud.books.BookShelf;
import app.login.core.AppHolder;
import app.main.reader.text.TextFormats;
import app.bookshelf.explorer.BookActionType;
import app.bookshelf.explorer.BookActionView;
import app.reader.core.ui.explorer.ExplorerAdapter;
import app.bookshelf.explorer.ShelfController;
import app.store.payment.PageLauncher;
import store.comment.dialog.ScoreBar;
import app.reader.ui.widget.BookCoverView;
import app.reader.ui.widget.LoadState;
import app.reader.ui.widget.TextButton;
import app.reader.ui.widget.mode.BookshelfMode;
import app.reader.res.AppResources;

/**
 * 已读书籍
 */
public class ReadedBooksView extends BaseListPage {
    private final SyncFeature syncFeature;
    private final ExplorerAdapter adapter;


    private final TextView rankingTotalView;
    private final ReadStatsLoader readStats;
    private final LinearLayout readedBooksView;
    /**
     * Records read before this moment are all gathered into one group labelled with the cutoff's
     * own year and month.
     */
    private final Calendar cutoffDate;

    private final Context context;

    private final View syncView;

    /**
     * True when the last server response was not cut at the requested count; the footer's
     * local-book line and removeBooks both depend on it.
     */
    private boolean hasMoreOnline;
    /**
     * Flat list of loaded records in fetch order; the adapter's flat item index points into this
     * list.
     */
    private final LinkedList<BookShelf.ReadRecord> readBooks = new LinkedList<>();
    /**
     * Runs of consecutive readBooks entries with the same read year and month, rebuilt by
     * groupReadBooks; joined in order, the groups equal readBooks.
     */
    private final LinkedList<List<BookShelf.ReadRecord>> readBookGroups = new LinkedList<>();

    public ReadedBooksView(final Context context, ReadStatsLoader readStats, ShelfController listener) {
        super(context, listener);
        this.context = context;
        this.cutoffDate = Calendar.getInstance();
        // Calendar.set(year, month, day) keeps the current time of day from getInstance, so
        // before() comparisons against the cutoff include that time.
        this.cutoffDate.set(2015, 6, 1);
        this.hasMoreOnline = false;
        this.syncFeature = FeatureHost.from(context).queryFeature(SyncFeature.class);
        this.readStats = readStats;
        titleBar.setTitleTextColor(this.getResources().getColor(AppResources.ColorRes.general__shared__ffffff));
        titleBar.setBackgroundColor(this.getResources().getColor(AppResources.ColorRes.general__shared__1b314a));
        titleBar.setBottomLineHeight(0);
        titleBar.setDarkTitle(false);

        divider.setVisibility(GONE);

        readedBooksView = (LinearLayout) LayoutInflater.from(context).inflate(AppResources.LayoutIds.personal__readed_books_view, null);
        syncView = readedBooksView.findViewById(AppResources.IdRes.personal__readed_books_view__sync);
        syncView.setClickable(true);

        View sync_switcher = readedBooksView.findViewById(AppResources.IdRes.personal__readed_books_view__sync_switcher);
        // Message 0 starts a page-range sync only if syncing is still on when it is handled; other
        // messages are left unhandled by returning false.
        final Handler syncHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 0) {
                    if (AppHolder.SyncSettings.getInstance().isSyncing()) {
                        PageRange.getInstance().startSync(true, true);
                        return true;
                    }
                }
                return false;
            }
        });
        sync_switcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored setting and then refreshes the sync prompt, because
                // updateSyncVisibility reads the new state.
                AppHolder.SyncSettings.getInstance().setSyncEnabled(!AppHolder.SyncSettings.getInstance().isSyncEnabled());
                updateSyncVisibility();
                if (AppHolder.SyncSettings.getInstance().isSyncing()) {
                    // The sync starts one second after the toggle; turning sync off removes any
                    // pending message, so a quick on-off never starts it.
                    syncHandler.sendMessageDelayed(Message.obtain(syncHandler, 0), 1000);
                } else {
                    syncHandler.removeMessages(0);
                    PageRange.getInstance().stopSync();
                }
            }
        });

        rankingTotalView = (TextView) readedBooksView.findViewById(AppResources.IdRes.personal__readed_books_view__ranking_total);
        adapter = new ExplorerAdapter(this) {

            @Override
            public int getGroupCount() {
                return readBookGroups.size();
            }

            @Override
            public int getChildCount(int group) {
                return readBookGroups.get(group).size();
            }

            @Override
            public View getGroupView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(ReadedBooksView.this.getContext()).inflate(AppResources.LayoutIds.personal__readed_books_group_view, parent, false);
                }
                // A group's label comes from its first record, which is also the date
                // groupReadBooks used to build the group.
                Calendar readTime = readBookGroups.get(position).get(0).getReadTime();
                // books read before the cutoff are all shown under the cutoff month
                Calendar shownTime = readTime;
                if (readTime.before(cutoffDate)) {
                    shownTime = cutoffDate;
                }

                TextView yearView = (TextView) convertView.findViewById(AppResources.IdRes.personal__readed_books_item_view__group_year);
                yearView.setText(String.valueOf(shownTime.get(Calendar.YEAR)));
                TextView monthView = (TextView) convertView.findViewById(AppResources.IdRes.personal__readed_books_item_view__group_month);
                // Calendar.MONTH counts from zero, so one is added for display.
                monthView.setText(String.valueOf(shownTime.get(Calendar.MONTH) + 1));
                TextView sizeView = (TextView) convertView.findViewById(AppResources.IdRes.personal__readed_books_item_view__group_size);
                sizeView.setText(String.format(DkApp.get().getString(AppResources.StringRes.personal__readed_books_group_view__readed_books_monthly),
                        getChildCount(position)));
                // Only pre-cutoff groups get the "before" marker, since they hold every older
                // record under the cutoff month.
                if (readTime.before(cutoffDate)) {
                    convertView.findViewById(AppResources.IdRes.personal__readed_books_item_view__group_before).setVisibility(View.VISIBLE);
                }
                return convertView;
            }

            @Override
            public View getEmptyView(View convertView, ViewGroup parent) {
                return LayoutInflater.from(ReadedBooksView.this.getContext()).inflate(AppResources.LayoutIds.personal__readed_books_empty_view, parent, false);
            }

            @Override
            protected void clearItems() {
                readBooks.clear();
            }

            @Override
            public int getItemCount() {
                return readBooks.size();
            }

            @Override
            public View getFooterView(int index, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(ReadedBooksView.this.getContext()).inflate(AppResources.LayoutIds.personal__readed_books_footer_view, parent, false);
                }

                TextView localBooksView = (TextView) convertView.findViewById(AppResources.IdRes.personal__readed_books_footer_view__local_books);
                // Counts records the summary knows about but the list has not loaded; for example,
                // a total of 50 with 42 loaded shows 8.
                long localBooks = readStats.getTotalCount() - readBooks.size();
                if (hasMoreOnline && getLoadState() == LoadState.Status.LOADING_COMPLETE && localBooks > 0) {
                    localBooksView.setVisibility(View.VISIBLE);
                    localBooksView.setText(String.format(DkApp.get().getString(AppResources.StringRes.personal__readed_books_group_view__local_book), localBooks));
                } else {
                    localBooksView.setVisibility(View.GONE);
                }

                return convertView;
            }

            @Override
            public View getChildView(final int index, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(ReadedBooksView.this.getContext()).inflate(AppResources.LayoutIds.personal__readed_books_item_view, parent, false);
                }
                // index is flat across all groups, so the record is read straight from readBooks.
                final BookShelf.ReadRecord record = (ReadedBooksView.this.readBooks.get(index));
                // find the group of this item and its position inside that group
                int group = 0;
                int position = index;
                // Subtracts each group's size until index falls inside one; with group sizes 3 and
                // 2, index 4 becomes 1 after group 0 and lands at group 1, position 1.
                for (int i = 0; i < getGroupCount(); i++) {
                    int count = getChildCount(i);
                    if (position >= 0 && position < count) {
                        group = i;
                        break;
                    }
                    position -= count;
                }

                BookCoverView cover = (BookCoverView) convertView.findViewById(AppResources.IdRes.personal__readed_books_item_view__cover);
                cover.setOnlineCoverUri(record.getCoverUri());
                cover.setDefaultCoverData(record.getTitle());
                cover.refresh();

                TextView titleView = (TextView) convertView.findViewById(AppResources.IdRes.personal__readed_books_item_view__title);
                titleView.setText(record.getTitle());
                TextView authorView = (TextView) convertView.findViewById(AppResources.IdRes.personal__readed_books_item_view__author);
                authorView.setText(record.getNameLine());
                final ScoreBar rateBar = (ScoreBar) convertView.findViewById(AppResources.IdRes.personal__readed_books_item_view__rate);
                final TextButton commentView = (TextButton) convertView.findViewById(AppResources.IdRes.personal__readed_books_item_view__comment);
                // A non-zero rate shows the score and the user's comment; without one the score
                // bar is removed.
                if (record.getRate() != 0) {
                    commentView.setVisibility(VISIBLE);
                    rateBar.setVisibility(VISIBLE);
                    rateBar.setScore(record.getRate());
                    commentView.setText(record.getComment());
                } else {
                    rateBar.setVisibility(GONE);
                    // INVISIBLE keeps the comment's layout space while hiding it, so rows of this
                    // source keep the same height.
                    if (record.getSource() == 9) {
                        commentView.setVisibility(INVISIBLE);
                    } else {
                        commentView.setVisibility(VISIBLE);
                        commentView.setText(DkApp.get().getString(AppResources.StringRes.personal__readed_books_view__no_comment));
                    }
                }
                // Copies are needed because group and position are reassigned in the loop and
                // cannot be captured by the listeners.
                int g = group;
                int p = position;
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In edit mode a tap toggles selection by group and position; otherwise it
                        // opens the record's page by its source and source id.
                        if (ReadedBooksView.this.adapter.getMode() == BookshelfMode.Edit) {
                            toggleItem(g, p);
                        } else {
                            PageLauncher.openPage(FeatureHost.from(ReadedBooksView.this.getContext()), record.getSource(), record.getSourceId(), null);
                        }
                    }
                });
                convertView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        onItemLongClick(g, p);
                        return true;
                    }
                });
                BookActionView actionView = (BookActionView) convertView.findViewById(AppResources.IdRes.personal__readed_books_item_view__edit);
                // The edit marker reflects the adapter's checked state for this child, so recycled
                // rows are reset on every bind.
                if (ReadedBooksView.this.adapter.getMode() == BookshelfMode.Edit) {
                    actionView.setAction(BookActionType.ActionState.EDIT);
                    actionView.setSelected(ReadedBooksView.this.adapter.isChildChecked(group, position));
                    actionView.setVisibility(View.VISIBLE);
                } else {
                    actionView.setVisibility(View.GONE);
                }
                return convertView;
            }

            @Override
            public Object getItem(int index) {
                return readBooks.get(index);
            }

            @Override
            protected void loadMore(int count) {
                // Continues after the items already loaded; loadBooks turns a non-zero offset into
                // a time bound taken from the last record.
                loadBooks(getItemCount(), count);
            }

            @Override
            protected boolean onPullRefresh() {
                // A pull refresh restarts from offset zero, which clears readBooks once the
                // response arrives.
                loadBooks(0, 30);
                return true;
            }
        };
        listView.setHatBodyView(readedBooksView);
        View backgroundView = new View(getContext());
        backgroundView.setBackgroundColor(getResources().getColor(AppResources.ColorRes.general__shared__1b314a));
        listView.setHatBackgroundView(backgroundView);
        setAdapter(adapter);
    }

    private void updateSyncVisibility() {
        syncView.setVisibility(AppHolder.SyncSettings.getInstance().isSyncing() ? GONE : VISIBLE);
    }

    /**
     * Groups adjacent records only, so readBooks must already be ordered by read time; records of
     * one month that are not adjacent become separate groups.
     */
    private void groupReadBooks() {
        readBookGroups.clear();
        if (readBooks.isEmpty()) {
            return;
        }
        Calendar date = readBooks.getFirst().getReadTime();
        for (int i = 0; i < readBooks.size(); i++) {
            // A new group starts unless the current group's first date is before the cutoff or
            // shares year and month with this record. For example, Mar, Mar, Feb yields [Mar, Mar]
            // and [Feb]; once a group starts before the cutoff, every later record joins it.
            if (readBookGroups.isEmpty() || !(date.before(cutoffDate) || (date.get(Calendar.YEAR) == readBooks.get(i).getReadTime().get(Calendar.YEAR) && date.get(Calendar.MONTH) == readBooks.get(i).getReadTime().get(Calendar.MONTH)))) {
                LinkedList<BookShelf.ReadRecord> group = new LinkedList<>();
                readBookGroups.add(group);
                group.add(readBooks.get(i));
                date = readBooks.get(i).getReadTime();
            } else {
                readBookGroups.getLast().add(readBooks.get(i));
            }
        }
    }

    @Override
    public void onHide() {
        super.onHide();
        readedBooksView.setEnabled(false);
        // Pull-down refresh is switched off on hide only when canPullDown() is false, and onShow
        // switches it back on under the same condition.
        if (!canPullDown()) {
            listView.setPullDownRefreshEnabled(false);
        }
    }

    public void loadBooks(final int offset, int count) {
        // The third argument is zero for a first page; otherwise it is the last loaded record's
        // read time in whole seconds minus one, so 1,000,500 ms becomes 999.
        BookShelf.getInstance().queryReadBooks(true, new BookShelf.ReadBooksListener() {
            @Override
            public void onError(String error) {
                hasMoreOnline = false;
                getAdapter().onLoadError();
            }

            @Override
            public void onLoaded(final BookShelf.ReadRecord[] readedBooks, final boolean bookCountLimited, boolean isCache) {
                // A count-limited response (cut at the count) means more pages follow; hasMoreOnline is its inverse and
                // feeds the footer and removeBooks.
                hasMoreOnline = !bookCountLimited;
                refreshSummary(new Runnable() {
                    @Override
                    public void run() {
                        // A first-page response replaces the list; later pages are appended after
                        // the records already loaded.
                        if (offset == 0) {
                            readBooks.clear();
                        }

                        if (readedBooks.length > 0) {
                            readBooks.addAll(Arrays.asList(readedBooks));
                        }
                        groupReadBooks();

                        if (adapter.getMode() == BookshelfMode.Edit && editBar != null) {
                            editBar.refreshState();
                        }
                        // Marks loading complete only for a count-limited response; readBooks and
                        // its groups are rebuilt before this so the adapter sees consistent data.
                        getAdapter().setLoadComplete(bookCountLimited);
                        updateSyncVisibility();
                    }
                });
            }
        }, offset == 0 ? 0 : (readBooks.getLast().getReadTime().getTimeInMillis() / 1000 - 1), count);
    }

    /**
     * The summary updates the title with the total count and sets the ranking text, then runs
     * task. task runs on error too, so list updates are never blocked by a failed stats load.
     */
    public void refreshSummary(final Runnable task) {
        this.readStats.load(getContext(), new ReadStatsLoader.LoadCallback() {
            @Override
            public void onLoaded() {
                ReadedBooksView.this.titleBar.setLeftTitle(String.format(DkApp.get().getString(AppResources.StringRes.personal__readed_books_view__title), readStats.getTotalCount()));
                // A zero average rating shows the low-ranking text instead of a formatted number.
                if (readStats.getAverageRating() == 0) {
                    rankingTotalView.setText(context.getString(AppResources.StringRes.personal__experience_view__ranking_total_low));
                } else {
                    rankingTotalView.setText(TextFormats.formatResource(AppResources.StringRes.personal__readed_books_view__ranking_total, 20, TextFormats.formatNumber(readStats.getAverageRating())));
                }
                if (task != null) {
                    task.run();
                }
            }

            @Override
            public void onError(String err) {
                if (task != null) {
                    task.run();
                }
            }
        });
    }

    /**
     * The summary reloads first; the removal and regrouping run in its callback, so the counts and
     * the list change together.
     */
    public void removeBooks(final ArrayList<? extends BookShelf.CloudBook> records) {
        this.refreshSummary(new Runnable() {
            @Override
            public void run() {
                // removeAll matches records by equals, so only entries equal to the given cloud
                // books are dropped.
                readBooks.removeAll(records);
                groupReadBooks();
                // Keeps the adapter's completion flag matching what loadBooks set from the last
                // response.
                adapter.setLoadComplete(!hasMoreOnline);
            }
        });
    }

    @Override
    public void onShow() {
        super.onShow();
        readedBooksView.setEnabled(true);
        // Mirror of onHide: the hat view is re-enabled, and pull-down refresh is restored when
        // canPullDown() is false.
        if (!canPullDown()) {
            listView.setPullDownRefreshEnabled(true);
        }
    }

    public List<Object> getSelectedItems() {
        return adapter.getCheckedItems();
    }
}
