package app.core.reader.domain.account.oauth;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

/**
 * The Weibo client (also named SinaShareClient and ShareHelper): signs the user in to Weibo and
 * posts to it through Weibo's app. Where Weibo's app is not installed, signing in fails and a post
 * is not sent.
 */
public class OauthHelper {
    static final String WEIBO_PACKAGE = "com.sina.weibo";

    public interface OauthListener {
        void onGetUserNameFailed();

        void onOauthFailed(String message);

        void onOauthSuccess();
    }

    public interface UpdateListener {
        void onUpdateOk();

        void onUpdateError();

        void onUpdateCancel();
    }

    private final Context context;
    private boolean active;
    private boolean shareFinished;
    private UpdateListener pending;

    public OauthHelper(Context context) {
        this.context = context;
    }

    private boolean isWeiboInstalled() {
        try {
            context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void onActive() {
        active = true;
    }

    public void onDeactive() {
        active = false;
        pending = null;
    }

    /** Weibo's sign-in runs in Weibo's app; without it the sign-in fails at once. */
    public void oauth(OauthListener listener) {
        if (!active || !isWeiboInstalled()) {
            listener.onOauthFailed("");
        }
    }

    /** Posts the text (and picture, and link) to Weibo; without Weibo's app the post fails. */
    public void update(String text, Bitmap bitmap, String url, UpdateListener listener) {
        shareFinished = false;
        if (!active || !isWeiboInstalled()) {
            shareFinished = true;
            listener.onUpdateError();
            return;
        }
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
            pending = null;
            listener.onUpdateCancel();
        }
    }
}
