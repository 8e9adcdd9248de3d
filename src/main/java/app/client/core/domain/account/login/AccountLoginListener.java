/*
 * Drives the system add-account step of a login. notifyResult asks AccountHelper to add an
 * account. run receives the AccountManager result and launches the returned Intent from the top
 * PayActivity with request code 1, and onActivityResult handles that result. On RESULT_OK it
 * reloads the helper and moves the owner to its G state once a non-null account is reported. Every
 * other path sets an empty message on the owner's LoginResult and enters that state: a cancelled
 * result, a null account, a missing intent, a top activity that is not a PayActivity, or any
 * exception.
 */
package app.client.core.domain.account.login;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.duokan.reader.DkApp;

import java.lang.ref.WeakReference;

import app.reader.core.util.Strings;
import app.account.visibility.AccountHelper;
import app.account.visibility.AccountManagerFacade;
import app.account.visibility.AccountManagerFacade.AccountListener;
import app.reader.core.lifecycle.PayActivity;

/**
 * 帐号登录流程
 */
public class AccountLoginListener implements AccountManagerCallback<Bundle>,
        PayActivity.ActivityResultListener, FeatureHost {
    /**
     * Held weakly so this listener does not keep the PayActivity alive while waiting for its
     * result.
     */
    private WeakReference<PayActivity> activityRef;
    private final LoadCallback owner;

    public AccountLoginListener(LoadCallback roomSession) {
        this.owner = roomSession;
    }

    private void removeListener() {
        if (this.activityRef != null && this.activityRef.get() != null) {
            this.activityRef.get().removeOnActivityResultListener(this);
        }
    }

    private void failLogin() {
        LoginResult result = this.owner.getResult();
        result.setMessage("");
        this.owner.setState(result);
    }

    @Override
    public void notifyResult() {
        AccountHelper.getInstance(DkApp.get().getApplicationContext(), true)
                .addAccountWithFeatures(Strings.decodeString(""), null, null, null, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any other request code are ignored and leave this listener registered.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                AccountManagerFacade accountHelper = AccountHelper.getInstance(DkApp.get()
                        .getApplicationContext(), true);
                accountHelper.reload();
                // The state change waits for the listener callback after reload, so a null account
                // reported there still fails the login.
                accountHelper.addListener(new AccountListener() {
                    @Override
                    public void onAccount(Account account) {
                        if (account != null) {
                            owner.setState(owner.getStateG());
                        } else {
                            failLogin();
                        }
                    }
                });
            } else {
                failLogin();
            }
            removeListener();
        }
    }

    @Override
    public void run(AccountManagerFuture<Bundle> future) {
        try {
            Bundle res = future.getResult();
            Intent intent = res.getParcelable(Strings.decodeString(""));
            Activity activity = DkApp.get().getTopActivity();
            if (intent != null && activity instanceof PayActivity) {
                PayActivity payActivity = (PayActivity) activity;
                this.activityRef = new WeakReference<>(payActivity);
                payActivity.addOnActivityResultListener(this);
                payActivity.startActivityForResult(intent, 1);
            } else {
                failLogin();
            }
        } catch (Throwable e) {
            // Detaching first stops a listener that was added before the exception from receiving
            // a later result.
            removeListener();
            failLogin();
        }
    }
}
