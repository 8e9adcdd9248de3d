package app.reader.core.features.login.model;

import android.text.TextUtils;

import app.client.core.domain.account.UserInfo;
import app.client.core.domain.user.profile.UserDetail;

/** What an account's session is now: the user's id and token, empty while signed out. */
public class SessionInfo {
    public final String userId;
    public final String token;
    /** The user's profile (id, nick name, icon) and its details (the signature). */
    public UserInfo user = new UserInfo();
    public UserDetail extra = new UserDetail();

    /**
     * Either value may be empty or null; isValid tells whether the session is signed in.
     */
    public SessionInfo(String userId, String token) {
        this.userId = userId;
        this.token = token;
    }

    public boolean isValid() {
        // Both are needed, and TextUtils.isEmpty counts a null as empty.
        return !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(token);
    }
}
