package app.core.reader.domain.account.oauth;

import android.content.Context;
import android.text.TextUtils;

/**
 * The user's Weibo binding: the access token that Weibo's sign-in gave, kept per key in the app's
 * preferences; none until the user binds Weibo.
 */
public class SinaAccount {
    /**
     * One shared instance; all state lives in the preferences, none in fields.
     */
    private static final SinaAccount instance = new SinaAccount();
    private static final String PREFS = "sina_account";

    public static SinaAccount getInstance() {
        return instance;
    }

    public boolean isBindAccessToken(Context context, String key) {
        // A key never set reads as empty, so it counts as unbound.
        return !TextUtils.isEmpty(getAccessToken(context, key));
    }

    public String getAccessToken(Context context, String key) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token_" + key, "");
    }

    public void setAccessToken(Context context, String key, String token, String userName) {
        // Token and name go in one edit, so they are kept or lost together; apply writes to disk
        // in the background.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("token_" + key, token)
                .putString("name_" + key, userName).apply();
    }

    public String getUserName(Context context, String key) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("name_" + key, "");
    }

    /** Told when a binding is dropped. */
    public interface UnbindCallback {
        void onOk();
    }

    /** Drops the provider's token here (the app's cloud keeps none). */
    public void unbindAccessToken(Context context, String key, UnbindCallback callback) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("token_" + key)
                .remove("name_" + key).apply();
        // The callback may be null; it runs at once, before the write reaches disk.
        if (callback != null) {
            callback.onOk();
        }
    }

    /** Whether the provider's token is kept in the app's cloud too: none is. */
    public boolean canAccessTokenSyncToCloud(String key) {
        return false;
    }

    public boolean hasLoginEvernote(Context context) {
        // Evernote's token is kept under its provider key in the same preferences.
        return isBindAccessToken(context, EvernoteService.PROVIDER);
    }
}
