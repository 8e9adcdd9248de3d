/*
 * Shows one purchased book as a row whose action button follows the book's download or order
 * state, and starts the matching action when clicked. Attached rows are kept in a shared static
 * list. One shared observer, registered with PageRange, walks that list on download and
 * item-change events and asks the row with the matching uuid to refresh. onFinishInflate must run
 * first to find the action view; until then bind stores its values without redrawing. Asynchronous
 * order and download callbacks compare view.book with the book they began with, so a row rebound
 * to another book is left alone.
 */
package app.ui.settings;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.duokan.reader.DkApp;

import java.util.LinkedList;

import app.reader.core.lifecycle.AppState;
import framework.page.FeatureHost;
import app.reader.core.ui.ReaderFeature;
import app.book.model.BookContainerType;
import app.book.model.BookItem;
import app.book.model.PageRange;
import app.book.model.AbstractBookState;
import app.cloud.books.BookOrderService;
import app.cloud.books.BookRef;
import app.cloud.books.CloudBookManager;
import app.cloud.books.BookResponse;
import app.reader.core.store.api.BookDetail;
import app.main.reader.domain.store.FictionService;
import app.api.book.BookDetailResponse;
import app.api.book.PurchaseType;
import app.bookshelf.explorer.BookActionType;
import app.bookshelf.explorer.BookActionView;
import app.bookshelf.explorer.DataPlanPrompts;
import app.reader.ui.widget.ChoiceDialog;
import app.reader.ui.widget.ToastUtil;
import app.store.payment.BookDownloadState;
import app.main.reader.ui.store.CloudDownloadManager;
import app.main.res.R;

public class PurchasedBookItemView extends RelativeLayout {
    /**
     * Rows attached to a window, in attach order. Rows are added in onAttachedToWindow and removed
     * in onDetachedFromWindow, and PurchasedBookObserver scans the list to find the row for a
     * changed book. The list is static, so every row in the process shares it.
     */
    static final LinkedList<PurchasedBookItemView> purchasedViews = new LinkedList<>();
    /**
     * Created on the first attach and registered with PageRange once; it is never
     * cleared here, so it stays registered after every row detaches.
     */
    private static PurchasedBookObserver observer = null;

    /**
     * Set in onFinishInflate and null before then, which is why bind and refreshProgress check it.
     */
    BookActionView actionView = null;
    /**
     * The bound cloud-side book, written with its full name because app.book.model.BookItem is
     * imported for the local shelf copy. Null means the row has no click action.
     */
    app.cloud.books.BookItem book = null;

    /**
     * When editMode is true, updateAction shows the EDIT state, with editEnabled as its paused
     * flag, ahead of any download state.
     */
    private boolean editMode = false;
    private boolean editEnabled = false;

    public PurchasedBookItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The observer passes true for an item change, which redraws fully through updateAction, and
     * false for a download event, which moves only the progress bar. Returns quietly until both
     * the action view and a book are present.
     */
    final void refreshProgress(boolean isStateChanged) {
        if (actionView == null) {
            return;
        }

        if (book == null) {
            return;
        }

        if (isStateChanged) {
            updateAction();
        }
        else {
            BookItem cloudBook = PageRange.getInstance().findBook(book.getBookUuid());
            if (cloudBook != null) {
                // Progress is divided by 100f, so a progress of 45 becomes 0.45 for showProgress.
                // No bar is drawn when PageRange has no local copy of the book.
                actionView.showProgress(BookDownloadState.progressOf(cloudBook.getBookUuid()) / 100f, BookDownloadState.isPaused(cloudBook.getBookUuid()));
            }
        }
    }

    /**
     * Picks the button state and click handler from the bound book. It expects actionView to be
     * set, and bind calls it only after inflation has found it.
     */
    final void updateAction() {
        if (book == null) {
            actionView.setOnClickListener(null);
            return;
        }

        if (editMode) {
            actionView.setActionPaused(BookActionType.ActionState.EDIT, editEnabled);
            return;
        }

        if (book instanceof BookRef) {
            // The status is read once here and captured by the click listener, so a click acts on
            // the state shown at the last redraw, not on the current state.
            final BookDownloadState.Status status = BookDownloadState.stateOf(book.getBookUuid());
            // Re-enabled on every redraw because TRADING, and the CONNECTING states set by
            // startUpdate and startDownload, turn the button off.
            actionView.setEnabled(true);
            switch (status) {
                case UPDATE:
                    actionView.setAction(BookActionType.ActionState.CAN_UPDATE);
                    break;
                case DOWNLOAD:
                    actionView.setAction(BookActionType.ActionState.READ); // download
                    break;
                case DOWNLOADING: {
                    actionView.setAction(BookActionType.ActionState.DOWNLOADING);
                    BookItem cloudBook = PageRange.getInstance().findBook(book.getBookUuid());
                    if (cloudBook != null) {
                        actionView.showProgress(BookDownloadState.progressOf(cloudBook.getBookUuid()) / 100f, BookDownloadState.isPaused(cloudBook.getBookUuid()));
                    }
                    break;
                }
                case ORDER:
                    // A gifted book in ORDER state shows GIFI instead of DOWNLOAD. Both lead to
                    // startDownload when clicked.
                    actionView.setAction(book.getBookSourceType() == PurchaseType.GIFT ? BookActionType.ActionState.GIFI : BookActionType.ActionState.DOWNLOAD); // order
                    break;
                case TRADING:
                    actionView.setEnabled(false);
                    actionView.setAction(BookActionType.ActionState.CONNECTING); // trading
                    break;
                default:
                    assert false;
                    break;
            }
            actionView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (status) {
                        case UPDATE:
                            startUpdate(PurchasedBookItemView.this, PurchasedBookItemView.this.book);
                            break;
                        case DOWNLOAD:
                        // DOWNLOAD and DOWNLOADING both open the local copy in the reader, and
                        // only when PageRange has one.
                        case DOWNLOADING:
                            BookItem cloudBook = PageRange.getInstance().findBook(PurchasedBookItemView.this.book.getBookUuid());
                            if (cloudBook != null) {
                                FeatureHost.getInstance(DkApp.get()).queryFeature(ReaderFeature.class).openBook(cloudBook);
                            }
                            break;
                        case ORDER:
                            startDownload(PurchasedBookItemView.this, PurchasedBookItemView.this.book);
                            break;
                        default:
                            assert false;
                            break;
                    }
                }
            });
        }
        else {
            // Books that are not BookRef show CONNECTING while CloudDownloadManager is downloading
            // them, LISTEN when the shelf copy is a CloudChapterBook, and READ otherwise. Their
            // click always goes to openBook2.
            if (CloudDownloadManager.getInstance().isDownloading(book.getBookUuid())) {
                actionView.setAction(BookActionType.ActionState.CONNECTING);
            }
            else if (PageRange.getInstance().findBook(book.getBookUuid()) instanceof app.book.model.CloudChapterBook) {
                actionView.setAction(BookActionType.ActionState.LISTEN);
            }
            else {
                actionView.setAction(BookActionType.ActionState.READ); // open
            }
            actionView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openBook2(PurchasedBookItemView.this, PurchasedBookItemView.this.book);
                }
            });
        }
    }

    /**
     * Returns early unless the local copy is ready. For EPUB it asks for confirmation with the
     * size, shows CONNECTING, and orders through CloudDownloadManager with the chosen policy,
     * redrawing the row on either outcome. Other container types order through BookOrderService
     * and write the returned uri, revision and md5 into the local copy, without touching the row.
     */
    static void startUpdate(final PurchasedBookItemView view, final app.cloud.books.BookItem book) {
        final BookItem cloudBook = PageRange.getInstance().findBook(book.getBookUuid());
        if (!cloudBook.isReady()) {
            return;
        }

        if (cloudBook.getContainerType() == BookContainerType.EPUB) {
            DataPlanPrompts.showDownloadPrompt(AppState.get().getTopActivity(), cloudBook.getSize(), new ChoiceDialog.ChoiceListener() {
                @Override
                public void onChoice(boolean isConfirmed, ChoiceDialog.Style policy) {
                    if (isConfirmed) {
                        if (view.book == book) {
                            view.actionView.setEnabled(false);
                            view.actionView.setAction(BookActionType.ActionState.CONNECTING);
                        }
                        CloudDownloadManager.getInstance().prepareDownload(cloudBook.getBookUuid());
                        CloudDownloadManager.getInstance().orderCloudBook(cloudBook, new BookOrderService.OrderCallback() {
                            @Override
                            public void onOrderError(String bookUuid, String reason) {
                                // A null or empty reason shows no toast, but the button is still
                                // restored below.
                                if (!TextUtils.isEmpty(reason)) {
                                    ToastUtil.makeText(DkApp.get(), reason, 1).show();
                                }
                                if (view.book == book) {
                                    view.actionView.setEnabled(true);
                                    view.updateAction();
                                }
                            }

                            @Override
                            public void onOrderSucceeded(String bookUuid, BookResponse downloadLink) {
                                if (view.book == book) {
                                    view.actionView.setEnabled(true);
                                    view.updateAction();
                                }
                            }
                        }, policy);
                    }
                }
            });
        }
        else {
            BookOrderService.getInstance().order(cloudBook.getBookUuid(), new BookOrderService.OrderCallback() {
                @Override
                public void onOrderError(String bookUuid, String reason) {
                    if (!TextUtils.isEmpty(reason)) {
                        ToastUtil.makeText(DkApp.get(), reason, 1).show();
                    }
                }

                @Override
                public void onOrderSucceeded(String bookUuid, BookResponse link) {
                    cloudBook.update(cloudBook.getId(), link.getBookUri(), link.getBookRevision(), link.getBookMd5(), true, null);
                }
            });
        }
    }

    /**
     * Disables the button and shows CONNECTING at once, prepares the download, then fetches the
     * book detail. A fetch error or a declined prompt cancels the prepared download and re-enables
     * the button. A confirmed prompt hands the detail, cast to BookDetail, to downloadCloudBook,
     * and the book is marked gifted once that download starts.
     */
    static void startDownload(final PurchasedBookItemView view, final app.cloud.books.BookItem book) {
        view.actionView.setEnabled(false);
        view.actionView.setAction(BookActionType.ActionState.CONNECTING);
        CloudDownloadManager.getInstance().prepareDownload(book.getBookUuid());

        new FictionService().fetchFictionDetail(book.getBookUuid(), false, false, new FictionService.BookDetailListener() {
            @Override
            public void onFetchBookDetailError(String message) {
                CloudDownloadManager.getInstance().cancelDownload(book.getBookUuid());
                if (!TextUtils.isEmpty(message)) {
                    ToastUtil.makeText(DkApp.get(), message, 1).show();
                }
                if (view.book == book) {
                    view.actionView.setEnabled(true);
                }
            }

            @Override
            public void onFetchBookDetailOk(final BookDetailResponse response) {
                DataPlanPrompts.showDownloadPrompt(AppState.get().getTopActivity(), ((BookDetail) response).mEpubSize, new ChoiceDialog.ChoiceListener() {
                    @Override
                    public void onChoice(boolean isConfirmed, ChoiceDialog.Style policy) {
                        if (isConfirmed) {
                            // Reached only from the ORDER branch of updateAction, where the bound
                            // book is a BookRef.
                            final BookRef bookRef = (BookRef) book;
                            CloudDownloadManager.getInstance().downloadCloudBook(bookRef.getBookUuid(),
                                    (BookDetail) response, new CloudDownloadManager.CloudDownloadListener() {

                                        @Override
                                        public void onDownloadCloudBookStarted() {
                                            CloudBookManager.getInstance().markBookGifted(bookRef);
                                        }

                                        @Override
                                        public void onDownloadCloudBookError(String reason) {
                                            if (view.book == book) {
                                                view.actionView.setEnabled(true);
                                            }
                                        }

                                        @Override
                                        public void onDownloadCloudBookCanceled() {
                                            if (view.book == book) {
                                                view.actionView.setEnabled(true);
                                            }
                                        }
                                    }, policy);
                            // This return keeps the confirmed path from falling through to the
                            // cancel code below.
                            return;
                        }

                        // Declining the prompt undoes the earlier prepareDownload and, unlike the
                        // error path, also redraws the row.
                        CloudDownloadManager.getInstance().cancelDownload(book.getBookUuid());
                        if (view.book == book) {
                            view.actionView.setEnabled(true);
                            view.updateAction();
                        }
                    }
                });
            }
        });
    }

    private static void openBook2(final PurchasedBookItemView view, final app.cloud.books.BookItem book) {
        BookItem item = PageRange.getInstance().findBook(book.getBookUuid());
        if (item != null) {
            // Opens the shelf copy through the reader feature. Nothing happens when PageRange has
            // no copy.
            FeatureHost.getInstance(DkApp.get()).queryFeature(ReaderFeature.class).openBook(item);
        }
    }

    /**
     * Rows are reused, so each call replaces the book and the edit flags. The redraw is skipped
     * until inflation has found actionView.
     */
    public void bind(app.cloud.books.BookItem book, boolean isEditMode, boolean isEnabled) {
        this.book = book;
        this.editMode = isEditMode;
        this.editEnabled = isEnabled;
        if (actionView != null) {
            updateAction();
        }
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Every attach adds the row. The observer is created on the first attach in the process
        // and reused after that.
        purchasedViews.add(this);
        if (observer == null) {
            observer = new PurchasedBookObserver();
            PageRange.getInstance().addItemChangeListener(observer);
            PageRange.getInstance().addDownloadListener(observer);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Once removed, the observer no longer refreshes this row while it is off screen.
        purchasedViews.remove(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // This id must name a BookActionView in the row's layout, or the cast fails.
        actionView = (BookActionView) findViewById(R.id.bookshelf__purchased_book_item_view__action_view);
    }
}
