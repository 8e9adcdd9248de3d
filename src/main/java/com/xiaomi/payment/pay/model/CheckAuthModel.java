/*
 * Checks whether the current payment process is authorised and turns each server answer into one
 * callback on OnCheckAuthListener. checkAuth saves the process id and the listener, hands the
 * parameters to the auth task, and runs it on an IO thread with its callbacks on the main thread.
 * Success and plain errors come through the task listener. Account-frozen, process-expired,
 * password, SMS-code and bind-phone cases come through the registered error-code handler. That
 * handler reads mProcessId, so checkAuth must set it before subscribing.
 */
package com.xiaomi.payment.pay.model;

import android.content.Context;
import android.os.Bundle;

import com.norlatix.common.base.Model;
import com.norlatix.common.data.Session;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.exception.rxjava.ServerErrorCodeExceptionHandler;
import com.norlatix.common.task.rxjava.RxBaseErrorHandleTaskListener;
import com.xiaomi.payment.task.rxjava.RxBaseCheckAuthAndPayTask;
import com.xiaomi.payment.task.rxjava.RxCheckAuthTask;

import junit.framework.Assert;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CheckAuthModel extends Model {

    private RxCheckAuthTask mRxCheckAuthTask;
    private OnCheckAuthListener mOnCheckAuthListener;
    private String mProcessId;

    public CheckAuthModel(Session session) {
        super(session);

        if (mRxCheckAuthTask == null) {
            mRxCheckAuthTask = new RxCheckAuthTask(getContext(), getSession());
        }
    }

    /**
     * Later calls overwrite the saved listener and process id, so callbacks from an earlier check
     * that is still running report to the newest listener.
     */
    public void checkAuth(SortedParameter parameter, OnCheckAuthListener listener) {
        Assert.assertNotNull(parameter);
        Assert.assertNotNull(listener);

        mProcessId = parameter.getString("processId");
        mOnCheckAuthListener = listener;
        mRxCheckAuthTask.setParams(parameter);
        CheckAuthTaskListener checkAuthTaskListener = new CheckAuthTaskListener(getContext());
        checkAuthTaskListener.getDispatcher().register(new CheckAuthTaskServerErrorCodeExceptionHandler(getContext()));
        // The task runs on an IO thread, and all OnCheckAuthListener calls arrive on the main
        // thread.
        Observable.create(mRxCheckAuthTask).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(checkAuthTaskListener);
    }

    /**
     * Exactly one of these methods is called for each finished check, chosen by the listener and
     * the error handler below.
     */
    public interface OnCheckAuthListener {
        void onAuthCheckError(int errorCode, String desc, Throwable throwable);

        void onAuthCheckSuccess();

        void onAccountFrozen();

        void onProcessExpired();

        void onPasswordCheck();

        void onSMSCodeCheck(Bundle data);

        void onBindPhoneCheck(Bundle data);
    }

    private class CheckAuthTaskListener extends RxBaseErrorHandleTaskListener<RxBaseCheckAuthAndPayTask.Result> {

        public CheckAuthTaskListener(Context context) {
            super(context);
        }

        @Override
        protected void handleError(int errorCode, String desc, Throwable throwable) {
            mOnCheckAuthListener.onAuthCheckError(errorCode, desc, throwable);
        }

        @Override
        protected void handleSuccess(RxBaseCheckAuthAndPayTask.Result result) {
            mOnCheckAuthListener.onAuthCheckSuccess();
        }
    }

    private class CheckAuthTaskServerErrorCodeExceptionHandler extends ServerErrorCodeExceptionHandler {

        public CheckAuthTaskServerErrorCodeExceptionHandler(Context context) {
            super(context);
        }

        /**
         * Returning true marks the frozen-account case as handled, so the caller gets
         * onAccountFrozen.
         */
        @Override
        protected boolean handleAccountFrozenError() {
            mOnCheckAuthListener.onAccountFrozen();
            return true;
        }

        @Override
        protected boolean handleProcessExpiredError() {
            mOnCheckAuthListener.onProcessExpired();
            return true;
        }

        /**
         * 1985 asks for the password. 7001 and 7002 need more steps and pass a Bundle with the
         * process id, the error code, and either the phone number or the bind-phone URL from the
         * task result. Any other code returns false and is left to the rest of the error handling.
         */
        @Override
        protected boolean handleServerErrorCodeError(int errorCode, String desc, Object object) {
            if (errorCode == 1985) {
                mOnCheckAuthListener.onPasswordCheck();
                return true;
            } else if (errorCode == 7001) {
                Bundle bundle = new Bundle();
                bundle.putString("processId", mProcessId);
                // The object is cast to the task's result type, so the phone number is whatever
                // that result carried with the error.
                String phoneNum = ((RxBaseCheckAuthAndPayTask.Result) object).mPhoneNum;
                bundle.putString("payment_phone_num", phoneNum);
                bundle.putInt("payment_error", 7001);
                mOnCheckAuthListener.onSMSCodeCheck(bundle);
                return true;
            } else if (errorCode == 7002) {
                Bundle bundle = new Bundle();
                bundle.putString("processId", mProcessId);
                String bindPhoneUrl = ((RxBaseCheckAuthAndPayTask.Result) object).mBindPhoneUrl;
                bundle.putString("bindPhoneUrl", bindPhoneUrl);
                bundle.putInt("payment_error", 7002);
                mOnCheckAuthListener.onBindPhoneCheck(bundle);
                return true;
            }
            return false;
        }
    }
}
