/*
 * Pays a store order through its channel, then has the store confirm it. The channel's success
 * goes to the store check, not to the caller, while the channel's failures, errors and
 * verifications pass straight through. Only the store's status code 0 yields VERIFIED_OK.
 */
package app.cloud.books;

import app.api.book.PayCallbackListener;
import app.api.book.PayOrderBase;
import app.api.book.StoreApiClient;
import app.book.model.RequestDefaults;
import app.http.ValueHolder;
import app.login.core.Account2;
import app.login.core.AccountManager;
import app.login.core.AccountTask;
import app.pay.PayManager;
import app.pay.PayParams;
import app.reader.core.domain.pay.VerifyResult;
import app.reader.core.domain.store.FileEntry;

/**
 * The store orders' delegate: pays an order on its channel through the pay manager, then has the
 * store check the channel's answer; only the store's answer makes the order paid.
 */
public class StoreOrderVerifier implements FileEntry {

    @Override
    public void verify(PayOrderBase order, String channelName, final PayCallbackListener listener) {
        // Read once before paying, so the store check runs as the account that paid, even if the
        // signed-in account changes meanwhile.
        final Account2 account = AccountManager.getInstance().getAccount();
        PayManager.getInstance().payOrder(account, order, channelName, new PayCallbackListener() {
            @Override
            public void onPay(PayParams params, String result, Mode mode) {
                check(account, params, result, listener);
            }

            @Override
            public void onPayFailed(PayParams params, String message) {
                listener.onPayFailed(params, message);
            }

            @Override
            public void onPayError(PayParams params, String message, PayError error) {
                listener.onPayError(params, message, error);
            }

            @Override
            public void onPayVerified(PayParams params, VerifyResult result) {
                listener.onPayVerified(params, result);
            }
        });
    }

    /** Hands the channel's answer to the store: code 0 is paid, another code the store's refusal. */
    public static void check(Account2 account, final PayParams params, final String result, final PayCallbackListener listener) {
        // With no account nothing is sent; the caller hears a failure with an empty message.
        if (account == null) {
            listener.onPayFailed(params, "");
            return;
        }
        // The task runs under the account's key with the default request options; open() starts
        // it.
        new AccountTask(account.getKey(), RequestDefaults.defaultOptions) {
            private ValueHolder<?> answer = null;

            @Override
            public void runTask() throws Exception {
                // A missing channel answer goes to the store as an empty string.
                answer = new StoreApiClient(this, account).submitOrder(null, params, result == null ? "" : result);
            }

            @Override
            public void onError(String message) {
                // A failed request counts as a network error.
                listener.onPayError(params, message, PayCallbackListener.PayError.NETWORK);
            }

            @Override
            public void onComplete() {
                // Any nonzero code reports the store's reason as a server error.
                if (answer.statusCode == 0) {
                    listener.onPayVerified(params, VerifyResult.VERIFIED_OK);
                } else {
                    listener.onPayError(params, answer.reason, PayCallbackListener.PayError.SERVER);
                }
            }
        }.open();
    }
}
