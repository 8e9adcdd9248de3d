/*
 * Shows the books whose auto-pay is switched on and lets the user switch it off for one book.
 * loadItems scans every book from PageRange on a pool thread, keeps those with
 * isAutoPayEnabled(true), and then appends them to the shared items list on the UI thread. The
 * adapter reads that list as one group that holds every row. A tap in Edit mode toggles the row's
 * check mark. Any other tap asks for confirmation and then disables auto-pay for that book.
 * refresh shows or hides the group header before it delegates to the parent list page.
 */
package app.ui.settings;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import app.bookshelf.explorer.BookActionType;
import app.bookshelf.explorer.BookActionView;
import app.reader.core.ui.explorer.ExplorerAdapter;
import app.bookshelf.explorer.ShelfController;
import app.book.model.BookItem;
import app.book.model.PageRange;
import app.core.ui.scroll.AdEventSource;
import app.reader.ui.widget.BookCoverView;
import app.reader.ui.widget.ProgressDialog2;
import app.reader.ui.widget.ToastUtil;
import app.reader.ui.widget.ActionDialog;
import app.reader.ui.widget.mode.BookshelfMode;
import app.reader.res.AppResources.IdRes;
import app.reader.res.AppResources.LayoutIds;
import app.reader.res.AppResources.StringRes;
import app.core.dialog.ConfirmDialog;
import app.core.ui.scroll.AdapterView2;
import app.core.ui.scroll.AdapterView2.ItemClickListener;
import app.reader.common.event.AutoPayEvent;
import app.reader.core.thread.ThreadPool;
import app.reader.common.util.UiThread;

public class AutoBuyView extends ShelfListPage {

    /**
     * Backing list for the adapter. loadItems changes it only inside its UiThread post, and the
     * click handler changes it on the UI thread.
     */
    private final List<BookItem> items = new ArrayList<BookItem>();
    private final ExplorerAdapter adapter;
    /**
     * Header above the list, visible only while items is non-empty; refresh toggles it.
     */
    private final View groupTitleView;
    public AutoBuyView(Context context, ShelfController controller) {
        super(context, controller);

        titleBar.setLeftTitle(getResources().getString(StringRes.personal__personal_settings_view__auto_buy));

        footerView.setVisibility(View.GONE);

        // The listener is installed before adapter is assigned, but it reads the field only when a
        // tap happens, which is after the constructor has finished.
        listView.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(AdapterView2 adapterView, View view, final int position) {
                final BookItem item = (BookItem) adapter.getItem(position);
                if(getViewMode() == BookshelfMode.Edit) {
                    // Group 0 is used because the adapter reports a single group, so the list
                    // position is also the child index.
                    onChildClick(0, position);
                }else {
                    ActionDialog dialog = new ActionDialog(getContext());
                    dialog.setTitle(StringRes.personal__auto_buy_view__delete_single);
                    dialog.setNegativeText(StringRes.general__shared__cancel);
                    dialog.setPositiveText(StringRes.general__shared__ok);
                    dialog.setCancelOnBack(true);
                    dialog.setCancelOnTouchOutside(false);
                    dialog.setListener(new ConfirmDialog.FlowTaskListener() {
                        @Override
                        public void onConfirm(ConfirmDialog actionDialog) {
                            // The progress dialog covers synchronous work on the UI thread and is
                            // dismissed at the end of either branch.
                            final AdEventSource progressDialog = ProgressDialog2.show(getContext(), "", getResources().getString(StringRes.personal__auto_buy_view__deleting), true, true);
                            // Auto-pay is turned off through an event and then saved. Success is
                            // judged by reading the flag again, so the row is removed only if
                            // isAutoPayEnabled(true) now returns false.
                            item.onAutoPayEvent(new AutoPayEvent(false));
                            item.save();
                            if (!item.isAutoPayEnabled(true)) {
                                // The row is removed by equals; refresh(false) then redraws the
                                // list and the header visibility.
                                items.remove(item);
                                refresh(false);
                                ToastUtil.makeText(getContext(), StringRes.personal__auto_buy_view__delete_succeed, Toast.LENGTH_SHORT).show();
                            } else {
                                ToastUtil.makeText(getContext(), StringRes.personal__auto_buy_view__delete_fail, Toast.LENGTH_SHORT).show();
                            }

                            progressDialog.dismiss();
                        }

                        @Override
                        public void onCancel(ConfirmDialog actionDialog) {

                        }
                    });
                    dialog.show();
                }
            }
        });
        // The adapter exposes one group whose child count equals items.size(). It supplies no
        // removal or clearing hooks, because items is changed only by this page.
        adapter = new ExplorerAdapter(this) {
            @Override
            protected void onDataCleared() {
            }

            @Override
            public int getItemCount() {
                return items.size();
            }

            @Override
            protected int getGroupCount() {
                return 1;
            }

            @Override
            protected int getChildCount(int groupIndex) {
                return getItemCount();
            }

            @Override
            public Object getItem(int index) {
                return getBook(index);
            }

            public BookItem getBook(int index) {
                // ArrayList.get throws for an index outside 0..items.size()-1.
                return items.get(index);
            }

            @Override
            public View getView(int index, View contentView, ViewGroup parent) {
                final BookItem book = getBook(index);
                // A recycled view is reused only if it contains the cover id. A view inflated from
                // another layout, such as the empty view, lacks that id and causes a fresh
                // inflate.
                if(contentView == null || contentView.findViewById(IdRes.personal__auto_buy_item_view__cover) == null) {
                    contentView = LayoutInflater.from(AutoBuyView.this.getContext()).inflate(LayoutIds.personal__auto_buy_item_view, parent, false);
                }
                BookCoverView cover = (BookCoverView) contentView.findViewById(IdRes.personal__auto_buy_item_view__cover);
                // The cover URI, text and refresh are applied only to online books.
                if(book.isOnlineBook()) {
                    cover.setOnlineCoverUri(book.getCoverUri());
                    cover.setCoverText(book.getBookUuid(), book.getTitle());
                    cover.refreshCover();
                }
                TextView totalTitleTextView = (TextView) contentView.findViewById(IdRes.personal__auto_buy_item_view__title);
                totalTitleTextView.setText(book.getTitle());
                TextView authorView = (TextView)contentView.findViewById(IdRes.personal__auto_buy_item_view__author);
                // TextUtils.isEmpty treats null and "" alike, so the author line is hidden in both
                // cases.
                if (!TextUtils.isEmpty(book.getAuthor())){
                    authorView.setVisibility(View.VISIBLE);
                    authorView.setText(book.getAuthor());
                }else{
                    authorView.setVisibility(View.GONE);
                }
                TextView lastReadingTimeTextView = (TextView) contentView.findViewById(IdRes.personal__auto_buy_item_view__last_reading_time);
                // INVISIBLE rather than GONE keeps the space of the last-reading-time line in the
                // row layout.
                lastReadingTimeTextView.setVisibility(View.INVISIBLE);

                BookActionView editView = (BookActionView) contentView.findViewById(IdRes.personal__auto_buy_item_view__edit);
                // In Edit mode the action view mirrors the checked state of child (0, index); in
                // other modes it is removed from the layout.
                if(getMode() == BookshelfMode.Edit) {
                    editView.setAction(BookActionType.ActionState.EDIT);
                    editView.setSelected(isChildChecked(0, index));
                    editView.setVisibility(View.VISIBLE);
                } else {
                    editView.setVisibility(View.GONE);
                }
                return contentView;
            }

            @Override
            public View createEmptyView(View contentView, ViewGroup parent) {
                // A new empty view is inflated on each call and contentView is ignored.
                return LayoutInflater.from(AutoBuyView.this.getContext()).inflate(LayoutIds.personal__auto_buy_empty_view, parent, false);
            }

            @Override
            protected void onItemRemoved(int index) {
            }
        };

        setAdapter(adapter);

        // The header is inflated against listView for its layout params but not attached (false),
        // then handed to setHatBodyView and hidden until items holds something.
        groupTitleView = LayoutInflater.from(getContext()).inflate(LayoutIds.personal__auto_buy_group_title_view, listView, false);
        listView.setHatBodyView(groupTitleView);
        groupTitleView.setVisibility(View.GONE);

    }
    /**
     * removeAll matches by equals and ignores entries that are not present; the header and list
     * are then refreshed.
     */
    public void removeItems(List<BookItem> rmsucessItems) {
        items.removeAll(rmsucessItems);
        refresh(false);
    }

    @Override
    public void refresh(boolean hint) {
        // The header visibility is set before super.refresh so that it matches the list that is
        // about to be redrawn.
        groupTitleView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
        super.refresh(hint);
    }
    /**
     * The adapter's checked items are returned as Objects; each of them comes from items.
     */
    public List<Object> getSelectedItems() {
        return adapter.getCheckedItems();
    }
    public void loadItems() {
        // Pull-down refresh is turned off, so this list is filled only by this load.
        listView.setPullDownRefreshEnabled(false);
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                PageRange downloader = PageRange.getInstance();
                // Filtering fills a local list, so the background thread never touches items.
                final List<BookItem> loaded = new ArrayList<BookItem>();
                for(BookItem item : downloader.getBooks()) {
                    if (item.isAutoPayEnabled(true)) {
                        loaded.add(item);
                    }
                }
                UiThread.post(new Runnable() {
                    @Override
                    public void run() {
                        // Matches are appended rather than replacing the list, so a second call
                        // adds the same books again.
                        items.addAll(loaded);
                        refresh(false);
                    }
                });
            }
        });
    }

}
