/*
 * Provides static helpers for buying chapters and opening books. showPurchaseDialog packs one
 * chapter's id, price and title into a PurchaseOption and shows a confirmation dialog. On
 * confirmation it fetches the book detail, opens the book first if its state is pending, then
 * calls purchase, which forwards to the PendingItem singleton. A progress dialog that cannot be
 * cancelled stays up from confirmation until that call or an error. getBuyableChapters derives
 * chapter indices from the book registry and the privilege window.
 */
package app.store.payment;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import java.util.LinkedList;

import app.reader.core.ui.ReaderFeature;
import app.reader.core.common.task.callback.CommentCallback;
import app.book.model.AbstractBookState;
import app.book.model.BookItem;
import app.book.model.BookOpener;
import app.book.model.BookType;
import app.cloud.books.BookRegistry;
import app.cloud.books.PageRef;
import app.cloud.books.PrivilegeManager;
import app.document.view.spread.EpubDocument;
import app.render.tiles.TilePageScheduler;
import app.api.book.AudioDetail;
import app.api.book.BookDetailResponse;
import app.main.reader.domain.store.FictionService;
import app.api.book.HashHelper;
import app.reader.core.ui.reading.ChapterPage;
import app.core.ui.scroll.AdEventSource;
import app.reader.ui.widget.ProgressDialog2;
import app.reader.ui.widget.TextButton;
import framework.page.PageHost;
import app.reader.res.R;

public abstract class PurchaseHelper {

    /**
     * Holds a mutable bundle for one purchase: chapter ids, a raw price, a discount figure and
     * display texts. Every field has a non-null default, so callers set only what they need.
     */
    static class PurchaseOption {
        String title = "";
        String description = "";
        String prefix = "";
        LinkedList<String> chapterIds = new LinkedList<String>();
        float price = 0.f;
        int priceType = 0;
        float discountRate = 0.f;

        private PurchaseOption() {}

        /**
         * A non-zero discountRate is returned unchanged, and only an exactly zero rate divides
         * price by 100. So price 250 with rate 0 gives 2.5, while rate 1.8 gives 1.8 whatever the
         * price.
         */
        public float getPriceValue() {
            return (Float.compare(discountRate, 0.f) == 0) ? price / 100.f : discountRate;
        }

        /**
         * A non-empty title wins. Otherwise the prefix is used, followed by the description label
         * and text only when description is non-empty, so an empty title, prefix and description
         * give an empty string.
         */
        public String getDisplayText(Context context) {
            if (TextUtils.isEmpty(title)) {
                return prefix + (TextUtils.isEmpty(description) ? "" :
                        context.getString(R.string.store__fiction_purchase_view__description) + description);
            } else {
                return title;
            }
        }
    }

    private static class PurchaseDialog extends AdEventSource {

        public PurchaseDialog(final Context context,final String bookId,final String bookTitle,PurchaseOption option, String priceText, int purchaseType, final CommentCallback callback) {
            super(context);
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View contentView = inflater.inflate(R.layout.store__fiction_purchase1_view, null);
            setContentView(contentView);
            TextButton nameView = (TextButton) contentView.findViewById(R.id.store__fiction_purchase_view__name);
            TextButton priceView = (TextButton) contentView.findViewById(R.id.store__fiction_purchase_view__chapter_price);
            TextButton purchaseButton = (TextButton) findViewById(R.id.store__fiction_purchase_view__purchase);
            // 2 buys a single chapter, 1 buys the whole book
            if (purchaseType == 2) {
                nameView.setText(String.format(getContext().getString(R.string.store__fiction_purchase_view__chapter_name), option.getDisplayText(context)));
                purchaseButton.setText(R.string.store__fiction_purchase_view__purchase_chapter);
            } else if (purchaseType == 1) {
                nameView.setText(String.format(getContext().getString(R.string.store__fiction_purchase_view__book_name), bookTitle));
                purchaseButton.setText(R.string.store__fiction_purchase_view__purchase_book);
            }
            // Other purchase types leave the name and button text as inflated, but the price text
            // is set in every case.
            priceView.setText(priceText);
            purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes itself before reporting success, and it only ever reports
                    // success; the callback's onError is never invoked from here.
                    dismiss();
                    callback.onSuccess(null);
                }
            });
            // The prompt view is always shown and the more view always hidden, whatever the
            // purchase type.
            findViewById(R.id.store__fiction_purchase_view__chapter_cmread_prompt).setVisibility(View.VISIBLE);
            findViewById(R.id.store__fiction_purchase_view__more).setVisibility(View.GONE);
        }

    }

    public static void showPurchaseDialog(final PageHost host, final ChapterPage chapterPage, long index) {
        final AbstractBookState bookState = (AbstractBookState)chapterPage.getBookState();
        final String chapterId = chapterPage.getChapterId(index);
        // No dialog appears when the chapter at this index has no id.
        if (!TextUtils.isEmpty(chapterId)) {
            final PurchaseOption option = new PurchaseOption();
            option.chapterIds.add(chapterId);
            // The price is added to the zero default, so it holds exactly this chapter's price,
            // which getPriceValue later divides by 100 unless a discount is set.
            option.price += chapterPage.getChapterPrice(index);
            option.title = chapterPage.getChapterTitle(index);
            PurchaseDialog dialog = new PurchaseDialog(host, bookState.getBookId(), bookState.getTitle(), option,
                    bookState.getOwnerName(), bookState.getAuthDeviceCount(), new CommentCallback() {

                @Override
                public void onError(int code, String error) {
                }

                @Override
                public void onSuccess(Object object) {
                    // Back and outside touches are ignored, so the dialog stays until the detail
                    // fetch fails, the book fails to open, or purchase is called.
                    final ProgressDialog2 dialog = new ProgressDialog2(host);
                    dialog.setMessage(host.getString(R.string.bookcity_store__shared__creating_order));
                    dialog.setIndeterminate(true);
                    dialog.setCancelOnBack(false);
                    dialog.setCancelOnTouchOutside(false);
                    dialog.show();
                    PendingItem.getInstance().fetchBookDetail(
                            bookState.getBookId(), false, false,
                            new FictionService.BookDetailListener() {

                        @Override
                        public void onFetchBookDetailError(String error) {
                            dialog.dismiss();
                            PendingItem.showError(error);
                        }

                        @Override
                        public void onFetchBookDetailOk(final BookDetailResponse detailObj) {
                            // The purchase step is wrapped in a Runnable so the same step can run
                            // right away or after a pending book has opened.
                            final Runnable purchaseRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    AudioDetail detail = (AudioDetail) detailObj;
                                    dialog.dismiss();
                                    purchase(host, detail, false,
                                            option.chapterIds.toArray(new String[0]),
                                            option.getPriceValue(),
                                            new FictionService.PurchaseListener() {
                                            });
                                }
                            };
                            // A pending book is opened first and bought only once onLoaded fires;
                            // an open error closes the progress dialog and shows the error
                            // instead.
                            if (bookState.isPending()) {
                                AbstractBookState book = (AbstractBookState)bookState;
                                book.open(new BookOpener.BookCallback() {
                                    @Override
                                    public void onError(String error) {
                                        dialog.dismiss();
                                        PendingItem.showError(error);
                                    }

                                    @Override
                                    public void onLoaded(BookItem item) {
                                        purchaseRunnable.run();
                                    }
                                });
                            } else {
                                purchaseRunnable.run();
                            }
                        }
                    });

                }

            });
            dialog.show();
        }
    }

    public static void openBook(ReaderFeature opener,final BookItem item, long position) {
        if (item != null) {
            // A non-negative position becomes an EPUB position or a tile-scheduler position, with
            // both sub-offsets zero. A negative position opens the book at its default place, and
            // a null item does nothing.
            if (position >= 0L) {
                opener.openBook(item, (item.getBookType() == BookType.EPUB) ? EpubDocument.createPosition(
                        position, 0L, 0L) : TilePageScheduler.createPosition(position, 0L, 0L), null);
            } else {
                opener.openBook(item);
            }
        }
    }


    protected static Integer[] getBuyableChapters(String bookId, boolean onlinePurchase, ChapterSource chapterSource) {
        Integer[] result = new Integer[0];
        PageRef pageRef = BookRegistry.getInstance().find(bookId);
        PrivilegeManager.PrivilegePeriod window = PrivilegeManager.getInstance().getPrivilege();
        // Prepaid books measure the window by its lastUpdate time, and all other books by its
        // endTime.
        final long expire = BookItem.isPrepaid(bookId) ? window.lastUpdate : window.endTime;
        final long now = System.currentTimeMillis();
        // Every chapter counts only when the chosen time is still ahead, onlinePurchase is set,
        // and the HashHelper bucket for the id is zero. For example, five chapters then yield
        // indices 0 to 4.
        if (expire > now && onlinePurchase && (new HashHelper(bookId).bucket() == 0)) {
            result = new Integer[chapterSource.getChapterCount()];
            for (int i = 0; i < result.length; ++i) {
                result[i] = i;
            }
        } else if (pageRef != null) {
            // Otherwise the registry entry decides: a fully paid entry gives every index, and any
            // other entry only the matching ones. With no entry, the empty array from above is
            // returned.
            if (pageRef.isEntirePaid()) {
                result = new Integer[chapterSource.getChapterCount()];
                for (int i = 0; i < result.length; ++i) {
                    result[i] = i;
                }
            } else {
                // Chapter order is kept: with ids a, b, c, d and paid ids c, a, the result is 0
                // and 2. The break adds each index at most once, even if a paid id repeats.
                LinkedList<Integer> payableChapters = new LinkedList<Integer>();
                for (int i = 0; i < chapterSource.getChapterCount(); ++i) {
                    for (int j = 0; j < pageRef.getPaidChaptersId().length; ++j) {
                        if (TextUtils.equals(chapterSource.getChapterId(i), pageRef.getPaidChaptersId()[j])) {
                            payableChapters.add(i);
                            break;
                        }
                    }
                }
                result = payableChapters.toArray(new Integer[0]);
            }
        }
        return result;
    }

    /**
     * Gives an index-based view of a book's chapters; getChapterId is called with orders from 0 to
     * getChapterCount() minus one.
     */
    public static interface ChapterSource {

        public int getChapterCount();

        public String getChapterId(int order);

    }

    /**
     * Passes every argument unchanged to the PendingItem singleton's purchase.
     */
    static void purchase(PageHost host, AudioDetail detail, boolean autoBuyNext,
                                String[] purchasedChapterIds, float price,
                                FictionService.PurchaseListener purchaseListener) {
        PendingItem.getInstance().purchase(host, detail, autoBuyNext, purchasedChapterIds, price, purchaseListener);
    }

}
