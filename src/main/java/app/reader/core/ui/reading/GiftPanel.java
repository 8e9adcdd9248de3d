/*
 * Builds the reading menu's panel for a text book from a layout and wires it to the reader that
 * the host offers. The back button closes the menu, the title is set once, and the shared panel
 * buttons are bound. For an online book, a background account task fetches the store's detail and,
 * once it completes, shows the change log entry when the book has one. Each time the panel becomes
 * active, the page and progress lines are refreshed.
 */
package app.reader.core.ui.reading;

import android.view.View;
import android.widget.TextView;

import app.book.model.BookItem;
import app.core.main.domain.store.BookEndpoints;
import app.http.ValueHolder;
import app.login.core.AccountTask;
import app.reader.core.store.api.BookDetail;
import app.reader.core.store.api.BookInfo2;
import app.reader.core.store.api.PageHit;
import app.reader.res.AppResources;
import app.store.payment.ChangeLogController;
import app.ui.swipeback.PanelView;
import framework.page.PageHost;

/**
 * The reading menu's panel of a text book: the book's title at the top, the page it is at in the
 * middle, the progress at the bottom.
 */
public class GiftPanel extends PanelView {
    private final PdfPageView reader;

    public GiftPanel(PageHost host) {
        super(host);
        setContentView(AppResources.LayoutIds.reading__gift_panel);
        // Every later step uses this reader (the listeners, the title and the buttons), so it is
        // set before any of them.
        reader = host.queryFeature(PdfPageView.class);
        findViewById(AppResources.IdRes.reading__gift_panel__back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reader.hideMenu();
            }
        });
        ((TextView) findViewById(AppResources.IdRes.reading__gift_panel__title)).setText(reader.getTitle());
        ReaderPanelButtons.bind(this, reader);
        final BookItem book = reader.getPageInfo();
        // showBookInfo is only called from this task, so for other books the change log entry
        // stays as the layout sets it.
        if (book.isOnlineBook()) {
            new AccountTask("", BookEndpoints.BASE_PATH) {
                private ValueHolder result = null;

                @Override
                public void runTask() throws Exception {
                    result = new PageHit(this, null).fetchBookDetail(book.getBookId(), false, null);
                }

                @Override
                public void onError(String message) {
                }

                @Override
                public void onComplete() {
                    // onComplete only uses a result with status 0 and a value. onError does
                    // nothing, so a failed request simply leaves the panel without the change log.
                    if (result.statusCode == 0 && result.value != null) {
                        showBookInfo(((BookDetail) result.value).mBookInfo);
                    }
                }
            }.open();
        }
    }

    /** The store's info of the book: a book with a change log offers it in the menu. */
    public void showBookInfo(final BookInfo2 info) {
        // When the book has no change log nothing is touched, and an entry that is already shown
        // is not hidden again.
        if (info.mHasChangeLog) {
            View changeLog = findViewById(AppResources.IdRes.reading__gift_panel__change_log);
            changeLog.setVisibility(View.VISIBLE);
            changeLog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Over the reader's pages: the main screen's pages are not shown while a book is open.
                    reader.showPanel(new ChangeLogController(getContext(), info.mBookUuid));
                }
            });
        }
    }

    @Override
    protected void onActive(boolean firstTime) {
        // This runs on every activation, not only the first, so the numbers follow the reader's
        // current page. Progress is rounded, so 42.6 shows as 43.
        super.onActive(firstTime);
        ((TextView) findViewById(AppResources.IdRes.reading__gift_panel__page)).setText(
                getString(AppResources.StringRes.reading__gift_panel__page, reader.getPageNumber(), reader.getPageCount()));
        ((TextView) findViewById(AppResources.IdRes.reading__gift_panel__progress)).setText(
                getString(AppResources.StringRes.reading__gift_panel__progress, Math.round(reader.getProgress())));
    }

    public View getTopView() {
        return findViewById(AppResources.IdRes.reading__gift_panel__top);
    }

    public View getMiddleView() {
        return findViewById(AppResources.IdRes.reading__gift_panel__page);
    }

    public View getBottomView() {
        return findViewById(AppResources.IdRes.reading__gift_panel__bottom);
    }
}
