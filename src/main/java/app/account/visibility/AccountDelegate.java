package app.account.visibility;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;

import com.duokan.reader.ReaderEnv;

import miuipub.payment.IXmsfPaymentListener;

import core.callback.ResultCallback;

// Package-level contract implemented by AccountManagerFacade and the delegates it chooses between.
interface AccountDelegate {
    AccountManagerFuture<Bundle> addAccount(Account account, String type, Bundle bundle, Activity activity,
            AccountManagerCallback<Bundle> callback);

    String getAuthToken(Account account, String type);

    String getCachedToken(Account account, String type, boolean required);

    void attach(Activity activity);

    void requestPayment(Activity activity, String orderId, String productId, Bundle extras,
            IXmsfPaymentListener listener);

    void init(ReaderEnv environment);

    void runWhenReady(Runnable action);

    void runWithKey(String tag, Runnable action);

    void setServiceToken(String tag, String mode);

    void addAccountWithFeatures(String type, String[] features, Bundle options, Activity activity,
            AccountManagerCallback<Bundle> callback);

    void checkVisibility(VisibilityListener listener);

    void addListener(AccountListener listener);

    void setEventListener(ResultCallback callback);

    boolean isLoggedIn();

    Account[] getAccountsByType(String type);

    void activate();

    void removeListener(AccountListener listener);

    void clearAccount();

    void startSync();

    void stopSync();

    void reset();

    boolean isSyncing();

    Account getLastAccount();

    Account getDefaultAccount();

    boolean hasAccount();

    Account getCurrentAccount();

    void reload();
}
