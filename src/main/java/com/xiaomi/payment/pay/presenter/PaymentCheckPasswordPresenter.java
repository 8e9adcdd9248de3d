/*
 * Signs the user in with a name and password inside an existing payment process, then checks auth
 * for that process and routes each outcome to the view. onInit reads the process id from the
 * arguments, which it asserts are present. startLogin runs the login task on an io thread and
 * delivers results to a listener on the main thread. Account errors pass through a handler
 * registered on that listener, which shows the login error. A login result code of zero leads to
 * the auth check, sent with the process id and, when returned, the mStsUrl value.
 */
package com.xiaomi.payment.pay.presenter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.norlatix.common.base.Presenter;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.decorator.AutoSave;
import com.norlatix.common.exception.rxjava.AccountExceptionHandler;
import com.norlatix.common.exception.rxjava.ExceptionDispatcher;
import com.norlatix.common.task.rxjava.RxBaseErrorHandleTaskListener;
import com.xiaomi.payment.pay.contract.PaymentCheckPasswordContract;
import com.xiaomi.payment.pay.model.CheckAuthModel;
import com.xiaomi.payment.task.rxjava.RxLoginTask;

import junit.framework.Assert;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PaymentCheckPasswordPresenter extends Presenter<PaymentCheckPasswordContract.View> implements
        PaymentCheckPasswordContract.Presenter {

    @AutoSave.AutoSavable
    private String mProcessId;

    private CheckAuthModel mCheckAuthModel;
    /**
     * Recreated on each startLogin call with that call's parameters.
     */
    private RxLoginTask mLoginTask;

    public PaymentCheckPasswordPresenter() {
        super(PaymentCheckPasswordContract.View.class);
    }

    @Override
    public void onInit(Bundle arguments) {
        super.onInit(arguments);
        handleArguments();
    }

    private void handleArguments() {
        Bundle arguments = getArguments();
        // Missing arguments fail here with an assertion error rather than later with a null
        // dereference.
        Assert.assertNotNull(arguments);
        mProcessId = arguments.getString("processId");
    }

    public void startLogin(Activity activity, String userName, String password) {
        SortedParameter sortedParameter = new SortedParameter();
        sortedParameter.add("processId", mProcessId);
        sortedParameter.add("userName", userName);
        sortedParameter.add("password", password);
        mLoginTask = new RxLoginTask(activity);
        mLoginTask.setParams(sortedParameter);

        LoginTaskListener taskListener = new LoginTaskListener(getContext());
        // Runs the base account handling first, then reads errcode and errDesc from the arguments
        // to show a login error, and returns true to report the error as handled.
        taskListener.getDispatcher().register(new AccountExceptionHandler(getContext()) {
            @Override
            public boolean handle(Throwable e, Bundle args, ExceptionDispatcher dispatcher) {
                super.handle(e, args, dispatcher);
                int errorCode = args.getInt("errcode");
                String errorDesc = args.getString("errDesc");
                getView().showLoginAccountError(errorCode, errorDesc);
                return true;
            }
        });
        Observable.create(mLoginTask).
                observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(taskListener);
    }

    private class LoginTaskListener extends RxBaseErrorHandleTaskListener<RxLoginTask.Result> {

        public LoginTaskListener(Context context) {
            super(context);
        }

        @Override
        protected void handleSuccess(RxLoginTask.Result result) {
            // Any nonzero result code is treated as a user cancel, not as an error.
            if (result.mResultCode == 0) {
                SortedParameter sortedParameter = new SortedParameter();
                sortedParameter.add("processId", mProcessId);
                // fullAuth is sent only when the login result has a non-empty mStsUrl; otherwise
                // the auth check gets just the process id.
                if (!TextUtils.isEmpty(result.mStsUrl)) {
                    sortedParameter.add("fullAuth", result.mStsUrl);
                }
                // A new model is built for each successful login.
                mCheckAuthModel = new CheckAuthModel(getSession());
                mCheckAuthModel.checkAuth(sortedParameter, new CheckAuthModel.OnCheckAuthListener() {
                    @Override
                    public void onPasswordCheck() {
                        getView().showPasswordError();
                    }

                    @Override
                    public void onBindPhoneCheck(Bundle bundle) {
                        // Bind-phone and SMS-code outcomes both go to the same view method, which
                        // receives the bundle unchanged.
                        getView().handleRiskResultReturn(bundle);
                    }

                    @Override
                    public void onSMSCodeCheck(Bundle bundle) {
                        getView().handleRiskResultReturn(bundle);
                    }

                    @Override
                    public void onAccountFrozen() {
                        getView().showAccountFrozen();
                    }

                    @Override
                    public void onAuthCheckSuccess() {
                        getView().handleCheckAuthSuccess();
                    }

                    @Override
                    public void onProcessExpired() {
                        getView().showProcessExpired();
                    }

                    @Override
                    public void onAuthCheckError(int errorCode, String errorMessage, Throwable e) {
                        getView().handleError(errorCode, errorMessage, e);
                    }
                });
            } else {
                getView().handleUserCanceled();
            }

        }

        @Override
        protected void handleError(int errorCode, String errorMessage, Throwable e) {
            // The throwable is dropped, so the view always receives null here.
            getView().handleError(errorCode, errorMessage, null);
        }
    }

}
