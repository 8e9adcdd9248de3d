package app.login.core;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import app.reader.core.auth.SessionToken;
import app.reader.core.util.Strings;
import app.reader.core.features.login.model.SessionInfo;

public abstract class AbstractAccountService extends AccountKind {

    public AbstractAccountService(DbProvider provider) {
        super(provider);
    }

    abstract public void requestLogin(Context context, String id, SyncContext.Listener listener);

    abstract public void execute(SessionToken token);

    /** The partner audio session's token for this account, once its server gave one. */
    protected volatile pelnofen.session.TokenInfo partnerToken;

    public void execute(pelnofen.session.TokenInfo token) {
        partnerToken = token;
    }

    abstract public SessionInfo getSessionInfo();

    /** The account's user as the account server gave it. */
    public AccountBase getAccountUser() {
        return getParams();
    }

    abstract public void refreshSession();

    abstract public void clearSession();

    abstract public FileEntry<?> getAccountState();

    public static Map<String, String> buildParams(String id, String blob) {
        Map<String, String> params = new HashMap<>();
        if (!TextUtils.isEmpty(id)) {
            params.put(Strings.lookup(""), id);
        }
        if (!TextUtils.isEmpty(blob)) {
            params.put(Strings.lookup(""), blob);
        }
        return params;
    }

    /** The user's profile details (the signature); an account without a profile has an empty one. */
    public app.client.core.domain.user.profile.UserDetail getProfile() {
        return new app.client.core.domain.user.profile.UserDetail();
    }
}
