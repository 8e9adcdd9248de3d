package app.login.core;

import android.app.Activity;
import android.content.pm.PackageManager;

import app.client.core.domain.account.login.LoginActivityController;
import app.login.core.sync.EmptyCallback;

/**
 * The WeChat account: WeChat's app signs the user in ({@link LoginActivityController}'s flow). Where
 * WeChat is not installed, signing in with it fails; the account keeps no key.
 */
public class TokenStore extends AccountKind.Impl {
    static final String WECHAT_PACKAGE = "com.tencent.mm";

    public static boolean isWeChatInstalled(Activity activity) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent; that reads
            // as not installed.
            activity.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void start(Activity activity, final ResultCallback resultCallback) {
        // Each login flow gets a fresh random UUID. An EmptyCallback is passed because nobody
        // watches the flow's start or ready events.
        new LoginActivityController(this, java.util.UUID.randomUUID().toString(), new StatusCallback() {
            @Override
            public void onSuccess(Account2 account2) {
                resultCallback.onSuccess(account2);
            }

            @Override
            public void onFailure(Account2 account2, String reason) {
                resultCallback.onFailure(account2, reason);
            }
        }, new EmptyCallback()).start();
    }

    public static class Impl extends TokenStore {
    }
}
