/*
 * Tracks whether fresh coupon or red-dot data is available and tells registered CouponListener
 * callbacks when that changes. Once the app is ready, the constructor hooks into account, event,
 * privilege and privacy notifications, and most of them either clear the loaded state or start a
 * sync. syncCoupons fetches two remote configs and compares their versions with the versions
 * cached in AppHolder.CouponStore. Only a newer remote version marks both the store and this
 * manager as loaded. Availability is the OR of this manager's flag and the store's flag, so
 * clearing has to reset both.
 */
package app.cloud.books;

import com.duokan.reader.DkApp;

import java.io.Serializable;
import java.util.LinkedList;

import app.reader.common.util.PlaybackControl;
import app.reader.common.util.SingletonHolder;
import app.privacy.PrivacyManager2;
import app.login.core.Account2;
import app.login.core.AccountKind;
import app.login.core.AccountListener;
import app.login.core.AccountManager;
import app.login.core.AccountSnapshot;
import app.login.core.AppHolder;
import app.reader.core.cloud.books.events.EventCenter;
import app.push.mipush.EventObserver;
import app.reader.core.cloud.store.BaseDrawable;
import app.api.book.CouponInfo;
import app.api.book.SessionRegistry;
import app.api.book.StoreApiClient;
import app.http.SessionTask;
import app.http.ValueHolder;

public class CouponManager implements PlaybackControl, PrivacyManager2.PrivacyAgreedListener, PrivilegeCenterListener, EventObserver {
    private boolean loaded = false;

    //静态变量
    private final static SingletonHolder instanceHolder = new SingletonHolder();
    public static CouponManager getInstance() {
        return (CouponManager) instanceHolder.get();
    }
    public static void init(AccountManager account) {
        instanceHolder.set(new CouponManager(account));
    }

    private final AccountManager account;
    private final AccountListener accountListener;
    private final LinkedList<CouponListener> listeners = new LinkedList<>();
    /**
     * Snapshot of the store's cached versions, taken at the start of each sync and compared when
     * it succeeds; overlapping syncs share these two fields.
     */
    private long cachedCouponVersion = 0L;
    private long cachedDotVersion = 0L;

    private CouponManager(AccountManager account) {
        this.account = account;
        // Only logoff does work: it removes both coupon privilege entries so that data from the
        // previous account is dropped.
        this.accountListener = new AccountListener() {
            @Override
            public void onAccountLogoff(Account2 account) {
                PrivilegeCenter.getInstance().removeData(PrivilegeCenter.PrivilegeType.COUPONS_CACHE);
                PrivilegeCenter.getInstance().removeData(PrivilegeCenter.PrivilegeType.COUPONS_DOT_SHOW);
            }
            @Override
            public void onAccountDetailChanged(Account2 account) {
            }

            @Override
            public void onAccountLoginedTopHalf(Account2 account) {
            }

            @Override
            public void onAccountLoginedBottomHalf(Account2 account) {
            }
        };
        // Registration and the first sync are deferred until the app reports ready; the sync runs
        // now only if the user has already agreed to the privacy terms, and otherwise
        // onPrivacyAgreed starts it later.
        DkApp.get().runWhenAppReady(new Runnable() {
            @Override
            public void run() {
                account.addListener(accountListener);
                EventCenter.getInstance().addObserver(EventObserver.ActionType.COUPONS_UPDATE, CouponManager.this);
                PrivilegeCenter.getInstance().addListener(CouponManager.this, PrivilegeCenter.PrivilegeType.COUPONS_CACHE);
                PrivilegeCenter.getInstance().addListener(CouponManager.this, PrivilegeCenter.PrivilegeType.COUPONS_DOT_SHOW);
                PrivacyManager2.getInstance().addOnPrivacyAgreedListener(CouponManager.this);

                if(PrivacyManager2.getInstance().isPrivacyAgreed()) {
                    syncCoupons();
                }
            }
        });
    }

    @Override
    public void onCouponEvent(EventObserver.ActionType action, Object object, boolean inMainThread) {
        if(action == EventObserver.ActionType.COUPONS_UPDATE) {
            syncCoupons();
        }
    }

    @Override
    public void onPrivacyAgreed() {
        syncCoupons();
    }

    @Override
    public void onPrivilegeDataRemoved(PrivilegeCenter.PrivilegeType type) {
        // Only the cache type clears here; removal of the dot type is ignored.
        if(type == PrivilegeCenter.PrivilegeType.COUPONS_CACHE) {
            clearCoupons();
        }
    }

    @Override
    public void onPrivilegeDataChanged(PrivilegeCenter.PrivilegeType type, Serializable object) {
        // A changed cache invalidates coupon state, while a changed dot flag triggers a fresh
        // fetch.
        if(type == PrivilegeCenter.PrivilegeType.COUPONS_CACHE) {
            clearCoupons();
        } else if(type == PrivilegeCenter.PrivilegeType.COUPONS_DOT_SHOW) {
            syncCoupons();
        }
    }

    private void clearCoupons() {
        // The store is reset before the listeners fire, so a listener that calls isAvailable
        // already sees false.
        AppHolder.CouponStore.getInstance().setLoaded(false);
        setLoaded(false);
    }

    public void addListener(CouponListener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(CouponListener listener) {
        this.listeners.remove(listener);
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
        // Every listener is told on each call, even when the value is unchanged; listeners must
        // not add or remove listeners inside onChanged, because the for-each over the LinkedList
        // fails fast on changes.
        for (CouponListener listener : this.listeners) {
            listener.onChanged();
        }
    }

    public boolean isAvailable() {
        return loaded || AppHolder.CouponStore.getInstance().isLoaded();
    }

    public void syncCoupons() {
        new SessionTask(SessionRegistry.registry) {
            // Results
            private ValueHolder bestResult = null;
            private ValueHolder recommendResult = null;
            // Data
            private CouponInfo couponInfo = null;
            private BaseDrawable dotInfo = null;
            private long remoteCouponVersion = 0L;
            private long remoteDotVersion = 0L;

            @Override
            protected void onSessionTry() throws Exception {
                // The client is built for the current account of AccountKind, taken from the
                // global AccountManager rather than the injected one.
                StoreApiClient client = new StoreApiClient(this,
                        new AccountSnapshot(
                                AccountManager.getInstance()
                                        .getAccount(AccountKind.class)
                        )
                );

                // Taken before the fetch so the later comparison uses the values from before this
                // sync.
                cachedCouponVersion = AppHolder.CouponStore.getInstance().getCachedCouponVersion();
                cachedDotVersion = AppHolder.CouponStore.getInstance().getCachedDotVersion();

                bestResult = client.getBestConfig();
                recommendResult = client.getRecommendConfig();
            }

            @Override
            protected void onSessionSucceeded() {
                // A nonzero status leaves the remote version at 0, and since cached versions start
                // at 0 it can never count as newer.
                if(this.bestResult.statusCode == 0) {
                    this.couponInfo = (CouponInfo) this.bestResult.value;
                    remoteCouponVersion = couponInfo != null ? couponInfo.getVersion() : 0L;
                    // Example: cached 3, remote 5, so 5 is stored; remote 3 or a null value
                    // (version 0) stores nothing.
                    if(remoteCouponVersion > cachedCouponVersion) {
                        AppHolder.CouponStore.getInstance().setCachedCouponVersion(remoteCouponVersion);
                    }
                }

                if(this.recommendResult.statusCode == 0) {
                    this.dotInfo = (BaseDrawable) this.recommendResult.value;
                    remoteDotVersion = dotInfo != null ? dotInfo.getVersion() : 0L;
                    if (remoteDotVersion > cachedDotVersion) {
                        AppHolder.CouponStore.getInstance().setCachedDotVersion(remoteDotVersion);
                    }
                }

                // Compares against the snapshot fields, not the store values just written, so a
                // version saved above still sets loaded. If neither version grew, both flags keep
                // their values.
                if(remoteCouponVersion > cachedCouponVersion || remoteDotVersion > cachedDotVersion) {
                    AppHolder.CouponStore.getInstance().setLoaded(true);
                    CouponManager.this.setLoaded(true);
                }
            }
            // Failures leave the flags and cached versions untouched.
            @Override
            protected void onSessionFailed() {
            }
            @Override
            protected void onSessionClosed() {
            }
        }.open();
    }


}
