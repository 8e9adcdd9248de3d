/*
 * Wraps an account manager and a payment manager behind AccountDelegate and adds a visibility
 * state that gates account lookups. Callers that want an account go through requestVisibility,
 * which runs on the UI thread and either answers at once or queues the listener and starts reload.
 * reload runs a VisibilityTask whose outcome sets the state and then drains the queued listeners
 * on the thread pool. Many operations briefly switch the account manager between its local and
 * system stores and then restore the earlier store, so they are synchronized on this instance to
 * keep those switches from interleaving.
 */
package app.account.visibility;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.duokan.reader.ReaderEnv;
import com.xiaomi.accountsdk.account.XMPassportSettings;
import com.xiaomi.accountsdk.futureservice.MiAccountManagerFuture;
import com.xiaomi.passport.accountmanager.MiAccountManager;
import com.xiaomi.passport.servicetoken.data.XmAccountVisibility;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import miuipub.payment.IXmsfPaymentListener;
import miuipub.payment.XmsfPaymentManager;

import app.core.common.AsyncTaskRunner;
import app.pdf.core.callback.ResultCallback;
import app.reader.common.util.UiThread;
import app.reader.core.thread.ThreadPool;
import app.reader.core.util.Strings;

class SystemAccountManager implements AccountDelegate {
    /**
     * Starts as DENIED, so the first requestVisibility triggers a check. It is volatile because
     * the posted UI runnable and the check callbacks read or write it without holding this
     * object's lock.
     */
    private volatile VisibilityState visibilityState = VisibilityState.DENIED;
    /**
     * Listeners waiting for a check to finish. In this class they are added, iterated and cleared
     * only inside thread-pool tasks, and clearing after each notification means a listener fires
     * once.
     */
    List<VisibilityListener> listeners = new LinkedList<VisibilityListener>();
    private MiAccountManager accountManager;
    private XmsfPaymentManager paymentManager;

    SystemAccountManager(Context context) {
        accountManager = MiAccountManager.get(context);
        paymentManager = XmsfPaymentManager.get(context);
    }

    /**
     * The callback ignores the future's Boolean result, so onRemoved runs when the operation
     * completes whether or not the account was actually removed.
     */
    synchronized private AccountManagerFuture<Boolean> removeAccountAsync(
            Account account,
            final Runnable onRemoved
    ) {
        return accountManager.removeAccount(
                account,
                new AccountManagerCallback<Boolean>() {
                    @Override
                    public void run(AccountManagerFuture<Boolean> future) {
                        if (onRemoved != null) {
                            onRemoved.run();
                        }
                    }
                },
                null
        );
    }

    /**
     * Once the state is LOCAL_ONLY, every later change is ignored, so that state is permanent for
     * this instance.
     */
    private void setVisibilityState(VisibilityState state) {
        if (visibilityState == VisibilityState.LOCAL_ONLY) {
            return;
        }
        visibilityState = state;
    }

    /**
     * Listeners hear "confirmed" both for a visible account and for the no-account outcome of
     * reload.
     */
    private void notifyVisibilityConfirmed() {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                for (VisibilityListener listener : listeners) {
                    listener.onVisibilityConfirmed();
                }
                listeners.clear();
            }
        });
    }

    /**
     * Used for both the denied outcome and the unsupported outcome of reload.
     */
    private void notifyVisibilityDenied() {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                for (VisibilityListener listener : listeners) {
                    listener.onVisibilityDenied();
                }
                listeners.clear();
            }
        });
    }

    private void runInBackground(Runnable runnable) {
        // The pool task is tagged with the facade's class name rather than this class's name.
        ThreadPool.execute(runnable, AccountManagerFacade.class.getName());
    }

    private void addPendingListener(final VisibilityListener listener) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                listeners.add(listener);
            }
        });
    }

    synchronized private Account[] queryAccountsByType(String accountType) {
        return accountManager.getAccountsByType(accountType);
    }

    synchronized private Account[] getAllAccounts() {
        return accountManager.getAccounts();
    }

    @Override
    synchronized public AccountManagerFuture<Bundle> getAuthToken(
            Account account,
            String authTokenType,
            Bundle options,
            Activity activity,
            AccountManagerCallback<Bundle> callback
    ) {
        return accountManager.getAuthToken(
                account,
                authTokenType,
                options,
                activity,
                callback,
                null
        );
    }

    @Override
    public String getUserData(Account account, String key) {
        return accountManager.getUserData(account, key);
    }

    @Override
    public String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) {
        try {
            return accountManager.blockingGetAuthToken(account, authTokenType, notifyAuthFailure);
        } catch (Throwable e) {
            return null;
        }
    }

    @Override
    synchronized public void openPaymentCenter(Activity activity) {
        paymentManager.gotoMiliCenter(activity);
    }

    @Override
    synchronized public void payForOrder(
            Activity activity,
            String orderId,
            String signature,
            Bundle bundle,
            IXmsfPaymentListener listener
    ) {
        paymentManager.payForOrder(activity, orderId, signature, bundle, listener);
    }

    @Override
    public void applyEnvironment(ReaderEnv env) {
        // Assigns the field directly rather than through setVisibilityState. Afterwards reload
        // returns early and requestVisibility denies immediately.
        if (env.getNeverCheckSystemAccountVisibility()) {
            visibilityState = VisibilityState.LOCAL_ONLY;
        }
    }

    @Override
    public void removeAllAccounts(final Runnable callback) {
        // The store stays on local from the query until the last removal completes, and the system
        // store is restored only then. Because of this, the getAccountsByType call below sees
        // isUseSystem false and does no switching of its own.
        synchronized (this) {
            final boolean useSystem = isUseSystem();
            if (useSystem) {
                setAccountUseLocal();
            }

            Account[] accounts = getAccountsByType(Strings.get(""));
            if (accounts != null && accounts.length > 0) {
                // Counts outstanding removals. For example, with three accounts the counter starts
                // at 3, and only the third completion brings it to 0, restores the store and runs
                // callback, so callback fires once.
                final AtomicInteger remaining = new AtomicInteger(accounts.length);
                final Runnable onAllRemoved = new Runnable() {
                    @Override
                    public void run() {
                        if (remaining.decrementAndGet() == 0) {
                            if (useSystem) {
                                setAccountUseSystem();
                            }
                            if (callback != null) {
                                callback.run();
                            }
                        }
                    }
                };
                for (Account account : accounts) {
                    removeAccountAsync(account, onAllRemoved);
                }
            } else {
                // With no accounts there is nothing to wait for, so the store is restored and the
                // callback runs synchronously.
                if (useSystem) {
                    setAccountUseSystem();
                }

                if (callback != null) {
                    callback.run();
                }
            }
        }
    }

    @Override
    synchronized public void removeAccount(String account, final Runnable callback) {
        final boolean useSystem = isUseSystem();
        if (useSystem) {
            setAccountUseLocal();
        }
        final Runnable onDone = new Runnable() {
            @Override
            public void run() {
                if (useSystem) {
                    setAccountUseSystem();
                }
                if (callback != null) {
                    callback.run();
                }
            }
        };
        removeAccountAsync(new Account(account, Strings.get("")), onDone);
    }

    @Override
    synchronized public void invalidateAuthToken(String accountType, String authToken) {
        accountManager.invalidateAuthToken(accountType, authToken);
    }

    @Override
    public void addAccount(
            String authTokenType,
            String[] requiredFeatured,
            Bundle options,
            Activity activity,
            AccountManagerCallback<Bundle> callback
    ) {
        // If any account of this type already exists in the current store, the method returns
        // without calling addAccount or the callback. That means this path never adds a second
        // account.
        synchronized (this) {
            Account[] accounts = getAllAccounts();
            for (Account account : accounts) {
                if (TextUtils.equals(account.type, Strings.get(""))) {
                    return;
                }
            }
            accountManager.addAccount(
                    Strings.get(""), authTokenType,
                    requiredFeatured,
                    options,
                    activity,
                    callback,
                    null
            );
        }
    }

    @Override
    public void requestVisibility(final VisibilityListener listener) {
        UiThread.post(new Runnable() {
            @Override
            public void run() {
                if (visibilityState.equals(VisibilityState.CONFIRMED)) {
                    listener.onVisibilityConfirmed();
                } else if (visibilityState.equals(VisibilityState.DENIED)
                        || visibilityState.equals(VisibilityState.CHECKING)
                        || visibilityState.equals(VisibilityState.EMPTY)) {
                    // Queue the listener until the running or a new visibility check finishes
                    addPendingListener(listener);
                    reload();
                } else if (visibilityState.equals(VisibilityState.LOCAL_ONLY)) {
                    listener.onVisibilityDenied();
                }
            }
        });
    }

    @Override
    public void fetchAccount(final AccountListener l) {
        // Both outcomes deliver getAccount(), so the check only delays the answer until a check
        // finishes; it never changes what is returned.
        requestVisibility(new VisibilityListener() {
            @Override
            public void onVisibilityConfirmed() {
                l.onAccount(SystemAccountManager.this.getAccount());
            }

            @Override
            public void onVisibilityDenied() {
                l.onAccount(SystemAccountManager.this.getAccount());
            }
        });
    }

    @Override
    public void checkHasSystemAccount(final ResultCallback callback) {
        // As in fetchAccount, the outcome only delays the answer. The result is always
        // hasSystemAccount() at the moment the check finishes.
        requestVisibility(new VisibilityListener() {
            @Override
            public void onVisibilityConfirmed() {
                callback.run(SystemAccountManager.this.hasSystemAccount());
            }

            @Override
            public void onVisibilityDenied() {
                callback.run(SystemAccountManager.this.hasSystemAccount());
            }
        });
    }

    @Override
    synchronized public boolean canUseSystem() {
        // LOCAL_ONLY disables the system store here even when the manager and the platform both
        // support it.
        return accountManager.canUseSystem() &&
                ReaderEnv.get().onMiui() &&
                visibilityState != VisibilityState.LOCAL_ONLY;
    }

    @Override
    synchronized public Account[] getAccountsByType(String accountType) {
        // Query the local store, switching back to the system store afterwards if it was in use
        boolean useSystem = isUseSystem();
        if (useSystem) {
            setAccountUseLocal();
        }
        Account[] accounts = queryAccountsByType(accountType);
        if (useSystem && !isUseSystem()) {
            setAccountUseSystem();
        }
        return accounts;
    }

    @Override
    synchronized public void setUseSystem() {
        accountManager.setUseSystem();
        paymentManager.setUseSystem();
    }

    @Override
    public void fetchSystemAccount(final AccountListener l) {
        requestVisibility(new VisibilityListener() {
            @Override
            public void onVisibilityConfirmed() {
                l.onAccount(SystemAccountManager.this.getSystemAccount());
            }

            @Override
            public void onVisibilityDenied() {
                l.onAccount(SystemAccountManager.this.getSystemAccount());
            }
        });
    }

    @Override
    synchronized public void setUseLocal() {
        accountManager.setUseLocal();
        paymentManager.setUseLocal();
    }

    @Override
    synchronized public void setUseSystemAccountOnly() {
        accountManager.setUseSystem();
        paymentManager.setUseLocal();
    }

    @Override
    synchronized public void setAccountUseLocal() {
        accountManager.setUseLocal();
    }

    @Override
    synchronized public void setAccountUseSystem() {
        accountManager.setUseSystem();
    }

    @Override
    synchronized public boolean isUseLocal() {
        return accountManager.isUseLocal();
    }

    @Override
    synchronized public Account getAccount() {
        Account[] accounts = queryAccountsByType(Strings.get(""));
        if (accounts.length > 0) {
            return accounts[0];
        }
        return null;
    }

    @Override
    synchronized public Account getVisibleAccount() {
        MiAccountManagerFuture<XmAccountVisibility> future = accountManager
                .canAccessAccount(XMPassportSettings.getApplicationContext());
        try {
            XmAccountVisibility visibility = future.get();

            switch (visibility.errorCode) {
                case ERROR_NONE:
                    return visibility.visible ? visibility.account : null;
                case ERROR_PRE_ANDROID_O:
                    return getAccount();
                default:
                    return null;
            }
        } catch (Throwable e) { }
        return null;
    }

    @Override
    public boolean hasSystemAccount() {
        return getSystemAccount() != null;
    }

    @Override
    synchronized public Account getSystemAccount() {
        // Checked before any store switch, so when the system store is unusable the current store
        // is left untouched.
        if (!canUseSystem()) {
            return null;
        }

        // Query the system store, switching back to the local store afterwards if it was in use
        boolean useLocal = isUseLocal();
        if (useLocal) {
            setAccountUseSystem();
        }

        Account[] accounts = queryAccountsByType(Strings.get(""));
        if (useLocal && !isUseLocal()) {
            setAccountUseLocal();
        }
        if (accounts.length < 1) {
            return null;
        } else {
            return accounts[0];
        }
    }

    @Override
    synchronized public void reload() {
        if (visibilityState.equals(VisibilityState.CHECKING)
                || visibilityState.equals(VisibilityState.LOCAL_ONLY)) {
            return;
        }

        setVisibilityState(VisibilityState.CHECKING);

        AsyncTaskRunner.execute(new VisibilityTask(new VisibilityCheckCallback() {
            @Override
            public void onVisibilityUnsupported() {
                // Persists the decision in the environment so that later instances go straight to
                // LOCAL_ONLY through applyEnvironment.
                ReaderEnv.get().setNeverCheckSystemAccountVisibility();
                setVisibilityState(VisibilityState.LOCAL_ONLY);
                notifyVisibilityDenied();
            }

            @Override
            public void onNoAccount() {
                // EMPTY is still reported as confirmed, but because requestVisibility treats EMPTY
                // as unresolved, the next request runs another check.
                setVisibilityState(VisibilityState.EMPTY);
                notifyVisibilityConfirmed();
            }

            @Override
            public void onVisibilityConfirmed() {
                setVisibilityState(VisibilityState.CONFIRMED);
                notifyVisibilityConfirmed();
            }

            @Override
            public void onVisibilityDenied() {
                setVisibilityState(VisibilityState.DENIED);
                notifyVisibilityDenied();
            }
        }, accountManager), new Void[0]);
    }

    synchronized public boolean isUseSystem() {
        return accountManager.isUseSystem();
    }
}
