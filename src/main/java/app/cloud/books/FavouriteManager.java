/*
 * Keeps the favourite count of the signed-in account and tells listeners when it changes. The
 * count starts from saved settings and drops to zero on logoff. It is refreshed on login or on any
 * USER_FAV_COUNT privilege change by querying the account and running a FavouriteSyncTask, which
 * writes the count back here. The snapshot field ties each sync to the account it started for, so
 * results that arrive after the account changed are dropped. init stores the instance that
 * getInstance returns.
 */
package app.cloud.books;

import android.content.Context;

import com.duokan.reader.DkApp;

import java.io.Serializable;
import java.util.LinkedList;

import app.login.core.Account2;
import app.login.core.AccountListener;
import app.login.core.AccountManager;
import app.login.core.AccountSnapshot;
import app.login.core.AppHolder;
import app.reader.core.common.task.callback.CommentCallback;
import app.reader.core.common.task.callback.DefaultCallback;
import app.reader.common.util.PlaybackControl;
import app.reader.common.util.SingletonHolder;

public class FavouriteManager implements PlaybackControl, PrivilegeCenterListener {
    private static final SingletonHolder holder = new SingletonHolder();
    private final LinkedList<FavouriteListener> listeners;
    private final Context context;
    private final AccountManager accountManager;
    private final AccountListener accountListener;
    /**
     * Written by this class and by FavouriteAccountListener; FavouriteSyncTask compares its own
     * snapshot with this one before applying a result.
     */
    AccountSnapshot snapshot;
    int favouriteCount;

    private FavouriteManager(Context context, final AccountManager accountManager) {
        this.listeners = new LinkedList<>();
        this.favouriteCount = 0;

        this.context = context;
        this.accountManager = accountManager;
        this.accountListener = new AccountListener() {
            @Override
            public void onAccountLoginedTopHalf(Account2 account) {
                // 账号已登录
                FavouriteManager.this.snapshot = new AccountSnapshot(FavouriteManager.this.accountManager.getAccount());
            }

            @Override
            public void onAccountLoginedBottomHalf(Account2 account) {
                // The refresh syncs only if the snapshot taken in the top half is not empty.
                FavouriteManager.this.refresh(DefaultCallback.INSTANCE);
            }

            @Override
            public void onAccountLogoff(Account2 account) {
                // 账号已登出
                FavouriteManager.this.snapshot = new AccountSnapshot();
                FavouriteManager.this.favouriteCount = 0;
                // Listeners learn of the zero count at once instead of waiting for a sync.
                FavouriteManager.this.notifyFavouriteChanged();
            }

            @Override
            public void onAccountDetailChanged(Account2 account) {
            }
        };
        this.snapshot = new AccountSnapshot(this.accountManager.getAccount());
        this.favouriteCount = AppHolder.Settings.get().getFavouriteCount();
        // Until this runnable runs, account and privilege events reach neither listener.
        DkApp.get().runPreReady(new Runnable() {
            @Override
            public void run() {
                FavouriteManager.this.accountManager.addAccountListener(FavouriteManager.this.accountListener);
                PrivilegeCenter.getInstance().addListener(FavouriteManager.this, PrivilegeCenter.PrivilegeType.USER_FAV_COUNT);
            }
        });
    }

    public static FavouriteManager getInstance() {
        return (FavouriteManager) holder.get();
    }

    public static void init(Context context, AccountManager accountManager) {
        holder.set(new FavouriteManager(context, accountManager));
    }

    // Unless forced, no sync is requested while the snapshot reports itself empty.
    private void requestSyncIfNeeded(boolean retryIfError, boolean finishSyncing, int totalCount, int lastEndPos) {
        if (retryIfError || !this.snapshot.isEmpty()) {
            requestSync(retryIfError, totalCount, lastEndPos);
        }
    }

    private void requestSync(final boolean retryIfError, final int totalCount, final int lastEndPos) {

        // totalCount and lastEndPos travel through the listener to become the task's page and page
        // size.
        this.accountManager.queryAccount(new FavouriteAccountListener(FavouriteManager.this, totalCount, lastEndPos, retryIfError));
    }

    public void refresh(CommentCallback callback) {
        // Never forced, so an empty snapshot means no request; page and page size are both 0.
        requestSyncIfNeeded(false, false, 0, 0);
    }

    public void addListener(FavouriteListener listener) {
        this.listeners.add(listener);
    }

    final void notifyFavouriteChanged() {
        // Listeners should not add or remove listeners from inside onFavouriteChanged, since the
        // LinkedList iterator may then throw ConcurrentModificationException.
        for (FavouriteListener listener : this.listeners) {
            listener.onFavouriteChanged();
        }
    }

    @Override
    public void onPrivilegeDataRemoved(PrivilegeCenter.PrivilegeType privilegeType) {
        refresh(DefaultCallback.INSTANCE);
    }

    @Override
    public void onPrivilegeDataChanged(PrivilegeCenter.PrivilegeType privilegeType, Serializable data) {
        refresh(DefaultCallback.INSTANCE);
    }

    public int getFavouriteCount() {
        return this.favouriteCount;
    }

    public void removeListener(FavouriteListener listener) {
        this.listeners.remove(listener);
    }
}
