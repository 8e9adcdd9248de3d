/*
 * One shared instance, made by the first call to get, keeps both stores, the user data and the
 * tokens in memory, so they last only while the process runs. User data and tokens are keyed by
 * account name, a slash and the key or token type, are shared by both stores, and stay when an
 * account is removed. Futures built by answer are already done, and a callback runs later on the
 * given handler or else the main looper.
 */
package com.xiaomi.passport.accountmanager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.accountsdk.account.XMPassportSettings;
import com.xiaomi.accountsdk.futureservice.MiAccountManagerFuture;
import com.xiaomi.passport.servicetoken.data.XmAccountVisibility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the account SDK's account manager (the SDK and the system account service are not
 * published): two in-memory account stores, the system's and the app's local one, empty at start.
 * {@link #setUseSystem}/{@link #setUseLocal} choose the store that the calls read; an account comes
 * in by {@link #addAccountExplicitly} (what the system's sign-in screen does once the user signs
 * in); {@link #addAccount} answers with that screen's intent; tokens are made per account and type.
 */
public class MiAccountManager {
    /** The action of the system's sign-in screen that {@link #addAccount} hands back. */
    public static final String ACTION_LOGIN = "com.xiaomi.passport.action.LOGIN";

    private static MiAccountManager instance;

    private final List<Account> systemAccounts = new ArrayList<>();
    private final List<Account> localAccounts = new ArrayList<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> userData = new HashMap<>();
    private boolean useSystem = true;

    public static synchronized MiAccountManager get(Context context) {
        XMPassportSettings.ensureApplicationContext(context);
        if (instance == null) {
            instance = new MiAccountManager();
        }
        return instance;
    }

    private List<Account> store() {
        return useSystem ? systemAccounts : localAccounts;
    }

    public synchronized boolean addAccountExplicitly(Account account, String password, Bundle data) {
        if (store().contains(account)) {
            return false;
        }
        store().add(account);
        if (data != null) {
            for (String key : data.keySet()) {
                userData.put(account.name + "/" + key, String.valueOf(data.get(key)));
            }
        }
        return true;
    }

    public synchronized Account[] getAccounts() {
        return store().toArray(new Account[0]);
    }

    public synchronized Account[] getAccountsByType(String type) {
        List<Account> found = new ArrayList<>();
        for (Account account : store()) {
            if (account.type.equals(type)) {
                found.add(account);
            }
        }
        return found.toArray(new Account[0]);
    }

    public synchronized String getUserData(Account account, String key) {
        return userData.get(account.name + "/" + key);
    }

    public synchronized String blockingGetAuthToken(Account account, String type, boolean notifyAuthFailure) {
        if (!store().contains(account)) {
            return null;
        }
        String key = account.name + "/" + type;
        if (!tokens.containsKey(key)) {
            tokens.put(key, Long.toHexString(Double.doubleToLongBits(Math.random())));
        }
        return tokens.get(key);
    }

    public synchronized void invalidateAuthToken(String accountType, String authToken) {
        // The account type is ignored here, unlike the platform account manager, which drops the
        // token only for accounts of that type: the first stored token equal to the one given is
        // removed, and the next blockingGetAuthToken for its account and type makes a fresh one.
        tokens.values().remove(authToken);
    }

    public AccountManagerFuture<Bundle> getAuthToken(Account account, String type, Bundle options,
            Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        Bundle result = new Bundle();
        String token = blockingGetAuthToken(account, type, false);
        if (token != null) {
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, token);
        }
        return answer(result, callback, handler);
    }

    public AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] features,
            Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, new Intent(ACTION_LOGIN)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType)
                .putExtra("service_id", authTokenType));
        return answer(result, callback, handler);
    }

    public AccountManagerFuture<Boolean> removeAccount(Account account, AccountManagerCallback<Boolean> callback,
            Handler handler) {
        boolean removed;
        synchronized (this) {
            removed = store().remove(account);
        }
        return answer(removed, callback, handler);
    }

    public synchronized MiAccountManagerFuture<XmAccountVisibility> canAccessAccount(Context context) {
        Account[] accounts = getAccounts();
        if (accounts.length == 0) {
            return new MiAccountManagerFuture<>(new XmAccountVisibility(
                    XmAccountVisibility.ErrorCode.ERROR_NO_ACCOUNT, false, null));
        }
        return new MiAccountManagerFuture<>(new XmAccountVisibility(
                XmAccountVisibility.ErrorCode.ERROR_NONE, true, accounts[0]));
    }

    public boolean canUseSystem() {
        return true;
    }

    public synchronized void setUseSystem() {
        useSystem = true;
    }

    public synchronized void setUseLocal() {
        useSystem = false;
    }

    public synchronized boolean isUseSystem() {
        return useSystem;
    }

    public synchronized boolean isUseLocal() {
        return !useSystem;
    }

    private static <V> AccountManagerFuture<V> answer(final V value, final AccountManagerCallback<V> callback,
            Handler handler) {
        final AccountManagerFuture<V> future = new AccountManagerFuture<V>() {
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
                return true;
            }

            @Override
            public V getResult() {
                return value;
            }

            @Override
            public V getResult(long timeout, TimeUnit unit) {
                return value;
            }
        };
        if (callback != null) {
            (handler != null ? handler : new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    callback.run(future);
                }
            });
        }
        return future;
    }
}
