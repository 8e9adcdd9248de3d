/*
 * Runs the start-payment check for a payment made without an account and turns a clean result into
 * a Bundle naming the screen to show next. checkOrder saves the process id, pay channel and
 * listener, then runs the task on an IO thread with its callbacks on the main thread. An inline
 * handler maps server codes 1986 and 1991 to result codes 7 and 13. A result carrying mResult is
 * reported as an error. Any other result goes to payForOrder, which reports success right away,
 * with no gift-card upload and no recharge step.
 */
package com.xiaomi.payment.pay.model;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.norlatix.common.base.Model;
import com.norlatix.common.data.Session;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.exception.rxjava.ServerErrorCodeExceptionHandler;
import com.norlatix.common.task.rxjava.RxBaseErrorHandleTaskListener;
import com.norlatix.common.ui.TranslucentActivity;
import com.xiaomi.payment.pay.noAccount.NoAccountPaymentOrderFragment;
import com.xiaomi.payment.pay.noAccount.autoPay.NoAccountAutoPayFragment;
import com.xiaomi.payment.task.rxjava.RxStartNoAccountPaymentTask;

import junit.framework.Assert;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NoAccountOrderCheckModel extends Model implements IOrderCheckModel {

    private RxStartNoAccountPaymentTask mRxCheckPaymentTask;
    private OnCheckAuthListener mOnCheckAuthListener;

    private String mProcessId;
    private String mOrderChannel;

    public NoAccountOrderCheckModel(Session session) {
        super(session);
        if (mRxCheckPaymentTask == null) {
            mRxCheckPaymentTask = new RxStartNoAccountPaymentTask(getContext(), getSession());
        }
    }

    /**
     * The whole task result goes in as "pay_type_result", so the receiver reads the pay types from
     * the same object that holds the fee.
     */
    private void payForOrder(final RxStartNoAccountPaymentTask.Result result) {
        final Bundle bundle = new Bundle();
        bundle.putSerializable("pay_type_result", result);
        bundle.putString("processId", mProcessId);
        bundle.putLong("price", result.mOrderFee);
        bundle.putString("payment_pay_channel", mOrderChannel);

        // An empty channel picks the order fragment and a non-empty one the auto-pay fragment;
        // both open in the translucent activity set below.
        bundle.putSerializable("fragment", TextUtils.isEmpty(mOrderChannel) ? NoAccountPaymentOrderFragment.class : NoAccountAutoPayFragment.class);
        bundle.putSerializable("activity", TranslucentActivity.class);

        mOnCheckAuthListener.onOrderCheckSuccess(bundle);
    }

    @Override
    public void checkOrder(SortedParameter parameter, OnCheckAuthListener onCheckAuthListener) {
        Assert.assertNotNull(parameter);
        Assert.assertNotNull(onCheckAuthListener);

        mProcessId = parameter.getString("processId");
        // Read again by payForOrder on the main thread after the task finishes, so it must be set
        // before subscribing.
        mOrderChannel = parameter.getString("payment_pay_channel");
        mOnCheckAuthListener = onCheckAuthListener;
        mRxCheckPaymentTask.setParams(parameter);
        NoAccountCheckPaymentTaskListener checkPaymentTaskListener = new NoAccountCheckPaymentTaskListener(getContext());
        // The mapping matches the account-based model: 1986 becomes 7, 1991 becomes 13, and other
        // codes return false and are left unhandled here.
        checkPaymentTaskListener.getDispatcher().register(new ServerErrorCodeExceptionHandler(getContext()) {
            @Override
            protected boolean handleServerErrorCodeError(int errorCode, String desc, Object o) {
                int resultCode = -1;
                // map server error codes to result codes for the listener
                switch (errorCode) {
                    case 1986:
                        resultCode = 7;
                        break;
                    case 1991:
                        resultCode = 13;
                        break;
                    default:
                        return false;
                }

                Bundle bundle = null;
                RxStartNoAccountPaymentTask.Result result = (RxStartNoAccountPaymentTask.Result) o;
                // The result's mResult is attached only when present; otherwise the listener gets
                // a null bundle.
                if (result.mResult != null) {
                    bundle = new Bundle();
                    bundle.putString("payment_payment_result", result.mResult);
                }
                mOnCheckAuthListener.onError(resultCode, desc, bundle);
                return true;
            }
        });
        // The work runs on an IO thread and the listener callbacks come back on the main thread.
        Observable.create(mRxCheckPaymentTask).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(checkPaymentTaskListener);
    }

    private class NoAccountCheckPaymentTaskListener extends RxBaseErrorHandleTaskListener<RxStartNoAccountPaymentTask.Result> {

        public NoAccountCheckPaymentTaskListener(Context context) {
            super(context);
        }

        @Override
        protected void handleError(int errorCode, String description, Throwable throwable) {
            mOnCheckAuthListener.onError(errorCode, description, new Bundle());
        }

        @Override
        protected void handleSuccess(RxStartNoAccountPaymentTask.Result result) {
            // A non-null mResult carries the server's final payment outcome, so it is sent on as
            // an error with its own code and description.
            if (result.mResult != null) {
                Bundle data = new Bundle();
                data.putString("payment_payment_result", result.mResult);
                mOnCheckAuthListener.onError(result.mResultErrorCode, result.mResultErrorDesc, data);
            } else {
                payForOrder(result);
            }
        }
    }
}
