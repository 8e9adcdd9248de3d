package app.login.core;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * The WeChat account: WeChat's app signs the user in. Where WeChat is not installed, signing in
 * with it fails at once; the account keeps no key.
 */
public class TokenStore extends AccountKind.Impl {
    static final String WECHAT_PACKAGE = "com.tencent.mm";

    public static boolean isWeChatInstalled(Activity activity) {
        try {
            activity.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** WeChat's app signs the user in; the SDK's stand-in has no app to answer, so only its absence ends it. */
    @Override
    public void start(Activity activity, ResultCallback resultCallback) {
        if (activity == null || !isWeChatInstalled(activity)) {
            resultCallback.onFailure(this, "");
        }
    }

    public static class Impl extends TokenStore {
    }
}
