/*
 * Keeps one Xiaomi account's session in three fields guarded by this object's lock: the user id,
 * the token and the AccountUser built from them. requestLogin looks up the system's last account
 * and its cached token and stores them through execute(SessionToken). getSessionInfo, getHeaders,
 * getRequestEnv and toJson0 hand the stored values out, and onRestored reads toJson0's JSON back
 * in. An empty user id stands for signed out; clearSession restores that state, and it makes
 * isEnabled false.
 */
package app.login.core;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.duokan.reader.DkApp;
import com.xiaomi.micloudsdk.request.Request;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import app.account.visibility.AccountManagerFacade;
import app.api.book.ApiConstants;
import app.client.core.domain.user.profile.UserDetail;
import app.http.HttpHelper;
import app.http.SessionTask;
import com.zalratec.main.data.account.SignatureUploader;
import com.zalratec.main.ui.widget.SignatureImage;
import app.reader.core.auth.SessionToken;
import app.reader.core.features.login.model.SessionInfo;
import app.reader.core.util.Strings;

/**
 * The Xiaomi account: the user signs in with the account that the system's account store holds;
 * the app keeps its name as the user id and the service token that the store gives for it. The
 * login flow ({@link PageEntry}) signs it in, {@link #clearSession} signs it out.
 */
public class SyncContext extends AbstractAccountService implements SignatureUploader {
    /** Told how {@link #requestLogin} ended. */
    public interface Listener {
        void onLoginOk(SyncContext account);

        void onLoginError(SyncContext account, String reason);
    }

    /**
     * Both getters answer null, so the superclass is given a provider with no database behind
     * either method.
     */
    private static final DbProvider NO_STORE = new DbProvider() {
        @Override
        public app.privacy.common.Logger.Database getDb() {
            return null;
        }

        @Override
        public app.privacy.common.Logger.Database getMetaDb() {
            return null;
        }
    };

    /**
     * An empty id means nobody is signed in; getKey, isEnabled, getPath and getAccountState all go
     * by it.
     */
    private String userId = "";
    private String token = "";
    /**
     * Replaced whole by execute, onRestored and clearSession, so a reference handed out earlier
     * keeps the old user.
     */
    private AccountUser user = new AccountUser("", "");

    public SyncContext() {
        super(NO_STORE);
    }

    /** The params of an ISV's request: its key (if given) and its secret. */
    public static Map<String, String> createParams(String appKey, String secret) {
        return buildParams(appKey, secret);
    }

    public synchronized AccountUser getUser() {
        return user;
    }

    public AccountUser getUserInfo() {
        return getUser();
    }

    /** The nick name that the profile now shows. */
    public synchronized void setNickName(String nickname) {
        // Edits the current user in place. The next execute or clearSession builds a new
        // AccountUser whose nick name is its plain name again, which drops this one.
        user.detail.userInfo.mNickName = nickname;
    }

    @Override
    public void requestLogin(Context context, String id, Listener listener) {
        AccountManagerFacade facade = AccountManagerFacade.getInstance(context);
        Account account = facade.getLastAccount();
        // An empty id accepts whatever account the system has last; otherwise the names must
        // match. So id 123 against account 123 goes on, while 123 against 456 fails.
        if (account == null || !(TextUtils.isEmpty(id) || TextUtils.equals(id, account.name))) {
            listener.onLoginError(this, "");
            return;
        }
        String serviceToken = facade.getCachedToken(account, Strings.decode(""), false);
        // No cached token ends the login with an error and leaves the stored session as it was.
        if (TextUtils.isEmpty(serviceToken)) {
            listener.onLoginError(this, "");
            return;
        }
        // The state is stored before onLoginOk, so the listener already sees the new id and token;
        // both answers come on the caller's thread.
        execute(new SessionToken(account.name, serviceToken));
        listener.onLoginOk(this);
    }

    @Override
    public synchronized void execute(SessionToken sessionToken) {
        userId = sessionToken.userId;
        token = sessionToken.token;
        // The old display name survives only for the same id: user 42 named Reader stays Reader
        // when 42 logs in again, while a switch to 43 gets the name 43.
        user = new AccountUser(userId, user.id.equals(userId) ? user.name : userId);
    }

    @Override
    public synchronized SessionInfo getSessionInfo() {
        // The info shares the user's detail objects rather than copying them, so later edits such
        // as setNickName show through it.
        SessionInfo info = new SessionInfo(userId, token);
        info.user = user.detail.userInfo;
        info.extra = user.detail;
        return info;
    }

    /** The user's profile details (the signature). */
    public synchronized UserDetail getProfile() {
        return user.detail;
    }

    /** The avatar that the user took, kept as the profile's icon. */
    public synchronized void setAvatarPath(String path) {
        // Stored in the icon field as given; this method uploads nothing.
        user.detail.userInfo.mIconUrl = path;
    }

    /** Tells the account's listeners that the profile changed, then the callback. */
    public void upload(Activity activity, ResultCallback callback) {
        // This method sends no request itself: the listeners are told first, then the callback
        // hears success at once on the caller's thread.
        AccountManager.getInstance().notifyDetailChanged(this);
        if (callback != null) {
            callback.onSuccess(this);
        }
    }

    /** Sends the signature to the account server (its path is hidden); kept once the server takes it. */
    @Override
    public void uploadSignature(Context context, final SignatureImage signature, final UploadCallback callback) {
        // SessionTask runs the request, and open starts it; answer is written in onSessionTry and
        // read in onSessionSucceeded.
        new SessionTask(ApiConstants.DEFAULT_REQUEST_OPTIONS) {
            private JSONObject answer;

            @Override
            protected void onSessionTry() throws Exception {
                // The signature text is URL-encoded before it is appended to the request's
                // address.
                answer = new HttpHelper(this).fetchJson(Strings.decode("") + android.net.Uri.encode(signature.text));
            }

            @Override
            protected void onSessionSucceeded() {
                // A missing result code reads as -1. Only 0 keeps the signature, which is stored
                // under this object's lock because other synchronized methods swap the user field.
                int code = answer.optInt(Strings.decode(""), -1);
                if (code == 0) {
                    synchronized (SyncContext.this) {
                        user.detail.signature = signature.text;
                    }
                    callback.onSuccess();
                } else {
                    callback.onError(code, answer.optString(Strings.decode("")));
                }
            }

            @Override
            protected void onSessionFailed() {
                // A fetch that never got an answer reports the same -1 as an answer without a
                // code.
                callback.onError(-1, "");
            }
        }.open();
    }

    /** Asks the system's store for a new token for the signed-in user. */
    @Override
    public void refreshSession() {
        // A signed-out account has nothing to refresh.
        if (!isEnabled()) {
            return;
        }
        // The current token goes to the facade first; then requestLogin reads the cached token for
        // the same user id.
        AccountManagerFacade.getInstance(DkApp.get()).setServiceToken(Strings.decode(""), token);
        requestLogin(DkApp.get(), userId, new Listener() {
            @Override
            public void onLoginOk(SyncContext account) {
            }

            @Override
            public void onLoginError(SyncContext account, String reason) {
                // A failed re-login signs the user out, clearing the id, the token and the user.
                clearSession();
            }
        });
    }

    /** Refreshes the user's details once the system has them. */
    public void refresh() {
        // Runs execute(DoneCallback) only for its effect on the user's name; the callback itself
        // does nothing.
        execute(new DoneCallback() {
            @Override
            public void onDone(Account2 account2) {
            }
        });
    }

    @Override
    public synchronized void clearSession() {
        userId = "";
        token = "";
        // A fresh empty user, so getUser does not return null after signing out.
        user = new AccountUser("", "");
    }

    @Override
    public FileEntry<?> getAccountState() {
        // Null when signed out; otherwise a record of the id, the token and the current user.
        return isEnabled() ? new FileEntry<AccountBase>(userId, token, user) : null;
    }

    @Override
    public void start(Activity activity, final ResultCallback resultCallback) {
        // The factory's flow reports to a StatusCallback, which passes both of its answers
        // straight on to the caller's ResultCallback.
        new LoginStarter$Factory().create(this, new Account2.StatusCallback() {
            @Override
            public void onSuccess(Account2 account2) {
                resultCallback.onSuccess(account2);
            }

            @Override
            public void onFailure(Account2 account2, String reason) {
                resultCallback.onFailure(account2, reason);
            }
        }).start();
    }

    @Override
    protected synchronized void onRestored(String type, String accountName, String password) {
        try {
            // The password carries the JSON that toJson0 writes. A missing field reads as empty,
            // so a record without user_id restores as signed out.
            JSONObject json = new JSONObject(password);
            execute(new SessionToken(json.optString("user_id"), json.optString("token")));
            // Set after execute so that it uses the restored id, while the stored account name
            // becomes the display name.
            user = new AccountUser(userId, accountName);
        } catch (JSONException e) {
            // Text that does not parse signs the account out rather than leaving the earlier
            // values in place.
            clearSession();
        }
    }

    @Override
    public synchronized String getKey() {
        return userId;
    }

    @Override
    public boolean isEnabled() {
        return !TextUtils.isEmpty(getKey());
    }

    /** The user's details: the name that the system's account shows. */
    @Override
    public void execute(DoneCallback callback) {
        // The system account is looked up outside the lock; only the comparison and the swap of
        // user hold it.
        Account account = AccountManagerFacade.getInstance(DkApp.get()).getLastAccount();
        synchronized (this) {
            // Only the signed-in user's own account renames it; otherwise user stays as it was.
            // The callback hears back either way.
            if (account != null && account.name.equals(userId)) {
                user = new AccountUser(userId, account.name);
            }
        }
        callback.onDone(this);
    }

    @Override
    public synchronized String getAccountName() {
        return user.name;
    }

    @Override
    public String getPath() {
        return getKey();
    }

    @Override
    public DeviceBrand getType() {
        return DeviceBrand.XIAO_MI;
    }

    @Override
    public synchronized AccountBase getParams() {
        // The live user object, not a copy.
        return user;
    }

    @Override
    public synchronized Map<String, String> getHeaders() {
        // Built under the lock so that the id and the token come from the same session.
        return buildParams(userId, token);
    }

    @Override
    public Map<String, String> getFields() {
        return getHeaders();
    }

    @Override
    public Request.RequestEnv getRequestEnv() {
        // Each call reads the current id and token, so the env follows later logins and sign-outs
        // instead of fixing the values when it is created.
        return new Request.RequestEnv() {
            @Override
            public String getUserId() {
                return getKey();
            }

            @Override
            public String getAuthToken() {
                synchronized (SyncContext.this) {
                    return token;
                }
            }
        };
    }

    @Override
    protected synchronized String toJson0() throws JSONException {
        // The form that onRestored reads back: the user id and the token, with no name.
        return new JSONObject().put("user_id", userId).put("token", token).toString();
    }

    /** The Xiaomi account as the account registry makes it. */
    public static class Impl extends SyncContext {
    }
}
