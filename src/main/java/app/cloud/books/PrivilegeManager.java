/*
 * Keeps the signed-in user's privilege period and VIP status, plus a quota for guests, in step
 * with the shared PrivilegeCenter store, and tells registered listeners when they change. install
 * stores the single instance and getInstance returns it. The constructor registers the privacy
 * listener at once and defers the other listener registrations and the first queries to a
 * pre-ready runnable. Network results arrive in task callbacks that write the fields, push JSON
 * into PrivilegeCenter and notify listeners. currentSnapshot is the shared guard: a callback whose
 * captured account no longer matches it discards its result.
 */
package app.cloud.books;

import android.content.Context;
import android.text.TextUtils;

import com.duokan.reader.DkApp;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONObject;

import app.privacy.PrivacyManager2;
import app.core.main.common.SessionConfig;
import app.reader.core.util.Strings;
import app.http.SessionTask;
import app.http.ValueHolder;
import reader.earlyaccess.EarlyAccessItem;
import reader.earlyaccess.EarlyAccessManager;
import app.login.core.Account2;
import app.login.core.AccountKind;
import app.login.core.AccountListener;
import app.login.core.AccountManager;
import app.login.core.AccountManagerListener;
import app.login.core.AccountSnapshot;
import app.login.core.AccountTask;
import app.core.main.domain.store.BookEndpoints;
import app.api.book.StoreApiClient;
import app.reader.core.log.Logger;
import app.reader.common.util.PlaybackControl;
import app.reader.common.util.SingletonHolder;

public class PrivilegeManager implements PrivacyManager2.PrivacyAgreedListener, AccountListener, PrivilegeCenterListener, EarlyAccessItem, PlaybackControl {
    private static final SingletonHolder HOLDER = new SingletonHolder();
    private final Context context;
    private final AccountManager accountManager;
    private final EarlyAccessManager earlyAccessManager;
    /**
     * The notify methods walk these lists directly, so a listener must not add or remove listeners
     * from inside its callback; a LinkedList iterator throws ConcurrentModificationException on
     * such a change.
     */
    private final LinkedList<PrivilegeListener> privilegeListeners = new LinkedList<>();
    private final LinkedList<VipStatusListener> vipStatusListeners = new LinkedList<>();
    /**
     * privilege and vipStatus start as empty objects and are replaced, never set to null, so
     * readers can skip null checks.
     */
    private PrivilegePeriod privilege = new PrivilegePeriod();
    private VipStatus vipStatus = new VipStatus();
    /**
     * Null whenever a user is logged in, privacy is not agreed, or the quota request has not yet
     * succeeded.
     */
    private PrivilegeQuota privilegeQuota = null;
    /**
     * Async tasks capture this snapshot and compare it on completion; it becomes
     * AccountSnapshot.EMPTY on logoff.
     */
    private AccountSnapshot currentSnapshot = null;
    /**
     * Holds the pending cache-reparse task so that a newer PrivilegeCenter change can close it
     * before opening a replacement.
     */
    private SessionTask refreshTask = null;

    public interface PrivilegeListener {
        void onPrivilegeChanged(PrivilegePeriod privilegePeriod);
    }

    /**
     * Times are in milliseconds, converted from seconds by parsePrivilege; all zeros means no
     * data. equals compares every field, which lets the refresh task tell whether cached data
     * differs from memory.
     */
    public static class PrivilegePeriod {
        public long lastUpdate = 0;
        public long startTime = 0;
        public long endTime = 0;

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof PrivilegePeriod)) {
                return false;
            }
            PrivilegePeriod privilegePeriod = (PrivilegePeriod) obj;
            if (this.lastUpdate != privilegePeriod.lastUpdate || this.startTime != privilegePeriod.startTime || this.endTime != privilegePeriod.endTime) {
                return false;
            }
            return true;
        }
    }

    public static class VipStatus {
        public String userId = "";
        public int level = 0;
        public boolean active = false;
        public boolean autoRenew = false;
        /**
         * Stored in seconds; isVip multiplies it by 1000 before comparing it with the clock.
         */
        public long expireTime = 0;

        public VipStatus() {
        }

        /**
         * A null object leaves the defaults. The flags count as true only when the integer is
         * exactly 1, and optString never yields null, so userId stays non-null for equals.
         */
        public VipStatus(JSONObject jSONObject) {
            if (jSONObject != null) {
                this.userId = jSONObject.optString(Strings.decode(""));
                this.active = jSONObject.optInt(Strings.decode("")) == 1;
                this.level = jSONObject.optInt(Strings.decode(""));
                this.autoRenew = jSONObject.optInt(Strings.decode("")) == 1;
                this.expireTime = jSONObject.optLong(Strings.decode(""));
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof VipStatus)) {
                return false;
            }
            VipStatus vipStatus = (VipStatus) obj;
            if (!this.userId.equals(vipStatus.userId) || this.level != vipStatus.level || this.active != vipStatus.active || this.autoRenew != vipStatus.autoRenew || this.expireTime != vipStatus.expireTime) {
                return false;
            }
            return true;
        }

        /**
         * Writes the flags back as 1 or 0. Any exception from put is swallowed, so the returned
         * string may lack later fields.
         */
        public String toJson() {
            JSONObject jSONObject = new JSONObject();
            try {
                jSONObject.put(Strings.decode(""), this.userId);
                jSONObject.put(Strings.decode(""), this.active ? 1 : 0);
                jSONObject.put(Strings.decode(""), this.level);
                jSONObject.put(Strings.decode(""), this.autoRenew ? 1 : 0);
                jSONObject.put(Strings.decode(""), this.expireTime);
            } catch (Throwable unused) {
            }
            return jSONObject.toString();
        }
    }

    private PrivilegeManager(Context context, AccountManager accountManager, final EarlyAccessManager earlyAccessManager) {
        this.context = context;
        this.accountManager = accountManager;
        this.earlyAccessManager = earlyAccessManager;
        // Seeds the snapshot from the account present at install, so isVip and the guards work
        // before any login event.
        this.currentSnapshot = new AccountSnapshot(this.accountManager.getAccount(AccountKind.class));
        // Registered before the deferred runnable, so a privacy agreement made early still
        // triggers the quota load.
        PrivacyManager2.getInstance().addOnPrivacyAgreedListener(this);
        DkApp.get().runPreReady(new Runnable() {
            @Override
            public void run() {
                PrivilegeManager.this.accountManager.addListener(PrivilegeManager.this);
                earlyAccessManager.addListener(PrivilegeManager.this);
                PrivilegeCenter.getInstance().addListener(PrivilegeManager.this, PrivilegeCenter.PrivilegeType.USER_PRIVILEGE, PrivilegeCenter.PrivilegeType.USER_VIP_STATUS);
                // Does nothing for a logged-out user; refreshPrivilegeQuota loads only for guests,
                // so at most one of these two sends a request.
                PrivilegeManager.this.queryPrivilege(false);
                PrivilegeManager.this.refreshPrivilegeQuota();
            }
        });
    }

    /**
     * z forces a query even when logged out and is the only way needsRetry can return true; each
     * call in this class passes false.
     */
    private void queryPrivilege(final boolean z) {
        if (!z && !this.accountManager.isLogin()) {
            return;
        }
        this.accountManager.queryAccount(AccountKind.class, new AccountManagerListener() {
            @Override
            public void onQueryAccountError(Account2 account, String str) {
            }

            @Override
            public void onQueryAccountOk(final Account2 account) {
                // Replacing the snapshot before the request makes any older in-flight task, for
                // this or another account, fail its isSameAccount check.
                PrivilegeManager.this.currentSnapshot = new AccountSnapshot(account);
                final AccountSnapshot accountSnapshot = PrivilegeManager.this.currentSnapshot;
                new AccountTask(accountSnapshot.userId, BookEndpoints.BASE_PATH) {
                    private ValueHolder privilegeResult = null;
                    private ValueHolder vipResult = null;
                    private PrivilegePeriod period = new PrivilegePeriod();
                    private JSONObject privilegeCache = null;

                    @Override
                    public void runTask() throws Exception {
                        StoreApiClient storeApiClient = new StoreApiClient(this, account);
                        this.privilegeResult = storeApiClient.getUserAccount();
                        this.vipResult = storeApiClient.getHomeBanner();
                        // On success the response is tagged with the user id and wrapped with a
                        // timestamp; onComplete stores this wrapper in PrivilegeCenter. The period
                        // is parsed off the main callback path.
                        if (this.privilegeResult.statusCode == 0) {
                            this.privilegeCache = new JSONObject();
                            ((JSONObject) this.privilegeResult.value).put(Strings.decode(""), accountSnapshot.userId);
                            this.privilegeCache.put(Strings.decode(""), this.privilegeResult.value);
                            this.privilegeCache.put(Strings.decode(""), System.currentTimeMillis());
                            this.period = PrivilegeManager.this.parsePrivilege((JSONObject) this.privilegeResult.value);
                        }
                    }

                    @Override
                    public void onError(String str) {
                    }

                    @Override
                    public void onComplete() {
                        // Drops everything if the account changed or a newer query started while
                        // this one ran.
                        if (!accountSnapshot.isSameAccount(PrivilegeManager.this.currentSnapshot)) {
                            return;
                        }
                        // On failure the old period stays and no listener fires.
                        if (this.privilegeResult.statusCode == 0) {
                            Logger.getInstance().recordPrivilegeLoaded(this.privilegeCache != null);
                            PrivilegeManager.this.privilege = this.period;
                            // If PrivilegeCenter reports this write back through
                            // onPrivilegeDataChanged, the reparsed period equals privilege and no
                            // new query starts.
                            PrivilegeCenter.getInstance().setData(PrivilegeCenter.PrivilegeType.USER_PRIVILEGE, this.privilegeCache.toString(), false);
                            PrivilegeManager.this.notifyPrivilegeChanged();
                        }
                        // The VIP result is taken only when its user id matches the queried
                        // account, and its value must be a VipStatus for the cast.
                        if (this.vipResult.statusCode == 0 && ((VipStatus) this.vipResult.value).userId.equals(account.getKey())) {
                            PrivilegeManager.this.vipStatus = (VipStatus) this.vipResult.value;
                            PrivilegeCenter.getInstance().setData(PrivilegeCenter.PrivilegeType.USER_VIP_STATUS, PrivilegeManager.this.vipStatus.toJson(), false);
                            PrivilegeManager.this.notifyVipStatusChanged();
                        }
                    }

                    @Override
                    public boolean needsRetry() {
                        ValueHolder valueHolder = this.privilegeResult;
                        int i = valueHolder.statusCode;
                        // True only when z is set and either status is 1001, 1002 or 1003.
                        // Example: z true, privilege status 0, VIP status 1002 gives true; with z
                        // false it is always false.
                        if ((i != 1001 && i != 1002 && i != 1003) || !z) {
                            ValueHolder valueHolder2 = this.vipResult;
                            int i2 = valueHolder2.statusCode;
                            if ((i2 != 1001 && i2 != 1002 && i2 != 1003) || !z) {
                                return false;
                            }
                        }
                        return true;
                    }
                }.open();
            }
        });
    }

    /**
     * Listeners receive the current object; this class replaces the field rather than mutating it,
     * so a held reference does not change later.
     */
    private void notifyPrivilegeChanged() {
        Iterator<PrivilegeListener> it = this.privilegeListeners.iterator();
        while (it.hasNext()) {
            it.next().onPrivilegeChanged(this.privilege);
        }
    }

    private void notifyVipStatusChanged() {
        Iterator<VipStatusListener> it = this.vipStatusListeners.iterator();
        while (it.hasNext()) {
            it.next().onPrivilegeChanged(this.vipStatus);
        }
    }

    // The quota is only loaded for guests who agreed to the privacy terms.
    private void refreshPrivilegeQuota() {
        // The check uses AccountManager.getInstance rather than the injected manager. When a
        // request is sent, the previous quota stays until it succeeds.
        if (AccountManager.getInstance().isLogin() || !PrivacyManager2.getInstance().isPrivacyAgreed()) {
            this.privilegeQuota = null;
        } else {
            new SessionTask() {
                private ValueHolder quotaResult = null;

                @Override
                protected void onSessionTry() throws Exception {
                    // A null snapshot makes an anonymous request; the cast selects the overload.
                    this.quotaResult = new StoreApiClient(this, (AccountSnapshot) null).getCategoryList();
                }

                @Override
                protected void onSessionSucceeded() {
                    // A non-zero status keeps the existing quota; a zero status requires a
                    // PrivilegeQuota value.
                    if (this.quotaResult.statusCode == 0) {
                        PrivilegeManager.this.privilegeQuota = (PrivilegeQuota) this.quotaResult.value;
                    }
                }

                @Override
                protected void onSessionFailed() {
                }
            }.open();
        }
    }

    /**
     * Every field takes the larger of a base time j and its own value, both seconds times 1000.
     * Missing keys read as 0, so a missing field falls back to j. Example: j 100, start 50, end
     * 200 gives startTime 100000 and endTime 200000.
     */
    private PrivilegePeriod parsePrivilege(JSONObject jSONObject) throws Exception {
        PrivilegePeriod privilegePeriod = new PrivilegePeriod();
        long j = jSONObject.optLong(Strings.decode(""), 0) * 1000;
        privilegePeriod.lastUpdate = Math.max(j, jSONObject.optLong(Strings.decode(""), 0) * 1000);
        privilegePeriod.startTime = Math.max(j, jSONObject.optLong(Strings.decode(""), 0) * 1000);
        privilegePeriod.endTime = Math.max(j, jSONObject.optLong(Strings.decode(""), 0) * 1000);
        return privilegePeriod;
    }

    // Reads cached privilege data; it is only used when it belongs to the given user.
    private PrivilegePeriod parsePrivilege(String str, String str2) throws Exception {
        PrivilegePeriod privilegePeriod = new PrivilegePeriod();
        // Empty or null input yields an empty period. A missing key makes the get calls throw
        // JSONException to the caller.
        if (!TextUtils.isEmpty(str2)) {
            JSONObject jSONObject = new JSONObject(str2).getJSONObject(Strings.decode(""));
            int i = jSONObject.getInt(Strings.decode(""));
            String string = jSONObject.getString(Strings.decode(""));
            if (i == 0 && TextUtils.equals(str, string)) {
                privilegePeriod = parsePrivilege(jSONObject);
            }
        }
        return privilegePeriod;
    }

    /**
     * Must run before getInstance is used; a second call replaces the held instance.
     */
    public static void install(Context context, AccountManager accountManager, EarlyAccessManager earlyAccessManager) {
        HOLDER.set(new PrivilegeManager(context, accountManager, earlyAccessManager));
    }

    public static PrivilegeManager getInstance() {
        return (PrivilegeManager) HOLDER.get();
    }

    @Override
    public String getKey() {
        return Strings.decode("");
    }

    @Override
    public void onAccountLoginedTopHalf(Account2 account) {
        // Only updates the snapshot, so tasks for the previous account are discarded; the bottom
        // half then starts the query.
        this.currentSnapshot = new AccountSnapshot(account);
    }

    @Override
    public void onAccountLoginedBottomHalf(Account2 account) {
        queryPrivilege(false);
    }

    @Override
    public void onAccountLogoff(Account2 account) {
        // Resets the fields without notifying listeners directly; listeners learn of it only if
        // the removals below come back through onPrivilegeDataRemoved.
        this.currentSnapshot = AccountSnapshot.EMPTY;
        this.privilege = new PrivilegePeriod();
        this.vipStatus = new VipStatus();
        PrivilegeCenter.getInstance().removeData(PrivilegeCenter.PrivilegeType.USER_PRIVILEGE);
        PrivilegeCenter.getInstance().removeData(PrivilegeCenter.PrivilegeType.USER_VIP_STATUS);
        refreshPrivilegeQuota();
    }

    @Override
    public void onAccountDetailChanged(Account2 account) {
    }

    @Override
    public void onPrivilegeDataRemoved(PrivilegeCenter.PrivilegeType privilegeType) {
        // Unlike logoff, this path resets and notifies.
        if (privilegeType == PrivilegeCenter.PrivilegeType.USER_PRIVILEGE) {
            this.privilege = new PrivilegePeriod();
            notifyPrivilegeChanged();
        }
        if (privilegeType == PrivilegeCenter.PrivilegeType.USER_VIP_STATUS) {
            this.vipStatus = new VipStatus();
            notifyVipStatusChanged();
        }
    }

    @Override
    public void onPrivilegeDataChanged(PrivilegeCenter.PrivilegeType privilegeType, final Serializable serializable) {
        if (privilegeType == PrivilegeCenter.PrivilegeType.USER_PRIVILEGE) {
            // A pending task is closed first, so at most one reparse task is referenced at a time.
            SessionTask sessionTask = this.refreshTask;
            if (sessionTask != null) {
                sessionTask.close();
                this.refreshTask = null;
            }
            this.refreshTask = new SessionTask(SessionConfig.DEFAULT) {
                // Captured when the task is built, so a login switch before it runs makes
                // onSessionSucceeded do nothing.
                final AccountSnapshot snapshot = PrivilegeManager.this.currentSnapshot;
                private PrivilegePeriod period = new PrivilegePeriod();

                @Override
                protected void onSessionSucceeded() {
                    // A requery happens only when the account is unchanged and the cached period
                    // differs from memory, for example when another writer stored a later endTime.
                    if (this.snapshot.isSameAccount(PrivilegeManager.this.currentSnapshot) && !PrivilegeManager.this.privilege.equals(this.period)) {
                        PrivilegeManager.this.queryPrivilege(false);
                    }
                }

                @Override
                protected void onSessionFailed() {
                }

                @Override
                protected void onSessionTry() throws Exception {
                    // The payload must be a String. Data for another user parses as an empty
                    // period, which differs from a non-empty privilege and so triggers a requery.
                    this.period = PrivilegeManager.this.parsePrivilege(this.snapshot.userId, (String) serializable);
                }
            };
            this.refreshTask.open(1000);
        }
        if (privilegeType == PrivilegeCenter.PrivilegeType.USER_VIP_STATUS) {
            try {
                // VIP changes apply straight from the payload without a network call; parse
                // failures are swallowed and listeners fire only on a real change.
                VipStatus vipStatus = new VipStatus(new JSONObject(String.valueOf(serializable)));
                if (!this.vipStatus.equals(vipStatus)) {
                    this.vipStatus = vipStatus;
                    notifyVipStatusChanged();
                }
            } catch (Throwable unused) {
            }
        }
    }

    public void addVipStatusListener(VipStatusListener vipStatusListener) {
        this.vipStatusListeners.add(vipStatusListener);
    }

    public void removeVipStatusListener(VipStatusListener vipStatusListener) {
        this.vipStatusListeners.remove(vipStatusListener);
    }

    public void addPrivilegeListener(PrivilegeListener privilegeListener) {
        this.privilegeListeners.add(privilegeListener);
    }

    public void removePrivilegeListener(PrivilegeListener privilegeListener) {
        this.privilegeListeners.remove(privilegeListener);
    }

    @Override
    public boolean isAvailable() {
        // Availability is the early-access flag registered under this item's key.
        return this.earlyAccessManager.isFlagEnabled(this);
    }

    @Override
    public int getValue() {
        return isVip() ? 1 : 0;
    }

    /**
     * Returns the live object; a caller that mutates it would break the equals checks in the
     * refresh task.
     */
    public PrivilegePeriod getPrivilege() {
        return this.privilege;
    }

    public boolean isVip() {
        // All four must hold: logged in, the snapshot user matches the VIP user, active, and not
        // expired. Example: expireTime 1700000000 is compared as 1700000000000 ms against
        // currentTimeMillis.
        if (!this.accountManager.isLogin() || !this.currentSnapshot.userId.equals(this.vipStatus.userId) || !this.vipStatus.active || this.vipStatus.expireTime * 1000 < System.currentTimeMillis()) {
            return false;
        }
        return true;
    }

    @Override
    public void onPrivacyAgreed() {
        // Agreement may now allow the guest quota request.
        refreshPrivilegeQuota();
    }

    public PrivilegeQuota getPrivilegeQuota() {
        return this.privilegeQuota;
    }

    public void clearPrivilegeQuota() {
        // Stays null until the next refreshPrivilegeQuota succeeds.
        this.privilegeQuota = null;
    }
}
