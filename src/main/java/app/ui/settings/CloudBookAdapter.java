/*
 * Turns a list of CloudItem entries, which are cloud books or local upload tasks, into rows of a
 * single-group selectable list. getView inflates a row layout that depends on edit mode, then
 * bindItem fills the cover and the highlighted name, and bindActions sets the attribute text and
 * the action button by the item's CloudKind. setItemsWithKeyword swaps in the caller's list and
 * search keyword and then reloads. refreshItemState updates a visible upload row in place when its
 * task changes. Button clicks lead to opening a book, selecting it or fetching it through the
 * shelf feature, or to startTransfer, which cancels or restarts an upload.
 */
package app.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.duokan.reader.DkApp;

import java.util.LinkedList;
import java.util.List;

import framework.page.FeatureHost;
import app.reader.core.ui.ReaderFeature;
import app.core.reader.data.bookshelf.BookFetcher;
import app.book.model.BookItem;
import app.core.reader.data.bookshelf.DownloadManager;
import app.cache.store.DownloadTask;
import app.client.reader.stats.Analytics;
import app.bookshelf.explorer.BookActionType;
import app.bookshelf.explorer.ActionInfo;
import app.bookshelf.explorer.BookActionType.ActionState;
import app.bookshelf.explorer.BookActionView;
import app.bookshelf.explorer.BookFormatResources;
import app.bookshelf.explorer.DataPlanPrompts;
import app.core.reader.ui.bookshelf.SelectableExpandableAdapter;
import app.ui.settings.CloudItem.CloudKind;
import app.reader.ui.widget.BookCoverView;
import app.core.reader.ui.widget.ChildViews;
import app.reader.ui.widget.ChoiceDialog;
import app.reader.ui.widget.ProgressDialog2;
import app.reader.ui.widget.TextButton;
import app.reader.ui.widget.TimeFormatter;
import app.reader.ui.widget.ToastUtil;
import app.reader.ui.widget.mode.BookshelfMode;
import app.reader.core.util.Strings;
import app.reader.res.AppResources;
import app.core.common.AsyncTaskRunner;
import app.reader.util.CommonUtils;
import app.book.model.BookType;
import app.book.model.PageHit;

public class CloudBookAdapter extends SelectableExpandableAdapter {
    /**
     * Starts as an empty list, but setItemsWithKeyword replaces it with the caller's own list, so
     * the adapter and the caller share one list; getItemAt on a LinkedList walks to the position.
     */
    private List<CloudItem> items = new LinkedList<>();
    /**
     * Search text highlighted in each row's name; setItems resets it to null.
     */
    private String keyword;
    private Context context;
    /**
     * Resolved once from the context's FeatureHost in the constructor, then used by row clicks to
     * select downloaded items and to fetch cloud-only ones.
     */
    private final BaseDrawable shelfFeature;

    public CloudBookAdapter(Context context) {
        this.context = context;
        shelfFeature = FeatureHost.from(context).queryFeature(BaseDrawable.class);
    }

    /**
     * Tapping while UPLOADING cancels the task at once. Any other state first shows the data-plan
     * prompt, sized by the task's downloaded bytes. Declining does nothing. Confirming shows a
     * blocking progress dialog, restarts the upload on a background thread with the style the user
     * chose, and dismisses the dialog when that work ends.
     */
    private void startTransfer(final Activity context, final DownloadTask task,
                               final ActionState state) {
        if (state == ActionState.UPLOADING) {
            DownloadManager.get().cancel(task);
        } else {
            DataPlanPrompts.showDownloadPrompt(context, task.getDownloadedBytes(),new ChoiceDialog.ChoiceListener() {
                @Override
                public void onChoice(boolean confirmed, ChoiceDialog.Style choice) {
                    if (confirmed) {
                        //显示loading
                        final ProgressDialog2 dialog = new ProgressDialog2(context);
                        String uploadStr = context.getResources()
                                .getString(AppResources.StringRes.bookshelf__upload_books_view__prepair_uploading);
                        dialog.setMessage(uploadStr);
                        // Back and outside touches are disabled, so the dialog stays up until
                        // onPostExecute dismisses it.
                        dialog.setCancelOnBack(false);
                        dialog.setCancelOnTouchOutside(false);
                        dialog.show();

                        //统计埋点
                        Analytics.get().track(
                                Strings.toText(""),
                                Strings.toText("")
                        );
                        AsyncTaskRunner.execute(new AsyncTask<Void, Void, Void>(){

                            @Override
                            protected Void doInBackground(Void... params) {
                                // Failed and paused uploads both restart the same way. Any other
                                // state does no background work, but the dialog is still dismissed
                                // afterwards.
                                if (state == ActionState.UPLOAD_FAILED){
                                    DownloadManager.get().restartUpload(task,choice);
                                }else if (state == ActionState.UPLOAD_PAUSED){
                                    DownloadManager.get().restartUpload(task,choice);
                                }else if (state == ActionState.CAN_UPLOAD){

                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                // onPostExecute runs on the main thread, which is where the dialog
                                // has to be dismissed, whatever branch ran in the background.
                                dialog.dismiss();
                            }
                        }, new Void[0]);
                    }
                }
            });
        }
    }

    /**
     * Fills the cover and name of one row, hands the attribute text and the button to bindActions,
     * and tags the view with its item.
     */
    private void bindItem(View view, final CloudItem item, final int position) {
        //封面
        BookCoverView coverView = (BookCoverView) view.findViewById(AppResources.IdRes.bookshelf__custom_cloud_item_view__cover);
        //名称
        TextButton nameView = (TextButton) view.findViewById(AppResources.IdRes.bookshelf__custom_cloud_item_view__name);

        int highlightColor = context.getResources().getColor(AppResources.ColorRes.general__shared__ed6c00);
        // The displayed name is the file's base name taken from the path, with matches of the
        // current keyword coloured by the highlight colour resource.
        CharSequence name = TimeFormatter.format(CommonUtils.extractBaseName(item.path()), keyword, highlightColor);
        nameView.setText(name);
        BookItem book = item.book();

        // The real book cover is drawn only when the item has a book whose action state is READ. A
        // book in any other state, or an item with no book yet, gets a format icon chosen from the
        // path's file type.
        if (book != null) {
            ActionInfo info = BookActionType.infoFor(context, book);
            if (info.state == ActionState.READ) {
                coverView.setBook(book, false);
                coverView.refresh();
            } else {
                BookType coverKind = PageHit.formatOf(item.path());
                coverView.setCoverForegroundDrawable(
                        context.getResources().getDrawable(
                                BookFormatResources.getIconRes(coverKind)
                        )
                );
            }
        } else {
            BookType coverKind = PageHit.formatOf(item.path());
            coverView.setCoverForegroundDrawable(
                    context.getResources().getDrawable(
                            BookFormatResources.getIconRes(coverKind)
                    )
            );
        }

        //操作
        bindActions(view, item, position);
        // refreshItemState reads this tag to find which CloudItem a visible row is showing.
        view.setTag(item);

    }

    /**
     * Sets the size, time and progress text and the action button for one row, and wires the
     * button's click by the item's kind.
     */
    private void bindActions(final View view, final CloudItem item, final int position) {
        final TextButton firstAttr = (TextButton) view.findViewById(AppResources.IdRes.bookshelf__custom_cloud_item_view__split);
        final TextButton secondAttr = (TextButton) view.findViewById(AppResources.IdRes.bookshelf__custom_cloud_item_view__left_attr);
        final TextButton thirdAttr = (TextButton) view.findViewById(AppResources.IdRes.bookshelf__custom_cloud_item_view__right_attr);
        final BookActionView action = (BookActionView) view.findViewById(AppResources.IdRes.bookshelf__custom_cloud_item_view__action);
        final CloudKind kind = item.kind();
        // Rows are reused, so all three attribute views are made visible again on each bind;
        // otherwise a row that once showed a failure would keep its hidden views.
        secondAttr.setVisibility(View.VISIBLE);
        thirdAttr.setVisibility(View.VISIBLE);
        firstAttr.setVisibility(View.VISIBLE);

        ActionInfo info = null;
        if (item.isBook()) {
            //书籍
            info = BookActionType.infoFor(context, item.book());
            // A failed or paused download hides the split and right attributes and puts the status
            // message in the left one; otherwise the row shows file size and time.
            if (info.state == ActionState.DOWNLOAD_FAILED || info.state == ActionState.DOWNLOAD_PAUSED) {
                thirdAttr.setVisibility(View.INVISIBLE);
                firstAttr.setVisibility(View.INVISIBLE);
                secondAttr.setText(info.message);
            }else{
                secondAttr.setText(CommonUtils.formatFileSize(item.size()));
                thirdAttr.setText(TimeFormatter.format(context, item.time(), false));
            }
        } else {
            //传输
            final DownloadTask task = (DownloadTask) item.task();
            // Items that are not books are read as DownloadTask, and their state comes from the
            // task rather than from a book.
            info = BookActionType.infoFor(context, task);
            if (info.state == ActionState.UPLOAD_FAILED || info.state == ActionState.UPLOAD_PAUSED) {
                thirdAttr.setVisibility(View.INVISIBLE);
                firstAttr.setVisibility(View.INVISIBLE);
                secondAttr.setText(info.message);
            }else{
                thirdAttr.setText(CommonUtils.formatFileSize(task.getSpeed()));
                // Progress is a fraction. For example, 0.427 × 100 = 42.7, which rounds to 43 and
                // is formatted into the uploading-schedule string.
                secondAttr.setText(String.format(context.getString(AppResources.StringRes.bookshelf__cloud_books_view__uploading_schedule),
                        Math.round(item.progress() * 100f) + Strings.toText("")));
            }

        }

        // In edit mode the button only reflects the checkbox state of child position in group 0,
        // and no click listener is attached.
        if (getMode() == BookshelfMode.Edit) {
            action.setActionPaused(ActionState.EDIT, isChildChecked(0, position));
        } else {
            // Uploading and downloading rows show their live progress; the other kinds map to a
            // fixed READ, DOWNLOAD or CONNECTING action.
            if (kind == CloudKind.LOCAL_UPLOADING) {  //本地上传
                if (info != null) {
                    action.setActionWithProgress(info.state, info.progress);
                }
            }else if (kind == CloudKind.CLOUD_DOWNLOADED) {   //云端 已经下载
                action.setAction(ActionState.READ);
            }else if (kind == CloudKind.CLOUD_DOWNLOADING) { //云端 下载中
                if (info != null) {
                    action.setActionWithProgress(info.state, info.progress);
                }
            }else if(kind == CloudKind.CLOUD_ONLY || kind == CloudKind.CLOUD_BOOKSHELF){
                action.setAction(ActionState.DOWNLOAD);
            }else if(kind == CloudKind.CONNECTING_SERVER){
                action.setAction(ActionState.CONNECTING);
            }

            // The listener uses the kind captured at bind time, so a row that changes kind acts on
            // the old kind until it is bound again.
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A downloading row opens its book in the reader. An online book first
                    // switches the button to CONNECTING.
                    if (kind == CloudKind.CLOUD_DOWNLOADING) {  //下载中
                        BookItem book = item.book();
                        if (book != null){
                            if (book.isOnlineBook()){
                                action.setAction(ActionState.CONNECTING);
                            }
                            ReaderFeature readerFeature = FeatureHost.from(context).queryFeature(ReaderFeature.class);
                            readerFeature.openBook(book);
                        }
                    } else if (kind == CloudKind.LOCAL_UPLOADING){    //上传中
                        DownloadTask task = (DownloadTask) item.task();
                        if (task != null){
                            // The task state is read again at click time, so the choice between
                            // cancelling and restarting matches the task's current state rather
                            // than the state at bind time. The prompt is shown on the top
                            // activity.
                            ActionInfo aInfo = BookActionType.infoFor(context, task);
                            Activity topActivity = DkApp.get().getTopActivity();
                            startTransfer(topActivity,task,aInfo.state);
                        }
                    }else if(kind == CloudKind.CLOUD_DOWNLOADED){ //已下载
                        shelfFeature.select(item);
                    }else if(kind == CloudKind.CLOUD_ONLY || kind == CloudKind.CLOUD_BOOKSHELF){ //未下载
                        // Both the button and the item are marked as connecting before the fetch
                        // starts. On success the item gets its book and every row is rebound. On
                        // error the button goes back to DOWNLOAD, and any non-empty message is
                        // shown as a short toast.
                        action.setAction(ActionState.CONNECTING);
                        item.setConnecting(true);

                        shelfFeature.fetch(item,new BookFetcher.ResultListener() {
                            @Override
                            public void onSuccess(BookItem book) {
                                item.setConnecting(false);
                                item.setBook(book);
                                refreshAll();
                            }

                            @Override
                            public void onError(String message) {
                                item.setConnecting(false);
                                action.setAction(ActionState.DOWNLOAD);
                                if (!TextUtils.equals(message,"")){
                                    ToastUtil.makeText(context,message,Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public View createEmptyView(View parent, ViewGroup root) {
        // Inflated against root without attaching it, so the caller decides where the empty view
        // goes.
        return LayoutInflater.from(context).inflate(AppResources.LayoutIds.personal__custom_cloud_empty_view, root, false);
    }


    /**
     * Clears any search highlighting by passing a null keyword.
     */
    public void setItems(List<CloudItem> items) {
        setItemsWithKeyword(items, null);
    }

    public void setItemsWithKeyword(List<CloudItem> items, String keyword) {
        // The old list is cleared only when a different list comes in; clearing the same list
        // would wipe the new contents before they are adopted.
        if (items != this.items) {
            this.items.clear();
        }
        this.items = items;
        this.keyword = keyword;
        reload(false);
    }

    /**
     * Does nothing for a null task or in edit mode. Otherwise it scans the visible children by
     * their tags for the upload row whose task id equals task's. Then it either updates that row's
     * button and text in place or, when needReload is set, rebinds every row. It stops at the
     * first match.
     */
    public void refreshItemState(ChildViews children, DownloadTask task, boolean needReload) {
        if (task == null){
            return;
        }
        if (getMode() == BookshelfMode.Edit) {
            return;
        }

        DownloadTask tTask = null;
        for (int i = 0; i < children.count(); i++) {
            View view = children.childAt(i);
            if (view == null) {
                continue;
            }
            Object tag = view.getTag();
            if (tag == null || !(tag instanceof CloudItem)) {
                continue;
            }

            CloudItem item = (CloudItem) tag;
            // Only non-book items carry a task that can be matched by id.
            if (!item.isBook()) {
                tTask = (DownloadTask) item.task();
                if (task.id().equals(tTask.id())) {
                    if (!needReload){
                        ActionInfo info = BookActionType.infoFor(context, tTask);
                        final BookActionView action = (BookActionView) view.findViewById(AppResources.IdRes.bookshelf__custom_cloud_item_view__action);
                        action.setActionWithProgress(info.state, info.progress);

                        // While uploading, the split and speed views are made visible again,
                        // because an earlier failed or paused state may have hidden them.
                        if (info.state == ActionState.UPLOADING){
                            TextButton firstAttr = (TextButton) view.findViewById(AppResources.IdRes.bookshelf__custom_cloud_item_view__split);
                            TextButton secondAttr = (TextButton) view.findViewById(AppResources.IdRes.bookshelf__custom_cloud_item_view__left_attr);
                            TextButton thirdAttr = (TextButton) view.findViewById(AppResources.IdRes.bookshelf__custom_cloud_item_view__right_attr);
                            thirdAttr.setVisibility(View.VISIBLE);firstAttr.setVisibility(View.VISIBLE);
                            thirdAttr.setText(CommonUtils.formatFileSize(tTask.getSpeed()));
                            secondAttr.setText(String.format(context.getString(AppResources.StringRes.bookshelf__cloud_books_view__uploading_schedule),
                                    Math.round(info.progress * 100f) + Strings.toText("")));
                        }else if (info.state == ActionState.UPLOAD_FAILED || info.state == ActionState.UPLOAD_PAUSED){
                            TextButton firstAttr = (TextButton) view.findViewById(AppResources.IdRes.bookshelf__custom_cloud_item_view__split);
                            TextButton secondAttr = (TextButton) view.findViewById(AppResources.IdRes.bookshelf__custom_cloud_item_view__left_attr);
                            TextButton thirdAttr = (TextButton) view.findViewById(AppResources.IdRes.bookshelf__custom_cloud_item_view__right_attr);
                            // A failed or paused upload shows only the status message, the same
                            // layout bindActions uses for that state.
                            thirdAttr.setVisibility(View.INVISIBLE);firstAttr.setVisibility(View.INVISIBLE);
                            secondAttr.setText(info.message);
                        }
                    }else{
                        refreshAll();
                    }

                    break;
                }
            }
        }
    }

    @Override
    protected void clearItems() {
        items.clear();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (getMode() == BookshelfMode.Edit) {
            // Edit mode uses the simple row layout, and normal mode uses the full layout. Both are
            // inflated without a parent.
            if (view == null || view instanceof ItemViewHolder) {
                view = LayoutInflater.from(context)
                        .inflate(AppResources.LayoutIds.bookshelf__custom_cloud_item_simple_view, null);
            }
        } else {
            if (view == null || !(view instanceof ItemViewHolder)) {
                view = LayoutInflater.from(context)
                        .inflate(AppResources.LayoutIds.bookshelf__custom_cloud_item_view, null);
            }
        }

        CloudItem item = getItemAt(position);
        bindItem(view, item, position);

        return view;
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    protected void onItemRecycled(int position) {
    }

    @Override
    protected boolean hasStableIds() {
        // Reports stable ids to the base adapter.
        return true;
    }


    @Override
    protected int getChildCount(int group) {
        // The list has one group, and every item is a child of it; this matches the group 0 passed
        // to isChildChecked.
        return getCount();
    }


    public CloudItem getItemAt(int position) {
        // List.get throws IndexOutOfBoundsException for a position outside 0 to getCount() - 1.
        return items.get(position);
    }


    @Override
    protected int getGroupCount() {
        return 1;
    }

    public List<CloudItem> getItems() {
        // Returns the shared list itself, so changes made through it also change what the adapter
        // shows.
        return items;
    }

    public String getKeyword() {
        return keyword;
    }

}
