package app.core.reader.domain.account.oauth;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

/**
 * The Weibo client (also named SinaShareClient and ShareHelper): signs the user in to Weibo and
 * posts to it through Weibo's app. Where Weibo's app is not installed, signing in fails and a post
 * is not sent. {@link #create} gives the client of a provider: Weibo's, or Evernote's.
 */
public class OauthHelper {
    static final String WEIBO_PACKAGE = "com.sina.weibo";
    /** Weibo's provider name; any other is Evernote's. */
    public static final String PROVIDER_WEIBO = "weibo";

    /**
     * Only "weibo" gives Weibo's client; any other name, null included, gives Evernote's.
     */
    public static OauthHelper create(Context context, String provider) {
        return PROVIDER_WEIBO.equals(provider) ? new OauthHelper(context) : new EvernoteService(context);
    }

    /** {@link OauthListener} under the name that the settings give it. */
    public interface OauthCallback extends OauthListener {
    }

    /** Told whether the user is signed in to the provider, with the user's details. */
    public interface QueryAccountCallback {
        void onQueryAccountOk(String... userInfo);

        void onQueryAccountError();
    }

    public interface OauthListener {
        void onGetUserNameFailed();

        void onOauthFailed(String message);

        void onOauthSuccess();
    }

    /** Told whether a kept note was deleted. */
    public interface DeleteCallback {
        void onDeleteOk();

        void onDeleteError();
    }

    public interface UpdateListener {
        void onUpdateOk();

        void onUpdateError();

        void onUpdateCancel();
    }

    final Context context;
    private boolean active;
    private boolean shareFinished;
    private UpdateListener pending;

    public OauthHelper(Context context) {
        this.context = context;
    }

    /** The package of the provider's app, which signs in and posts. */
    String getAppPackage() {
        return WEIBO_PACKAGE;
    }

    private boolean isWeiboInstalled() {
        try {
            context.getPackageManager().getPackageInfo(getAppPackage(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A new helper starts inactive, so sign-in and posting fail until this is called.
     */
    public void onActive() {
        active = true;
    }

    public void onDeactive() {
        active = false;
        pending = null;
    }

    /** Weibo's sign-in runs in Weibo's app; without it the sign-in fails at once. */
    public void oauth(OauthListener listener) {
        // Fails while inactive or without Weibo's app; otherwise this method calls the listener
        // with nothing.
        if (!active || !isWeiboInstalled()) {
            listener.onOauthFailed("");
        }
    }

    /** Posts the text (and picture, and link) to Weibo; without Weibo's app the post fails. */
    public void update(String text, Bitmap bitmap, String url, UpdateListener listener) {
        // Reset first so isShareFinish reads false while a post waits; the failure path sets it
        // back before telling the listener.
        shareFinished = false;
        if (!active || !isWeiboInstalled()) {
            shareFinished = true;
            listener.onUpdateError();
            return;
        }
        // Kept so updateShareCancel can tell it; onDeactive drops it, and a later cancel then
        // tells no one.
        pending = listener;
    }

    public boolean isShareFinish() {
        return shareFinished;
    }

    /** The user gave up waiting for a post. */
    public void updateShareCancel() {
        shareFinished = true;
        if (pending != null) {
            UpdateListener listener = pending;
            // Cleared before the call, so the listener hears of the cancel at most once, even if
            // it calls back in.
            pending = null;
            listener.onUpdateCancel();
        }
    }
}
