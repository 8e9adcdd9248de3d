/*
 * Shows the wallet home and, when the home asks, loads the signed-in account off the main thread.
 * On success it builds a Session, stores it, passes it to the home's presenter and starts loading.
 * On failure it shows the error and closes.
 */
package com.xiaomi.payment.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.Toast;

import com.norlatix.common.account.AccountLoader;
import com.norlatix.common.account.UserAccountLoader;
import com.norlatix.common.base.BaseActivity;
import com.norlatix.common.data.Session;
import com.norlatix.common.exception.PaymentException;
import com.xiaomi.payment.PaymentApp;
import com.xiaomi.payment.homepage.MiliCenterFragment;
import com.xiaomi.payment.homepage.MiliCenterPresenter;

import java.util.concurrent.Callable;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * The wallet, reached by the action "com.xiaomi.action.VIEW_MILI_CENTER" in the app's own
 * package: hosts the wallet home. Without a session the home asks it to enter: it loads the
 * signed-in account, opens the session and lets the home load; no account closes the wallet.
 */
public class MiliCenterActivity extends BaseActivity implements IEntryProxy, EntryResultCallback {

    @Override
    protected void doPreCreate(Bundle savedInstanceState) {
        // PaymentApp is initialised with the application before the base class's pre-create runs;
        // keep this order.
        PaymentApp.init(getApplication());
        super.doPreCreate(savedInstanceState);
    }

    @Override
    protected void handleCreate(Bundle savedInstanceState) {
        super.handleCreate(savedInstanceState);
        // Adds the fragment only on a fresh start. After recreation the fragment manager restores
        // the home, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            initFragment(MiliCenterFragment.class, getIntent().getExtras(), null);
        }
    }

    @Override
    public void startEntryProcess(Bundle bundle) {
        final AccountLoader loader = new UserAccountLoader();
        // The account load runs on an io thread, and both callbacks are delivered on the main
        // thread, where showing a toast, touching fragments and finishing the activity belong.
        Observable.fromCallable(new Callable<AccountLoader>() {
            @Override
            public AccountLoader call() throws PaymentException {
                loader.load(getApplicationContext());
                return loader;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<AccountLoader>() {
                    @Override
                    public void call(AccountLoader accountLoader) {
                        onEntrySuccess(accountLoader);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // An error that is not a PaymentException is wrapped in one, so an error
                        // code and a summary string resource are always available.
                        PaymentException error = throwable instanceof PaymentException
                                ? (PaymentException) throwable : new PaymentException(throwable);
                        onEntryFailed(error.getErrorCode(), getString(error.getErrorSummaryRes()));
                    }
                });
    }

    @Override
    public void onEntryFailed(int errorCode, String errorMessage) {
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onEntrySuccess(AccountLoader accountLoader) {
        // The load can finish after the user has left; a finishing activity skips building the
        // session.
        if (isFinishing()) {
            return;
        }
        Session session = new Session(accountLoader);
        setSession(session);
        // The home is looked up in the content container. If it is not a MiliCenterFragment, the
        // session is still stored but no loading starts.
        Fragment home = getFragmentManager().findFragmentById(android.R.id.content);
        if (home instanceof MiliCenterFragment) {
            MiliCenterPresenter presenter = (MiliCenterPresenter) ((MiliCenterFragment) home).getPresenter();
            presenter.updateSession(session);
            presenter.startLoading();
        }
    }
}
