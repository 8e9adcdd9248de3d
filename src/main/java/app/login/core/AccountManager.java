package app.login.core;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.duokan.reader.DkApp;

import java.security.MessageDigest;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The accounts that the app knows, one for each kind; until one signs in, the local account stands.
 */
public class AccountManager {
    private static final AccountManager instance = new AccountManager();
    private final CopyOnWriteArrayList<AccountListener> listeners = new CopyOnWriteArrayList<>();
    private ServiceRegistry registry;

    private AccountManager() {
    }

    /** The account kinds, made on first use (the guest's own only after consent). */
    private synchronized ServiceRegistry registry() {
        // Made lazily under the manager's lock, so only one registry is ever made.
        if (registry == null) {
            registry = new ServiceRegistry();
        }
        return registry;
    }

    /** A copy of the account kinds: asking each whether it is signed in takes its own lock, not this one. */
    private synchronized java.util.List<Account2> accounts() {
        return registry().all();
    }

    public static AccountManager get() {
        return getInstance();
    }

    public static AccountManager getInstance() {
        return instance;
    }

    /** True when an account is signed in (one with a key). */
    public boolean isEnabled() {
        for (Account2 account : accounts()) {
            // The first account kind in registry order that has a key wins.
            if (account instanceof AccountKind && !((AccountKind) account).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** The signed-in account's id (its key), or "" while nobody is signed in. */
    public String getUserId() {
        for (Account2 account : accounts()) {
            if (account instanceof AccountKind && !((AccountKind) account).isEmpty()) {
                return account.getKey();
            }
        }
        return "";
    }

    public String getAccountId() {
        return getUserId();
    }

    /** The signed-in account of the kind, else the first of the kind (not signed in), else null. */
    public <T extends Account2> T getAccount(Class<T> kind) {
        T first = null;
        for (Account2 account : accounts()) {
            if (kind.isInstance(account)) {
                if (account instanceof AccountKind && !((AccountKind) account).isEmpty()) {
                    return kind.cast(account);
                }
                // Keeps the first match, so a kind with nobody signed in still gives an account.
                first = first == null ? kind.cast(account) : first;
            }
        }
        return first;
    }

    /** The account kind registered under the class (its model: the user and profile it keeps). */
    public <T> T getAccountModel(Class<T> kind) {
        return getService(kind);
    }

    /** The account kind registered under the class. */
    public synchronized <T> T getService(Class<T> kind) {
        Account2 account = registry().get(kind);
        // Null when nothing is registered under the class or the registered one is not of it.
        return kind.isInstance(account) ? kind.cast(account) : null;
    }

    /** The kind of the signed-in account (the guest's when nobody is signed in). */
    public DeviceBrand getBrand() {
        AccountKind account = getAccount(AccountKind.class);
        // No account, or one with an empty key, counts as the guest.
        return account == null || account.isEmpty() ? DeviceBrand.ANONYMOUS : account.getBrand();
    }

    /** The signed-in account's request to the account server, or null. */
    public FileEntry<?> getLoginRequest() {
        AbstractAccountService account = getAccount(AbstractAccountService.class);
        return account == null || account.isEmpty() ? null : account.getAccountState();
    }

    /** The guest's id whose data waits to be merged into the account that signs in ("" for none). */
    public String getPendingAccountId() {
        TrackingService guest = getService(TrackingService.class);
        // Without the guest's service there is nothing to merge, so "" is returned.
        return guest == null ? "" : guest.getDeviceId();
    }

    /** The ways to sign in that this device offers: the Xiaomi account, and WeChat where it is installed. */
    private java.util.List<String> loginTypes(android.app.Activity activity) {
        java.util.List<String> types = new java.util.ArrayList<>();
        types.add(app.reader.core.util.Strings.decode(""));
        if (TokenStore.isWeChatInstalled(activity)) {
            types.add(app.reader.core.util.Strings.decode(""));
        }
        return types;
    }

    /** Asks the user to sign in (the chooser of the ways to); the callback hears how it ended. */
    public void login(final Account2.StatusCallback callback) {
        android.app.Activity activity = DkApp.get().getTopActivity();
        // With no top activity there is nothing to show the chooser on, so this fails at once with
        // the current account and an empty reason.
        if (activity == null) {
            if (callback != null) {
                callback.onFailure(getAccount(AccountKind.class), "");
            }
            return;
        }
        app.login.core.chooser.LoginDialogManager.getInstance().show2(activity, "", loginTypes(activity), callback);
    }

    /** Signs in with the Xiaomi account (the system's account store). */
    public void loginLocal(final Account2.StatusCallback callback) {
        // The callback is wrapped so that listeners hear a sign-in before the caller does.
        new LoginStarter$Factory().create(getService(SyncContext.class), signedIn(callback)).start();
    }

    /** Signs in with the account that the system's store already holds. */
    public void loginWithAccount(Account2.StatusCallback callback) {
        // register and loginWithAccount both end here, so the three take the same path.
        loginLocal(callback);
    }

    /** Signs in with the system's account, as the personal tab's auto login does. */
    public void register(Account2.StatusCallback callback) {
        loginWithAccount(callback);
    }

    /** Whether the account kinds are registered (the app's sign-in can start). */
    public synchronized boolean isReady() {
        // Does not make the registry; it is true only once something asked for it.
        return registry != null;
    }

    public void loginWechat(final Account2.StatusCallback callback) {
        TokenStore wechat = getService(TokenStore.class);
        // Success goes through signedIn so listeners hear it; a failure reaches only the caller.
        wechat.start(DkApp.get().getTopActivity(), new Account2.ResultCallback() {
            @Override
            public void onSuccess(Account2 account2) {
                signedIn(callback).onSuccess(account2);
            }

            @Override
            public void onFailure(Account2 account2, String reason) {
                if (callback != null) {
                    callback.onFailure(account2, reason);
                }
            }
        });
    }

    /** Tells the listeners of a sign-in before the caller. */
    private Account2.StatusCallback signedIn(final Account2.StatusCallback callback) {
        return new Account2.StatusCallback() {
            @Override
            public void onSuccess(Account2 account2) {
                // The copy-on-write list iterates a snapshot, so a listener added or removed while
                // listeners are told does not disturb the loop.
                for (AccountListener listener : listeners) {
                    listener.onAccountLoginedTopHalf(account2);
                }
                for (AccountListener listener : listeners) {
                    listener.onAccountLoginedBottomHalf(account2);
                }
                if (callback != null) {
                    callback.onSuccess(account2);
                }
            }

            @Override
            public void onFailure(Account2 account2, String reason) {
                if (callback != null) {
                    callback.onFailure(account2, reason);
                }
            }
        };
    }

    /** Signs the signed-in account out; the listeners hear it, then the callback. */
    public void logout(Account2.DoneCallback callback) {
        AccountKind account = getAccount(AccountKind.class);
        // Listeners hear a sign-out only when an account with a key was signed in; the callback
        // always runs, with whatever account was found, possibly null.
        if (account != null && !account.isEmpty()) {
            // Only a service account has a session to clear.
            if (account instanceof AbstractAccountService) {
                ((AbstractAccountService) account).clearSession();
            }
            for (AccountListener listener : listeners) {
                listener.onAccountLogoff(account);
            }
        }
        if (callback != null) {
            callback.onDone(account);
        }
    }

    /** The account's flags: bit 0 is set while an account is signed in. */
    public int getFlags() {
        // Signed in gives 1, otherwise 0; no other bit is ever set.
        return isEnabled() ? 1 : 0;
    }

    public boolean isLogin() {
        return isEnabled();
    }

    public boolean isLoggedIn() {
        return isLogin();
    }

    /** The signed-in account as it is now. */
    public AccountSnapshot getInfo() {
        return new AccountSnapshot(getAccount());
    }

    /** Tells the listeners that the account's details (its profile) changed. */
    public void notifyDetailChanged(Account2 account) {
        for (AccountListener listener : listeners) {
            listener.onAccountDetailChanged(account);
        }
    }

    /** The signed-in account's service (the Xiaomi account's), or null. */
    public AbstractAccountService getService() {
        return getAccount(AbstractAccountService.class);
    }

    public void addListener(AccountListener listener) {
        // Adding the same listener twice keeps only one copy, so it is told once.
        listeners.addIfAbsent(listener);
    }

    public void removeListener(AccountListener listener) {
        listeners.remove(listener);
    }

    /** The listener of {@link #queryAccount}, under the manager's name. */
    public interface AccountManagerListener extends app.login.core.AccountManagerListener {
    }

    /** {@link #queryAccount(Class, app.login.core.AccountManagerListener)} for the signed-in account of any kind. */
    public void queryAccount(app.login.core.AccountManagerListener listener) {
        queryAccount(AccountKind.class, listener);
    }

    /**
     * Gives the listener the account of the kind when one of it is signed in; else asks the guest to
     * sign in, and gives the account once signed in or an error when the guest gives up.
     */
    public <T extends Account2> void queryAccount(final Class<T> kind, final app.login.core.AccountManagerListener listener) {
        T account = getAccount(kind);
        // Already signed in: the listener hears it at once, and no chooser is shown.
        if (account instanceof AccountKind && !((AccountKind) account).isEmpty()) {
            listener.onQueryAccountOk(account);
            return;
        }
        login(new Account2.StatusCallback() {
            @Override
            public void onSuccess(Account2 account2) {
                // Looked up again, because the account the sign-in reports need not be of the kind
                // asked for.
                T signedIn = getAccount(kind);
                if (signedIn instanceof AccountKind && !((AccountKind) signedIn).isEmpty()) {
                    listener.onQueryAccountOk(signedIn);
                } else {
                    // Sign-in succeeded but no account of this kind has a key, so this is an error
                    // with an empty reason.
                    listener.onQueryAccountError(signedIn, "");
                }
            }

            @Override
            public void onFailure(Account2 account2, String reason) {
                listener.onQueryAccountError(account2, reason);
            }
        });
    }

    /** The MD5 (hex) of the device's IMEI, or "" where the system does not give it to the app. */
    /** The account's signature of a request at the time (seconds): its id and the time, encrypted with the app's key. */
    public String sign(String accountId, long time) throws Exception {
        // The id and the time are joined with no separator: "u1" at 42 gives "u142".
        return Account2.encrypt(accountId + time);
    }

    public String getImeiMd5() {
        try {
            TelephonyManager telephony = (TelephonyManager) DkApp.get().getSystemService(Context.TELEPHONY_SERVICE);
            String imei = telephony == null ? null : telephony.getImei();
            if (imei == null || imei.isEmpty()) {
                return "";
            }
            byte[] digest = MessageDigest.getInstance("MD5").digest(imei.getBytes("UTF-8"));
            // Padding keeps all 32 hex digits: BigInteger drops leading zeros, so a digest
            // starting with byte 0x0f would otherwise lose its leading "0".
            return String.format("%032x", new java.math.BigInteger(1, digest));
        } catch (Throwable e) {
            return "";
        }
    }

    /** The signed-in account of any kind (the guest's when nobody is signed in). */
    public Account2 getAccount() {
        return getAccount(AccountKind.class);
    }

    /** The Xiaomi account's user (an empty one while that kind is not registered). */
    public app.client.core.domain.account.UserInfo getUserInfo() {
        SyncContext account = getService(SyncContext.class);
        // Without that kind registered, a new empty user is returned.
        return account == null ? new app.client.core.domain.account.UserInfo() : account.getUser().detail.userInfo;
    }

    /** The signed-in account's name, or "" while nobody is signed in. */
    public String getUserName() {
        Account2 account = getAccount();
        return account == null ? "" : account.getAccountName();
    }

    /** The signed-in account's snapshot, for the store's requests. */
    public AccountSnapshot getStore() {
        // Looked up by registration, unlike getInfo, which picks the signed-in account.
        return new AccountSnapshot(getService(AccountKind.class));
    }

    /** The signed-in account of a service (null for a guest). */
    public AbstractAccountService getCurrentAccount() {
        Account2 account = getAccount();
        // A guest, or an account that is not a service account, gives null.
        return account instanceof AbstractAccountService ? (AbstractAccountService) account : null;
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
}
