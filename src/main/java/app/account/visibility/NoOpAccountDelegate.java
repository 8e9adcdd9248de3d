/*
 * Answers every account call as if no account, token or visibility existed: lookups return null,
 * false or an empty array, and mutating calls do nothing. Callbacks are handled case by case:
 * futures and payment failures are delivered at once, runnables run at once, visibility is always
 * denied, and account listeners are told null only through removeListener, while addListener and
 * setEventListener drop their arguments.
 */
package app.account.visibility;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.Bundle;

import com.duokan.reader.ReaderEnv;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import miuipub.payment.IXmsfPaymentListener;

import app.pdf.core.callback.ResultCallback;

/**
 * Stateless default used before the user grants privacy consent.
 */
public class NoOpAccountDelegate implements AccountDelegate {

    /**
     * Returns null rather than a future, so callers must take the result from the callback, which
     * runs synchronously before this method returns.
     */
    @Override
    public AccountManagerFuture<Bundle> addAccount(Account account, String type,
            Bundle bundle, Activity activity, AccountManagerCallback<Bundle> callback) {
        if (callback != null) {
            callback.run(new AccountManagerFuture<Bundle>() {
                @Override
                public boolean cancel(boolean mayInterruptIfRunning) {
                    return false;
                }

                @Override
                public boolean isCancelled() {
                    return false;
                }

                @Override
                public boolean isDone() {
                    return false;
                }

                @Override
                public Bundle getResult() throws AuthenticatorException, IOException,
                        OperationCanceledException {
                    // Both getResult forms route to helpers that return null without blocking, so
                    // none of the declared exceptions is thrown, even though isDone reports false.
                    return getResultBundle();
                }

                @Override
                public Bundle getResult(long timeout, TimeUnit unit) throws AuthenticatorException,
                        IOException, OperationCanceledException {
                    return getResultBundle(timeout, unit);
                }

                public Bundle getResultBundle()
                        throws AuthenticatorException, IOException, OperationCanceledException {
                    return null;
                }

                public Bundle getResultBundle(long timeout, TimeUnit unit)
                        throws AuthenticatorException, IOException, OperationCanceledException {
                    return null;
                }
            });
        }
        return null;
    }

    @Override
    public String getAuthToken(Account account, String type) {
        return null;
    }

    @Override
    public String getCachedToken(Account account, String type, boolean required) {
        return null;
    }

    @Override
    public void attach(Activity activity) {
    }

    @Override
    public void requestPayment(Activity activity, String orderId, String productId,
            Bundle extras, IXmsfPaymentListener listener) {
        if (listener != null) {
            // Reports a failure at once with an empty message and code 0, handing the product id
            // and extras back; a null listener is skipped.
            listener.onFailed("", 0, productId, extras);
        }
    }

    @Override
    public void init(ReaderEnv environment) {
    }

    @Override
    public void runWhenReady(Runnable action) {
        // Runs the action immediately on the calling thread instead of waiting for any readiness.
        if (action != null) {
            action.run();
        }
    }

    @Override
    public void runWithKey(String tag, Runnable action) {
        // The tag is ignored; the action runs at once just as in runWhenReady.
        if (action != null) {
            action.run();
        }
    }

    @Override
    public void setServiceToken(String tag, String mode) {
    }

    @Override
    public void addAccountWithFeatures(String type, String[] features, Bundle options,
            Activity activity, AccountManagerCallback<Bundle> callback) {
        // Same future shape as addAccount: isDone false and getResult null; this method itself
        // returns nothing.
        if (callback != null) {
            callback.run(new AccountManagerFuture<Bundle>() {
                @Override
                public boolean cancel(boolean mayInterruptIfRunning) {
                    return false;
                }

                @Override
                public boolean isCancelled() {
                    return false;
                }

                @Override
                public boolean isDone() {
                    return false;
                }

                @Override
                public Bundle getResult() throws AuthenticatorException, IOException,
                        OperationCanceledException {
                    return getResultBundle();
                }

                @Override
                public Bundle getResult(long timeout, TimeUnit unit) throws AuthenticatorException,
                        IOException, OperationCanceledException {
                    return getResultBundle(timeout, unit);
                }

                public Bundle getResultBundle()
                        throws AuthenticatorException, IOException, OperationCanceledException {
                    return null;
                }

                public Bundle getResultBundle(long timeout, TimeUnit unit)
                        throws AuthenticatorException, IOException, OperationCanceledException {
                    return null;
                }
            });
        }
    }

    @Override
    public void checkVisibility(VisibilityListener listener) {
        // Always denies, synchronously; a null listener throws NullPointerException here, unlike
        // the null checks above.
        listener.onVisibilityDenied();
    }

    /**
     * The listener is neither stored nor called.
     */
    @Override
    public void addListener(AccountListener listener) {
    }

    /**
     * The callback is neither stored nor called, so no auto-login answer comes from this delegate.
     */
    @Override
    public void setEventListener(ResultCallback callback) {
    }

    @Override
    public boolean isLoggedIn() {
        return false;
    }

    @Override
    public Account[] getAccountsByType(String type) {
        // An empty array rather than null, so callers that index or measure it need no null check.
        return new Account[0];
    }

    @Override
    public void activate() {
    }

    @Override
    public void removeListener(AccountListener listener) {
        // Reports no account at once through onAccountChanged, whose default chain in
        // AccountListener reaches whichever of its three methods the listener overrides; a null
        // listener throws NullPointerException.
        listener.onAccountChanged(null);
    }

    @Override
    public void clearAccount() {
    }

    @Override
    public void startSync() {
    }

    @Override
    public void stopSync() {
    }

    @Override
    public void reset() {
    }

    @Override
    public boolean isSyncing() {
        return false;
    }

    @Override
    public Account getLastAccount() {
        return null;
    }

    @Override
    public Account getDefaultAccount() {
        return null;
    }

    @Override
    public boolean hasAccount() {
        return false;
    }

    /**
     * With no current account, AccountHelper.hasMatchingAccount returns false and
     * refreshAccountState calls clearAccount, which is empty here.
     */
    @Override
    public Account getCurrentAccount() {
        return null;
    }

    @Override
    public void reload() {
    }
}
