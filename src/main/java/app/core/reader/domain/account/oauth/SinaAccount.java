package app.core.reader.domain.account.oauth;

import android.content.Context;
import android.text.TextUtils;

/**
 * The user's Weibo binding: the access token that Weibo's sign-in gave, kept per key in the app's
 * preferences; none until the user binds Weibo.
 */
public class SinaAccount {
    private static final SinaAccount instance = new SinaAccount();
    private static final String PREFS = "sina_account";

    public static SinaAccount getInstance() {
        return instance;
    }

    public boolean isBindAccessToken(Context context, String key) {
        return !TextUtils.isEmpty(getAccessToken(context, key));
    }

    public String getAccessToken(Context context, String key) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token_" + key, "");
    }

    public void setAccessToken(Context context, String key, String token) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("token_" + key, token).apply();
    }
}
