/*
 * Handles store orders for the account: listing a page of orders, creating and paying for a book
 * order, and checking an order's status. Each operation first resolves the account through an
 * account manager, then runs a network task whose callbacks forward results to the caller's
 * callback. Order creation chains account lookup, the checkout channel picker, server order
 * creation and delegate verification before it builds an OrderItem. One instance is registered by
 * init and read back by getInstance, and setDelegate must be called before any payment is
 * verified.
 */
package app.cloud.books;

import android.content.Context;

import com.duokan.reader.DkApp;

import app.http.SessionTask;
import app.http.ValueHolder;
import app.reader.ui.widget.ProgressDialog2;
import app.reader.core.ui.store.ErrorToast;
import app.store.payment.OrderSummary;
import app.login.core.Account2;
import app.login.core.AccountManager;
import app.login.core.AccountManagerListener;
import app.login.core.AccountSnapshot;
import app.login.core.AccountTask;
import app.reader.core.domain.store.BookPriceInfo;
import app.api.book.BookPurchase;
import app.reader.core.domain.store.FileEntry;
import app.api.book.OrderData;
import app.api.book.PaymentOrder;
import app.api.book.PayCallbackListener;
import app.api.book.PayOrderBase;
import app.book.model.RequestDefaults;
import app.api.book.StoreApiClient;
import app.pay.PayChannel;
import app.pay.PayParams;
import app.reader.core.domain.pay.VerifyResult;
import app.reader.res.AppResources;
import app.reader.common.util.PlaybackControl;
import app.reader.common.util.SingletonHolder;

public class StoreOrderManager implements PlaybackControl {
    /**
     * Holds the instance that init stores and getInstance returns.
     */
    private static final SingletonHolder<StoreOrderManager> holder = new SingletonHolder<>();
    /**
     * Used to resolve the user-facing error and progress strings.
     */
    final Context context;
    /**
     * Performs payment verification in verifyOrder; stays null until setDelegate is called.
     */
    private FileEntry delegate = null;
    /**
     * Resolves the account before each request in loadOrders, submitOrder and purchase, and
     * supplies the current account in fetchOrders.
     */
    private final AccountManager accountManager;

    /**
     * Private, so instances are created only through init.
     */
    private StoreOrderManager(Context context, AccountManager accountManager2) {
        this.context = context;
        accountManager = accountManager2;
    }

    public static StoreOrderManager getInstance() {
        return holder.get();
    }

    /**
     * Resolves the account, then fetches one page via getBookListPage with i and i2, and hands the
     * converted items and the has-more flag to the callback. An account lookup error goes straight
     * to the callback and no request is made.
     */
    private void loadOrders(final int i, final int i2, final boolean z, final OrderQueryCallback callback) {
        accountManager.queryAccount(new AccountManagerListener() {
            @Override
            public void onQueryAccountError(Account2 account2, String str) {
                callback.onError(str);
            }

            @Override
            public void onQueryAccountOk(Account2 reloadAccount) {
                // Snapshot of the reloaded account; the session's API client is built with it.
                final AccountSnapshot snapshot = new AccountSnapshot(reloadAccount);
                new SessionTask(RequestDefaults.defaultOptions) {
                    // Result state that onSessionTry fills and onSessionSucceeded reads.
                    private OrderItem[] items = new OrderItem[0];

                    private boolean hasMore = false;

                    @Override
                    protected void onSessionFailed() {
                        // A session failure is reported with the generic network error string, not
                        // with a server message.
                        callback.onError(context.getString(AppResources.StringRes.general__shared__network_error));
                    }

                    @Override
                    protected void onSessionSucceeded() {
                        callback.onSuccess(this.items, this.hasMore);
                    }

                    @Override
                    protected void onSessionTry() throws Exception {
                        ValueHolder<OrderData[]> bookListPage = new StoreApiClient(this, snapshot).getBookListPage(i, i2, null);
                        // Any other reply keeps the empty defaults, so the caller still gets
                        // onSuccess with no items and no further pages.
                        if (bookListPage.statusCode == 0 && bookListPage.value != null) {
                            // the reason field carries the "has more" flag of the page
                            this.hasMore = Boolean.parseBoolean(bookListPage.reason);
                            OrderData[] bookList = bookListPage.value;
                            // One OrderItem per OrderData, at the same index; an empty page gives
                            // an empty array.
                            this.items = new OrderItem[bookList.length];
                            for (int i = 0; i < bookList.length; i++) {
                                this.items[i] = new OrderItem(bookList[i]);
                            }
                        }
                    }
                }.open();
            }
        });
    }

    /**
     * Must run before getInstance is relied on.
     */
    public static void init(Context context, AccountManager accountManager2) {
        holder.set(new StoreOrderManager(context, accountManager2));
    }

    /**
     * Runs the purchase flow for one book. Once the account resolves, it shows the dialog, asks
     * the checkout screen for a pay channel, creates the server order for that channel and book,
     * then has the delegate verify the payment. Failures at account lookup, order creation and
     * verification reach the callback, which for createOrder also dismisses the dialog.
     */
    private void submitOrder(final BookPurchase bookPurchase, final CreateOrderCallback callback, final ProgressDialog2 dialog) {
        accountManager.queryAccount(new AccountManagerListener() {
            @Override
            public void onQueryAccountError(Account2 account2, String str) {
                callback.onError(str);
            }

            @Override
            public void onQueryAccountOk(final Account2 account2) {
                // The dialog appears only after an account is available, so an account error never
                // shows it.
                dialog.show();
                final String key = account2.getKey();
                // Price info copied from the book; it feeds the checkout screen, the server order
                // (through its uuid) and the PayOrderBase.
                final BookPriceInfo info = new BookPriceInfo();
                info.mBookUuid = bookPurchase.getBook().getBookUuid();
                info.mBookTitle = bookPurchase.getBook().getTitle();
                info.mNewPrice = bookPurchase.getBook().getNewPrice();
                info.mPrice = bookPurchase.getBook().getPrice();
                // Checkout runs on the current top activity, and the chosen channel continues the
                // flow in onChannel.
                new OrderSummary(context, null, info).checkout(DkApp.get().getTopActivity(), new app.store.payment.OrderCallback() {
                    @Override
                    public void onChannel(final PayChannel payChannel) {
                        final String channelName = payChannel.getChannelName();
                        new AccountTask(key, RequestDefaults.defaultOptions) {
                            private ValueHolder<PaymentOrder> result = null;

                            @Override
                            public void runTask() throws Exception {
                                // Creates the server order for the channel name and book uuid; the
                                // reply is kept for onComplete and needsRetry.
                                result = new StoreApiClient(this, account2).createOrderRecord(channelName, info.mBookUuid);
                            }

                            @Override
                            public void onError(String str) {
                                // A task-level failure uses the network error string, not the
                                // task's own message.
                                callback.onError(context.getString(AppResources.StringRes.bookcity_store__shared__fail_to_create_order_as_network_error));
                            }

                            @Override
                            public void onComplete() {
                                // A non-zero status is reported with the code formatted into the
                                // message; for example, status 5 fills the template's placeholder
                                // with 5.
                                if (result.statusCode != 0) {
                                    callback.onError(String.format(context.getString(AppResources.StringRes.bookcity_store__shared__fail_to_create_order_as_error), new Object[]{Integer.valueOf(result.statusCode)}));
                                    return;
                                }
                                // Pairs the server order with the price info so the delegate can
                                // verify the payment.
                                PayOrderBase payOrderBase = new PayOrderBase((PaymentOrder) result.value, info);
                                StoreOrderManager.this.verifyOrder(payOrderBase, channelName, new PayCallbackListener() {
                                    @Override
                                    public void onPayFailed(PayParams payParams, String str) {
                                        callback.onError(str);
                                    }

                                    @Override
                                    public void onPayError(PayParams payParams, String str, PayCallbackListener.PayError payError) {
                                        callback.onError(str);
                                    }

                                    @Override
                                    public void onPayVerified(PayParams payParams, VerifyResult verifyResult) {
                                        // Only VERIFIED_OK builds an item; VERIFIED_NOT_ENOUGH
                                        // reports the not-enough string.
                                        if (verifyResult == VerifyResult.VERIFIED_OK) {
                                            OrderData orderData = new OrderData();
                                            orderData.mBookUuid = bookPurchase.getBook().getBookUuid();
                                            orderData.mBookCover = bookPurchase.getBook().getCoverUri();
                                            orderData.mBookTitle = bookPurchase.getBook().getTitle();
                                            orderData.mAuthor = bookPurchase.getBook().getAuthorLine();
                                            orderData.mEditor = bookPurchase.getBook().getEditorLine();
                                            // The order reply's reason string becomes mWords, and
                                            // the reply's book uuid is stored as mLinkUrl.
                                            orderData.mWords = result.reason;
                                            orderData.mLinkUrl = ((PaymentOrder) result.value).mBookUuid;
                                            OrderItem orderItem = new OrderItem(orderData);
                                            callback.onSuccess(orderItem);
                                        } else if (verifyResult == VerifyResult.VERIFIED_NOT_ENOUGH) {
                                            callback.onError(context.getString(AppResources.StringRes.store__shared__pay_not_enough));
                                        } else {
                                            boolean z = false;
                                            assert z;
                                        }
                                    }
                                });
                            }

                            @Override
                            public boolean needsRetry() {
                                // Only status codes 1001, 1002 and 1003 request a retry.
                                return result.statusCode == 1001 || result.statusCode == 1002 || result.statusCode == 1003;
                            }
                        }.open();
                    }
                });
            }
        });
    }

    /**
     * Asks the server for the status of the order at the item's link url, passing str. On a zero
     * status it stores str as the item's message and returns the same item. Unlike createOrder, no
     * dialog or toast is involved.
     */
    public void purchase(final OrderItem orderItem, final String str, final OrderCallback callback) {
        accountManager.queryAccount(new AccountManagerListener() {
            @Override
            public void onQueryAccountError(Account2 account2, String str) {
                callback.onError(str);
            }

            @Override
            public void onQueryAccountOk(final Account2 account) {
                final String key = account.getKey();
                new AccountTask(key, RequestDefaults.defaultOptions) {
                    private ValueHolder<String> result = null;

                    @Override
                    public void runTask() throws Exception {
                        // The reply is kept for onComplete and needsRetry.
                        result = new StoreApiClient(this, account).getOrderStatus(orderItem.getLinkUrl(), str);
                    }

                    @Override
                    public void onError(String str) {
                        callback.onError(str);
                    }

                    @Override
                    public void onComplete() {
                        // A non-zero status forwards the server's reason string as the error text.
                        if (result == null || result.statusCode != 0) {
                            callback.onError(result.reason);
                            return;
                        }
                        orderItem.setMessage(str);
                        callback.onSuccess(orderItem);
                    }

                    @Override
                    public boolean needsRetry() {
                        // Uses the same retry codes as order creation.
                        return result.statusCode == 1001 || result.statusCode == 1002 || result.statusCode == 1003;
                    }
                }.open();
            }
        });
    }

    /**
     * Hands verification to the delegate. The assertion catches a missing delegate when assertions
     * are enabled; otherwise the listener gets onPayFailed, so the flow still ends.
     */
    protected void verifyOrder(PayOrderBase payOrderBase, String str, PayCallbackListener payCallbackListener) {
        assert this.delegate != null;
        if (this.delegate != null) {
            this.delegate.verify(payOrderBase, str, payCallbackListener);
        } else {
            // without a delegate the payment cannot be verified
            payCallbackListener.onPayFailed(payOrderBase, "");
        }
    }

    /**
     * Entry point for buying a book. It wraps the caller's callback so the progress dialog is
     * dismissed on each error or success and errors are also toasted. It then starts submitOrder,
     * resolving the account first when nobody is logged in.
     */
    public void createOrder(final BookPurchase bookPurchase, final CreateOrderCallback callback) {
        // Indeterminate and not dismissable by back or an outside touch, so only the wrapped
        // callback closes it.
        final ProgressDialog2 progressDialog2 = new ProgressDialog2(DkApp.get().getTopActivity());
        progressDialog2.setMessage(context.getString(AppResources.StringRes.bookcity_store__shared__creating_order));
        progressDialog2.setIndeterminate(true);
        progressDialog2.setCancelOnBack(false);
        progressDialog2.setCancelOnTouchOutside(false);
        CreateOrderCallback wrappedCallback = new CreateOrderCallback() {
            @Override
            public void onError(String str) {
                // Dismisses before forwarding, so the dialog is gone whatever the caller does
                // next; the toast shows after the caller's handler.
                progressDialog2.dismiss();
                callback.onError(str);
                ErrorToast.show(str);
            }

            @Override
            public void onSuccess(OrderItem orderItem) {
                progressDialog2.dismiss();
                callback.onSuccess(orderItem);
            }
        };
        // The logged-in check and this lookup use the global AccountManager instance, not the
        // injected one.
        if (!AccountManager.getInstance().isLoggedIn()) {
            AccountManager.getInstance().queryAccount(new AccountManagerListener() {
                @Override
                public void onQueryAccountError(Account2 account2, String str) {
                }

                @Override
                public void onQueryAccountOk(Account2 account2) {
                    StoreOrderManager.this.submitOrder(bookPurchase, wrappedCallback, progressDialog2);
                }
            });
        } else {
            submitOrder(bookPurchase, wrappedCallback, progressDialog2);
        }
    }

    /**
     * Must be set before createOrder reaches verification, or verifyOrder fails the payment.
     */
    public void setDelegate(FileEntry fileEntry) {
        this.delegate = fileEntry;
    }

    /**
     * Loads orders when z is true, or when the current account exists and is enabled; the
     * condition reads as z || (account != null && enabled). For example, z false with no account
     * reports an error and makes no request.
     */
    public void fetchOrders(boolean z, int i, int i2, OrderQueryCallback callback) {
        Account2 currentAccount = this.accountManager.getAccount();
        if (z || currentAccount != null && currentAccount.isEnabled()) {
            loadOrders(i, i2, z, callback);
        } else {
            callback.onError("");
        }
    }

    /**
     * Result of purchase: onSuccess returns the same item with its message set.
     */
    public interface OrderCallback {
        void onError(String str);

        void onSuccess(OrderItem orderItem);
    }

    /**
     * Result of createOrder: onSuccess carries a new item built from the verified order.
     */
    public interface CreateOrderCallback {
        void onError(String str);

        void onSuccess(OrderItem orderItem);
    }
}
