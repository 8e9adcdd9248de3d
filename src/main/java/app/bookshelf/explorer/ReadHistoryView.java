/*
 * Shows the user's reading history as a page. The constructor builds the title bar with a clear
 * action and the list backed by ReadHistoryAdapter, and routes taps either to the online book page
 * or to the reader. Each onActive call logs the view with the source ID, asks for login when
 * needed and reloads records from PageRange inside a session task, handing them to the adapter
 * when the session closes. Clearing everything and removing one missing local file both go through
 * a confirmation dialog before the store and the adapter are changed.
 */
package app.bookshelf.explorer;

import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import android.app.Dialog;
import framework.page.PageHost;
import app.reader.core.thread.ThreadPool;
import app.core.ui.scroll.ScrollAdapterView;
import app.reader.core.ui.ReaderFeature;
import app.reader.core.util.Strings;
import app.http.SessionTask;
import app.main.reader.domain.cloud.LoginState;
import app.book.model.BookItem;
import app.book.model.PageRange;
import app.view.autolog.AutoLogger;
import app.ui.settings.BasePage;
import app.store.payment.PageLauncher;
import app.reader.ui.widget.ActionDialog;
import app.reader.ui.widget.DialogListener;
import app.reader.ui.widget.ItemListView;
import app.reader.ui.widget.TitleBar;
import app.reader.res.AppResources;

public class ReadHistoryView extends BasePage {
    /**
     * Package-visible so ConfirmRemoveListener can edit its items after a single entry is removed.
     */
    final ReadHistoryAdapter adapter;
    /**
     * Set by the three-argument constructor only after the two-argument one has run, and read in
     * onActive as the logging extra; it stays null when the shorter constructor is used.
     */
    private String sourceId;

    public ReadHistoryView(PageHost page, boolean selfNavigate) {
        super(page, selfNavigate);
        setContentView(AppResources.LayoutIds.personal__read_history_view);
        final ReaderFeature navi = page.queryFeature(ReaderFeature.class);
        TitleBar titleBar = (TitleBar) findViewById(AppResources.IdRes.personal__read_history_view__header);
        titleBar.setTheme(navi.getTheme());
        titleBar.setCenterTitle(AppResources.StringRes.bookshelf__add_book_menu_view__browse_record);
        titleBar.addRightText(getString(AppResources.StringRes.personal__read_history__clear)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is offered only when the list has entries; on an empty history the
                // tap does nothing.
                if (adapter.getItems().size() > 0) {
                    clearAll();
                }
            }
        });
        ItemListView listView = (ItemListView) findViewById(AppResources.IdRes.personal__read_history_view__list);
        adapter = new ReadHistoryAdapter(getContext());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new ScrollAdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(ScrollAdapterView parent, View view, int position) {
                ReadRecord record = adapter.getEntry(position);
                BookItem item = PageRange.getInstance().findBook(record.bookId);
                // Books PageRange finds open by their own state: online books open the book page,
                // local ones of type -1 or 3 whose file is gone prompt removal, and the rest open
                // in the reader. Books it does not find fall back to the record's own type and
                // file path.
                if (item != null) {
                    if (item.isOnline()) {
                        PageLauncher.openPage(getContext(), 0, record.bookId,null);
                    } else {
                        if (item.getType() == -1 || item.getType() == 3) {
                            if (!new File(item.getFilePath()).exists()) {
                               confirmRemove(record,position);
                                return;
                            }
                        }
                        navi.openBook(item);
                    }
                } else {
                    if (record.type == -1 || record.type == 3) {
                        // open as a local file
                        File file = new File(record.filePath);
                        if (file.exists()) {
                            navi.openBook(PageRange.getInstance().loadBook(file));
                        } else {
                            confirmRemove(record, position);
                        }
                    } else {
                            // open as a cloud book
                        PageLauncher.openPage(getContext(), 0, record.bookId,null);
                    }
                }
            }
        });
    }

    public ReadHistoryView(PageHost page, boolean selfNavigate, String sourceId) {
        this(page, selfNavigate);
        this.sourceId = sourceId;
    }

    final void clearAll() {
        ActionDialog dlg = new ActionDialog(getContext());
        dlg.setTitle(AppResources.StringRes.personal__read_history__clear_all);
        dlg.setNoLabel(AppResources.StringRes.general__shared__cancel);
        dlg.setOkLabel(AppResources.StringRes.personal__read_history__clear);
        dlg.setCancelOnBack(true);
        dlg.setCancelOnTouchOutside(true);
        dlg.show(new DialogListener() {
            @Override
            public void onCancel(Dialog dlg) {
            }

            @Override
            public void onOk(Dialog dlg) {
                ThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        PageRange.getInstance().clearAllRecords();
                    }
                });
                // The adapter is emptied at once without waiting for the background clear, and
                // because setItems sets the empty flag, the bookstore panel then shows.
                adapter.setItems(new ArrayList<ReadRecord>());
            }

            @Override
            public void onNo(Dialog dlg) {
            }
        });
    }

    private void confirmRemove(ReadRecord record, int position) {
        ActionDialog dlg = new ActionDialog(getContext());
        dlg.setTitle(AppResources.StringRes.personal__read_history__clear_read_history);
        dlg.setNoLabel(AppResources.StringRes.general__shared__cancel);
        dlg.setOkLabel(AppResources.StringRes.general__shared__ok);
        dlg.setCancelOnBack(true);
        dlg.setCancelOnTouchOutside(true);
        // The listener keeps this page, the record and its position, which it needs to delete both
        // the stored record and the row.
        dlg.show(new ConfirmRemoveListener(ReadHistoryView.this, record, position));
    }

    @Override
    protected void onActive(boolean active) {
        super.onActive(active);
        if (active) {
            final HashMap<String, String> map = new HashMap<String, String>();
            map.put(Strings.lookup(""), sourceId);
            AutoLogger.getInstance().logViewWithExtras(getContentView(), map);
        }
        // The login check and the record reload below run on every onActive call, whether active
        // is true or false.
        if (!LoginState.getInstance().isLoggedIn()) {
            LoginState.getInstance().requestLogin(true);
        }
        // Filled inside onSessionTry and passed to the adapter only in onSessionClosed, not in the
        // success or failure callbacks, which are left empty.
        final List<ReadRecord> list = new ArrayList<ReadRecord>();
        new SessionTask() {
            @Override
            protected void onSessionTry() {
                list.addAll(PageRange.getInstance().getReadRecords());
            }

            @Override
            protected void onSessionFailed() {
            }

            @Override
            protected void onSessionSucceeded() {
            }

            @Override
            protected void onSessionClosed() {
                super.onSessionClosed();
                adapter.setItems(list);
            }
        }.open();
    }
}
