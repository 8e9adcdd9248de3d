package app.reader.core.features.login.model;

import android.text.TextUtils;

/** What an account's session is now: the user's id and token, empty while signed out. */
public class SessionInfo {
    public final String userId;
    public final String token;

    public SessionInfo(String userId, String token) {
        this.userId = userId;
        this.token = token;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(token);
    }
}
