/*
 * Gives the app one shared entry point for account, token and payment calls and forwards each to
 * whichever delegate is current. The delegate is chosen from the consent state at construction and
 * replaced by onPrivacyAgreed, and an AccountTokenProvider is put into AccountProviderHolder only
 * when the system delegate is installed. Callers may use either name of a pair from
 * AccountDelegate: the inherited default turns the other name into the one this class overrides.
 * The methods checkLoginState, checkAutoLogin and getAccount just adapt their callbacks to the
 * forwarded calls.
 */
package app.account.visibility;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.elrerel.sdk.account.AccountProviderHolder;

import app.pdf.core.callback.ResultCallback;
import app.reader.common.util.UiThread;
import app.privacy.PrivacyManager2;
import app.reader.core.util.Strings;

// 单例门面：隐私未同意时委托给 NoOpAccountDelegate，同意后（onPrivacyAgreed）切换到 SystemAccountManager。
public class AccountManagerFacade implements PrivacyManager2.PrivacyAgreedListener, AccountDelegate {
    /**
     * Volatile so the unlocked null check in getInstance sees a fully constructed facade.
     */
    private static volatile AccountManagerFacade instance;

    private final Context context;
    /**
     * Not final: onPrivacyAgreed replaces it, and every forwarder reads it on each call, so calls
     * made after the switch go to the system delegate.
     */
    private AccountDelegate delegate;

    private AccountManagerFacade(Context context) {
        this.context = context;
        if (PrivacyManager2.getInstance().isPrivacyAgreed()) {
            this.delegate = new app.account.visibility.SystemAccountManager(context);
            AccountProviderHolder.put(new AccountTokenProvider());
        } else {
            this.delegate = new app.account.visibility.NoOpAccountDelegate();
        }
    }

    /**
     * The first non-null context creates the facade and later contexts are ignored; registering
     * the consent listener inside the lock makes that happen once. A null context throws
     * IllegalArgumentException even when the instance already exists.
     */
    public static AccountManagerFacade getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException(Strings.decode(""));
        }
        if (instance == null) {
            synchronized (AccountManagerFacade.class) {
                if (instance == null) {
                    instance = new AccountManagerFacade(context);
                    PrivacyManager2.getInstance().addOnPrivacyAgreedListener(instance);
                }
            }
        }
        return instance;
    }

    /**
     * Forwarders marked synchronized share the facade's monitor and run one at a time; the
     * unmarked ones (token reads, init, listener and visibility calls, hasAccount) do not take it.
     */
    @Override public synchronized AccountManagerFuture<Bundle> addAccount(Account account, String type, Bundle bundle, Activity activity, AccountManagerCallback<Bundle> callback) { return delegate.addAccount(account, type, bundle, activity, callback); }
    @Override public String getAuthToken(Account account, String type) { return delegate.getAuthToken(account, type); }
    @Override public String getCachedToken(Account account, String type, boolean required) { return delegate.getCachedToken(account, type, required); }
    @Override public synchronized void attach(Activity activity) { delegate.attach(activity); }
    @Override public synchronized void requestPayment(Activity activity, String orderId, String productId, Bundle extras, miuipub.payment.IXmsfPaymentListener listener) { delegate.requestPayment(activity, orderId, productId, extras, listener); }
    @Override public void init(com.duokan.reader.ReaderEnv environment) { delegate.init(environment); }
    @Override public synchronized void runWhenReady(Runnable action) { delegate.runWhenReady(action); }
    @Override public synchronized void runWithKey(String tag, Runnable action) { delegate.runWithKey(tag, action); }
    @Override public synchronized void setServiceToken(String tag, String mode) { delegate.setServiceToken(tag, mode); }
    @Override public synchronized void addAccountWithFeatures(String type, String[] features, Bundle options, Activity activity, AccountManagerCallback<Bundle> callback) { delegate.addAccountWithFeatures(type, features, options, activity, callback); }
    @Override public void checkVisibility(VisibilityListener listener) { delegate.checkVisibility(listener); }
    @Override public void addListener(app.account.visibility.AccountListener listener) { delegate.addListener(listener); }
    @Override public void setEventListener(ResultCallback callback) { delegate.setEventListener(callback); }
    @Override public synchronized boolean isLoggedIn() { return delegate.isLoggedIn(); }
    @Override public synchronized Account[] getAccountsByType(String type) { return delegate.getAccountsByType(type); }
    @Override public synchronized void activate() { delegate.activate(); }
    @Override public void removeListener(app.account.visibility.AccountListener listener) { delegate.removeListener(listener); }
    @Override public synchronized void clearAccount() { delegate.clearAccount(); }
    @Override public synchronized void startSync() { delegate.startSync(); }
    @Override public synchronized void stopSync() { delegate.stopSync(); }
    @Override public synchronized void reset() { delegate.reset(); }
    @Override public synchronized boolean isSyncing() { return delegate.isSyncing(); }
    @Override public synchronized Account getLastAccount() { return delegate.getLastAccount(); }
    @Override public synchronized Account getDefaultAccount() { return delegate.getDefaultAccount(); }
    @Override public boolean hasAccount() { return delegate.hasAccount(); }
    @Override public synchronized Account getCurrentAccount() { return delegate.getCurrentAccount(); }
    @Override public synchronized void reload() { delegate.reload(); }

    /** The facade's listener is the package's {@link app.account.visibility.AccountListener}. */
    public interface AccountListener extends app.account.visibility.AccountListener {
    }

    /**
     * Tells the callback, on the main thread, whether the app may sign in with the system's accounts
     * (false until consent).
     */
    public void checkLoginState(final ResultCallback<Boolean> callback) {
        // With the no-op delegate the answer is false and arrives at once on the caller's thread;
        // either way it is handed to UiThread so the callback gets it on the main thread.
        checkVisibility(new VisibilityListener() {
            @Override
            public void onVisibilityConfirmed() {
                answer(true);
            }

            @Override
            public void onVisibilityDenied() {
                answer(false);
            }

            private void answer(final boolean allowed) {
                UiThread.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.run(allowed);
                    }
                });
            }
        });
    }

    /** Tells the callback whether the system holds an account that the app can sign in with by itself. */
    public void checkAutoLogin(ResultCallback<Boolean> callback) {
        // Goes through setEventListener, which the no-op delegate ignores, so before consent this
        // callback is never called.
        setEventListener(callback);
    }

    /** Tells the listener the account that the app's store holds (null for none). */
    public void getAccount(app.account.visibility.AccountListener listener) {
        // Forwards to addListener; the no-op delegate ignores it, so before consent the listener
        // hears nothing, whereas removeListener on that delegate reports null at once.
        addListener(listener);
    }

    @Override
    public void onPrivacyAgreed() {
        // Each call builds a new SystemAccountManager and registers a new token provider before
        // reload, so the new delegate is in place when reload reaches it through the facade's
        // forwarder.
        this.delegate = new app.account.visibility.SystemAccountManager(context);
        AccountProviderHolder.put(new AccountTokenProvider());
        reload();
    }
}
