/*
 * Lets one object be driven under either of two names per operation: whichever name a class
 * overrides receives calls made under both, because the other name's default forwards to it. For
 * example, AccountManagerFacade overrides getAuthToken(account, type), so its inherited
 * getUserData(account, type) reaches getAuthToken and then the current delegate; that delegate may
 * override only getUserData, and its default getAuthToken then forwards there. A class that
 * overrides neither name of a pair recurses on a call to either until StackOverflowError.
 * getAccountsByType and reload have no default, so every implementation writes them directly.
 */
package app.account.visibility;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;

import com.duokan.reader.ReaderEnv;

import miuipub.payment.IXmsfPaymentListener;

import app.pdf.core.callback.ResultCallback;

/**
 * Package-level contract implemented by AccountManagerFacade and the delegates it chooses between.
 * Each member has two names: the facade's (which {@link NoOpAccountDelegate} implements) and the
 * account SDK's (which {@link SystemAccountManager} implements); each name's default calls the other.
 */
interface AccountDelegate {
    /**
     * Pairs with the five-argument getAuthToken below; both take an Account and return the future,
     * unlike the addAccount overload further down that takes a type string and returns nothing.
     */
    default AccountManagerFuture<Bundle> addAccount(Account account, String type, Bundle bundle, Activity activity, AccountManagerCallback<Bundle> callback) {
        return getAuthToken(account, type, bundle, activity, callback);
    }

    default AccountManagerFuture<Bundle> getAuthToken(Account account, String type, Bundle bundle, Activity activity, AccountManagerCallback<Bundle> callback) {
        return addAccount(account, type, bundle, activity, callback);
    }

    /**
     * This two-argument getAuthToken pairs with getUserData, not with the five-argument overload
     * above; Java tells them apart by their parameters, so the two pairs never call across.
     */
    default String getAuthToken(Account account, String type) {
        return getUserData(account, type);
    }

    default String getUserData(Account account, String type) {
        return getAuthToken(account, type);
    }

    default String getCachedToken(Account account, String type, boolean required) {
        return blockingGetAuthToken(account, type, required);
    }

    default String blockingGetAuthToken(Account account, String type, boolean required) {
        return getCachedToken(account, type, required);
    }

    default void attach(Activity activity) {
        openPaymentCenter(activity);
    }

    default void openPaymentCenter(Activity activity) {
        attach(activity);
    }

    default void requestPayment(Activity activity, String orderId, String productId, Bundle extras, IXmsfPaymentListener listener) {
        payForOrder(activity, orderId, productId, extras, listener);
    }

    default void payForOrder(Activity activity, String orderId, String productId, Bundle extras, IXmsfPaymentListener listener) {
        requestPayment(activity, orderId, productId, extras, listener);
    }

    default void init(ReaderEnv environment) {
        applyEnvironment(environment);
    }

    default void applyEnvironment(ReaderEnv environment) {
        init(environment);
    }

    default void runWhenReady(Runnable action) {
        removeAllAccounts(action);
    }

    default void removeAllAccounts(Runnable action) {
        runWhenReady(action);
    }

    default void runWithKey(String tag, Runnable action) {
        removeAccount(tag, action);
    }

    default void removeAccount(String tag, Runnable action) {
        runWithKey(tag, action);
    }

    default void setServiceToken(String tag, String mode) {
        invalidateAuthToken(tag, mode);
    }

    default void invalidateAuthToken(String tag, String mode) {
        setServiceToken(tag, mode);
    }

    default void addAccountWithFeatures(String type, String[] features, Bundle options, Activity activity, AccountManagerCallback<Bundle> callback) {
        addAccount(type, features, options, activity, callback);
    }

    /**
     * Overload of addAccount taking a type and a feature array; it forms its own pair with
     * addAccountWithFeatures and never reaches the Account-taking addAccount.
     */
    default void addAccount(String type, String[] features, Bundle options, Activity activity, AccountManagerCallback<Bundle> callback) {
        addAccountWithFeatures(type, features, options, activity, callback);
    }

    default void checkVisibility(VisibilityListener listener) {
        requestVisibility(listener);
    }

    default void requestVisibility(VisibilityListener listener) {
        checkVisibility(listener);
    }

    default void addListener(AccountListener listener) {
        fetchAccount(listener);
    }

    default void fetchAccount(AccountListener listener) {
        addListener(listener);
    }

    default void setEventListener(ResultCallback callback) {
        checkHasSystemAccount(callback);
    }

    default void checkHasSystemAccount(ResultCallback callback) {
        setEventListener(callback);
    }

    /**
     * Boolean pairs follow the same rule: the value returned is whatever the overridden name
     * computes, and neither default supplies a fallback of its own.
     */
    default boolean isLoggedIn() {
        return canUseSystem();
    }

    default boolean canUseSystem() {
        return isLoggedIn();
    }

    default void activate() {
        setUseSystem();
    }

    default void setUseSystem() {
        activate();
    }

    default void removeListener(AccountListener listener) {
        fetchSystemAccount(listener);
    }

    default void fetchSystemAccount(AccountListener listener) {
        removeListener(listener);
    }

    default void clearAccount() {
        setUseLocal();
    }

    default void setUseLocal() {
        clearAccount();
    }

    default void startSync() {
        setUseSystemAccountOnly();
    }

    default void setUseSystemAccountOnly() {
        startSync();
    }

    default void stopSync() {
        setAccountUseLocal();
    }

    default void setAccountUseLocal() {
        stopSync();
    }

    default void reset() {
        setAccountUseSystem();
    }

    default void setAccountUseSystem() {
        reset();
    }

    default boolean isSyncing() {
        return isUseLocal();
    }

    default boolean isUseLocal() {
        return isSyncing();
    }

    /**
     * getAccount() here takes no argument; the facade's getAccount(listener) is a separate
     * overload that reports through addListener and does not touch this pair.
     */
    default Account getLastAccount() {
        return getAccount();
    }

    default Account getAccount() {
        return getLastAccount();
    }

    default Account getDefaultAccount() {
        return getVisibleAccount();
    }

    default Account getVisibleAccount() {
        return getDefaultAccount();
    }

    default boolean hasAccount() {
        return hasSystemAccount();
    }

    default boolean hasSystemAccount() {
        return hasAccount();
    }

    default Account getCurrentAccount() {
        return getSystemAccount();
    }

    default Account getSystemAccount() {
        return getCurrentAccount();
    }

    /**
     * Abstract, so every implementation answers it directly; AccountHelper treats a null or empty
     * result as a match for the current account.
     */
    Account[] getAccountsByType(String type);

    /**
     * Abstract; the facade calls it on the newly created delegate right after consent switches
     * delegates.
     */
    void reload();
}
