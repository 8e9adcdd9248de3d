/*
 * Callers use the one shared instance and may fetch a book's detail before calling purchase with
 * it. purchase builds the price info from the detail and runs an account task whose runTask
 * creates the store order; onComplete passes a good order to StoreOrderVerifier, and the
 * verifier's callback ends the purchase. Each failure on the way, from a missing account to a
 * failed check, goes through fail, which shows a toast before calling the listener's
 * onPurchaseError.
 */
package app.store.payment;

import android.text.TextUtils;

import app.api.book.AudioDetail;
import app.api.book.PayCallbackListener;
import app.api.book.PayOrderBase;
import app.api.book.PaymentOrder;
import app.api.book.StoreApiClient;
import app.book.model.DownloadRecordTags;
import app.book.model.RequestDefaults;
import app.cloud.books.StoreOrderVerifier;
import app.http.ValueHolder;
import app.login.core.Account2;
import app.login.core.AccountManager;
import app.login.core.AccountTask;
import app.main.reader.domain.store.FictionService;
import app.pay.PayParams;
import app.reader.core.domain.pay.VerifyResult;
import app.reader.core.domain.store.BookPriceInfo;
import app.reader.core.ui.store.ErrorToast;
import app.reader.res.AppResources;
import framework.page.PageHost;

/**
 * Buys a serial's chapters: the book's detail from the store, an order for the chapters, its payment
 * through the pay manager and the store's check of it; what fails on the way is shown to the user
 * and told to the listener. Only the store's check makes the chapters bought.
 */
class PendingItem {
    private static final PendingItem instance = new PendingItem();

    /**
     * The instance holds no fields, so sharing it carries no state between purchases.
     */
    static PendingItem getInstance() {
        return instance;
    }

    /**
     * The flags go to FictionService unchanged; the listener hears the outcome.
     */
    void fetchBookDetail(String bookId, boolean summaryOnly, boolean withToken, FictionService.BookDetailListener listener) {
        new FictionService().fetchFictionDetail(bookId, summaryOnly, withToken, listener);
    }

    void purchase(final PageHost host, final AudioDetail detail, boolean autoBuyNext, final String[] chapterIds,
                  float price, final FictionService.PurchaseListener listener) {
        final Account2 account = AccountManager.getInstance().getAccount();
        if (account == null) {
            fail(host.getString(AppResources.StringRes.bookcity_store__shared__fail_to_pay), listener);
            return;
        }
        final BookPriceInfo book = new BookPriceInfo();
        book.mBookUuid = detail.fiction.getBookUuid();
        book.mBookTitle = detail.fiction.getTitle();
        // The price goes in as an int of hundredths, and rounding rather than a cast keeps a
        // product that lands just under a whole number, such as 28.99999, at 29 instead of 28.
        book.mNewPrice = Math.round(price * 100);
        new AccountTask(account.getKey(), RequestDefaults.defaultOptions) {
            // Set only by runTask and read in onComplete.
            private ValueHolder<PaymentOrder> order = null;

            @Override
            public void runTask() throws Exception {
                // The chapter ids go to the store as one comma-joined string, e.g. {"a", "b"}
                // becomes "a,b".
                order = new StoreApiClient(this, account).createOrderByType(book.mBookUuid,
                        TextUtils.join(",", chapterIds), false, new DownloadRecordTags("", ""));
            }

            @Override
            public void onError(String message) {
                fail(host.getString(AppResources.StringRes.bookcity_store__shared__fail_to_create_order_as_network_error), listener);
            }

            @Override
            public void onComplete() {
                // A created order needs both status code 0 and a value; anything else is reported
                // with the store's code in the message.
                if (order.statusCode != 0 || order.value == null) {
                    fail(String.format(host.getString(AppResources.StringRes.bookcity_store__shared__fail_to_create_order_as_error),
                            order.statusCode), listener);
                    return;
                }
                // The payment method is the one named by the created order.
                new StoreOrderVerifier().verify(new PayOrderBase(order.value, book), order.value.mPaymentMothodName,
                        new PayCallbackListener() {
                            @Override
                            public void onPayFailed(PayParams params, String message) {
                                fail(message, listener);
                            }

                            @Override
                            public void onPayError(PayParams params, String message, PayError error) {
                                fail(message, listener);
                            }

                            @Override
                            public void onPayVerified(PayParams params, VerifyResult result) {
                                // Only VERIFIED_OK buys the chapters; any other result is shown
                                // with the not-enough-to-pay message.
                                if (result == VerifyResult.VERIFIED_OK) {
                                    // The listener gets back the same ids that were ordered.
                                    listener.onPurchaseOk(chapterIds);
                                } else {
                                    fail(host.getString(AppResources.StringRes.store__shared__pay_not_enough), listener);
                                }
                            }
                        });
            }
        }.open();
    }

    private static void fail(String message, FictionService.PurchaseListener listener) {
        // The user sees the toast before the listener's onPurchaseError runs.
        showError(message);
        listener.onPurchaseError(message);
    }

    static void showError(String error) {
        ErrorToast.show(error);
    }
}
