package app.ui.settings;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.book.model.ItemResult;
import app.book.model.PageRange;
import app.book.model.Selection;
import app.bookshelf.explorer.BookActionType;
import app.bookshelf.explorer.LoadingDrawable;
import app.cache.store.DownloadTask;
import app.core.reader.data.bookshelf.BookFetcher;
import app.core.reader.data.bookshelf.DownloadManager;
import app.reader.common.util.UiThread;
import app.reader.core.ui.ReaderFeature;
import app.reader.res.AppResources.IdRes;
import app.reader.ui.widget.BookCoverView;
import app.reader.ui.widget.LoadState;
import app.reader.ui.widget.mode.BookshelfMode;
import framework.page.BasePage;
import framework.page.FeatureHost;
import framework.page.PageHost;

/**
 * The cloud tab of SurfingController: the books on their way up (DownloadManager's uploads) and the
 * files of the user's own books that the cloud keeps (the shelf's picked cloud files, Selection's),
 * each with the shelf's book for it, in a CloudBookAdapter; read again each time the tab shows. Its
 * rows find it as their shelf feature: a downloaded book opens, a cloud file's book is fetched; while
 * picking (edit mode) a tap picks a row or lets it go. An
 * upload's row has the upload mark (LoadingDrawable) on its cover: filled as far as it went, its arrow
 * running while it goes.
 */
public class CloudController extends BasePage implements BaseDrawable, DownloadManager.UploadListener {
    private final LoadState listView;
    private final CloudBookAdapter adapter;
    /**
     * One mark per upload, kept across row rebuilds, so a recycled row shows the same mark.
     */
    private final Map<DownloadTask, LoadingDrawable> marks = new HashMap<>();
    private boolean ready = false;

    public CloudController(PageHost host) {
        super(host);
        // Registered as a feature so the rows can find this page as their BaseDrawable.
        host.registerFeature(this);
        adapter = new CloudBookAdapter(host) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                View row = super.getView(position, view, parent);
                DownloadTask task = getItemAt(position).task();
                if (task != null) {
                    LoadingDrawable mark = marks.get(task);
                    if (mark == null) {
                        mark = new LoadingDrawable(getContext());
                        marks.put(task, mark);
                    }
                    // A new mark gets the upload's level and running state before it goes on the
                    // cover.
                    showProgress(task);
                    ((BookCoverView) row.findViewById(IdRes.bookshelf__custom_cloud_item_view__cover)).setCoverForegroundDrawable(mark);
                }
                return row;
            }
        };
        listView = new LoadState(host);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new app.core.base.ui.OnItemClickListener() {
            @Override
            public void onItemClick(app.core.ui.scroll.AdapterView2 list, View view, int index) {
                // All rows are in group 0; outside edit mode this listener leaves the tap alone.
                if (adapter.getMode() == BookshelfMode.Edit) {
                    adapter.setChildChecked(0, index, !adapter.isChildChecked(0, index));
                }
            }
        });
        setContentView(listView);
        DownloadManager.get().addListener(this);
    }

    /** The cloud's files have been read. */
    public boolean isReady() {
        return ready;
    }

    public CloudBookAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected void onActive(boolean firstTime) {
        super.onActive(firstTime);
        // Listens again on each activation, since detaching removes the listener.
        DownloadManager.get().addListener(this);
        BookFetcher fetcher = new BookFetcher(getContext(), PageRange.getInstance());
        List<CloudItem> items = new ArrayList<>();
        // Uploads are listed first, then the cloud files.
        for (DownloadTask task : DownloadManager.get().getUploads()) {
            items.add(new CloudItem(task));
        }
        for (ItemResult file : Selection.getInstance().getSelectedItems()) {
            items.add(new CloudItem(file, fetcher.findBook(file)));
        }
        adapter.setItems(items);
        // Ready only once both uploads and cloud files are in the adapter.
        ready = true;
    }

    @Override
    protected void onDetachFromStub() {
        DownloadManager.get().removeListener(this);
        super.onDetachFromStub();
    }

    /** A downloaded book's row: the book opens. */
    @Override
    public void select(CloudItem item) {
        FeatureHost.from(getContext()).queryFeature(ReaderFeature.class).openBook(item.book());
    }

    @Override
    public void fetch(CloudItem item, BookFetcher.ResultListener listener) {
        new BookFetcher(getContext(), PageRange.getInstance()).fetch(item.file(), listener);
    }

    @Override
    public void onUploadChanged(final DownloadTask task) {
        // Upload news is handed to the UI thread before marks and rows are touched.
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(task);
                // Refreshes only the row of this task.
                adapter.refreshItemState(listView, task, false);
            }
        });
    }

    /** The upload's mark: filled as far as it went, its arrow running while it goes. */
    private void showProgress(DownloadTask task) {
        LoadingDrawable mark = marks.get(task);
        if (mark == null) {
            // No mark means the upload's row has not been shown yet, so there is nothing to
            // update.
            return;
        }
        BookActionType.ActionState state = BookActionType.infoFor(getContext(), task).state;
        // Level runs from 0 to 10000; an upload 0.25 done gives level 2500.
        mark.setLevel(Math.round(new CloudItem(task).progress() * 10000));
        // The arrow runs only while the state is UPLOADING; any other state stops it.
        if (state == BookActionType.ActionState.UPLOADING) {
            mark.start();
        } else {
            mark.stop();
        }
    }
}
