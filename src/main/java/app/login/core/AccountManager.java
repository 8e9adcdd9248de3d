package app.login.core;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.duokan.reader.DkApp;

import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The accounts that the app knows, one for each kind; until one signs in, the local account stands.
 */
public class AccountManager {
    private static final AccountManager instance = new AccountManager();
    private final LinkedHashMap<Class<? extends AccountKind>, AccountKind> accounts = new LinkedHashMap<>();
    private final CopyOnWriteArrayList<AccountListener> listeners = new CopyOnWriteArrayList<>();

    private AccountManager() {
        accounts.put(AccountKind.class, new AccountKind.Impl());
    }

    public static AccountManager get() {
        return getInstance();
    }

    public static AccountManager getInstance() {
        return instance;
    }

    /** True when an account is signed in (one with a key). */
    public synchronized boolean isEnabled() {
        for (AccountKind account : accounts.values()) {
            if (!account.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** The signed-in account's id (its key), or "" while nobody is signed in. */
    public synchronized String getUserId() {
        for (AccountKind account : accounts.values()) {
            if (!account.isEmpty()) {
                return account.getKey();
            }
        }
        return "";
    }

    public String getAccountId() {
        return getUserId();
    }

    public synchronized <T extends AccountKind> T getAccount(Class<T> kind) {
        for (AccountKind account : accounts.values()) {
            if (kind.isInstance(account)) {
                return kind.cast(account);
            }
        }
        return null;
    }

    /** The account's flags: bit 0 is set while an account is signed in. */
    public int getFlags() {
        return isEnabled() ? 1 : 0;
    }

    public boolean isLogin() {
        return isEnabled();
    }

    public boolean isLoggedIn() {
        return isLogin();
    }

    public void addListener(AccountListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(AccountListener listener) {
        listeners.remove(listener);
    }

    /** Gives the listener the account of the kind when one of it is signed in, else an error. */
    public <T extends AccountKind> void queryAccount(Class<T> kind, AccountManagerListener listener) {
        T account = getAccount(kind);
        if (account != null && !account.isEmpty()) {
            listener.onQueryAccountOk(account);
        } else {
            listener.onQueryAccountError(account, "");
        }
    }

    /** The MD5 (hex) of the device's IMEI, or "" where the system does not give it to the app. */
    public String getImeiMd5() {
        try {
            TelephonyManager telephony = (TelephonyManager) DkApp.get().getSystemService(Context.TELEPHONY_SERVICE);
            String imei = telephony == null ? null : telephony.getImei();
            if (imei == null || imei.isEmpty()) {
                return "";
            }
            byte[] digest = MessageDigest.getInstance("MD5").digest(imei.getBytes("UTF-8"));
            return String.format("%032x", new java.math.BigInteger(1, digest));
        } catch (Throwable e) {
            return "";
        }
    }

    /** The signed-in account of any kind (the guest's when nobody is signed in). */
    public Account2 getAccount() {
        return getAccount(AccountKind.class);
    }

    public void addAccountListener(AccountListener listener) {
        addListener(listener);
    }

    /** Whether an account of the kind is signed in. */
    public boolean hasAccount(Class<? extends AccountKind> kind) {
        AccountKind account = getAccount(kind);
        return account != null && !account.isEmpty();
    }

    /** An {@link AccountManagerListener} that callers make anonymously. */
    public abstract static class AccountManagerAdapter implements AccountManagerListener {
    }

    /** {@link #queryAccount(Class, AccountManagerListener)} for an account of any kind. */
    public void queryAccount(AccountManagerListener listener) {
        queryAccount(AccountKind.class, listener);
    }
}
