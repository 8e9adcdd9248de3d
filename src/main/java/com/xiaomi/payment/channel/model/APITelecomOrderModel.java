/*
 * Sends an order message by SMS through RxSendSMSTask and reports the outcome to an
 * IMSGOrderListener. doStartOrder reads the message text and destination number from the
 * parameters, stores the listener, and subscribes a SendMSGTaskListener to the task. That inner
 * listener and handleSMSSuccess both report through the same stored listener. Progress is switched
 * on when the subscription starts and off before either a success or an error is forwarded, so
 * results come only from this subscription and doMSGOrderResult has nothing to do.
 */
package com.xiaomi.payment.channel.model;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.norlatix.common.base.Model;
import com.norlatix.common.data.Session;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.task.rxjava.RxBaseErrorHandleTaskListener;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.task.rxjava.RxSendSMSTask;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

public class APITelecomOrderModel extends Model implements IMSGOrderModel {

    /**
     * Replaced on each doStartOrder call; every progress, success and error report goes to it.
     */
    private IMSGOrderListener mAPITelecomListener;

    private RxSendSMSTask<RxSendSMSTask.Result> mSendSMSTask;

    private String mMSGContent;
    private String mMSGNumber;

    public APITelecomOrderModel(Session session) {
        super(session);
    }

    @Override
    public void doStartOrder(SortedParameter params, Activity activity, final IMSGOrderListener listener) {

        mMSGContent = params.getString("message_content");
        mMSGNumber = params.getString("sender_number");;

        mAPITelecomListener = listener;

        // Created on the first call only and kept for later calls on this model.
        if (mSendSMSTask == null) {
            mSendSMSTask = new RxSendSMSTask<>(getContext(),
                    mMSGNumber, mMSGContent, "com.xiaomi.payment.telecom",
                    RxSendSMSTask.Result.class);
        }

        SendMSGTaskListener taskListener = new SendMSGTaskListener(getContext());

        // The task runs on the IO scheduler because the subscribeOn nearest the source takes
        // effect, results are observed on the main thread, and the later subscribeOn runs the
        // doOnSubscribe progress call on the main thread.
        Observable.create(mSendSMSTask).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        mAPITelecomListener.onProgress(0, true);
                    }
                }).subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(taskListener);

    }

    @Override
    public void doMSGOrderResult(int requestCode, int resultType, Bundle intent) {
        // no result return.
    }

    /**
     * Turns the task's result code into one listener call: -1 is success with an empty Bundle,
     * while 101, 102, 104/105 and all other codes each get their own localized message. Codes 104
     * and 105 report error code 2 and the rest report 11, so 105 yields onError(2, parameter-error
     * text, null).
     */
    private void handleSMSSuccess(RxSendSMSTask.Result result) {
        switch (result.mResultCode) {
            case -1:
                mAPITelecomListener.onSuccess(new Bundle());
                break;
            case 101:
                String message3 = getContext().getResources().getString(R.string.mibi_msg_send_no_sim_error);
                mAPITelecomListener.onError(11, message3, null);
                break;
            // 没有网络的情况
            case 102:
                String message4 = getContext().getResources().getString(R.string.mibi_msg_send_no_net_error);
                mAPITelecomListener.onError(11, message4, null);
                break;
            case 104:
            case 105:
                String message1 = getContext().getResources().getString(R.string.mibi_msg_send_parameter_error);
                mAPITelecomListener.onError(2, message1, null);
                break;
            default:
                // 电信返回的通用错误，各种错误
                String message2 = getContext().getResources().getString(R.string.mibi_msg_send_send_fail_error);
                mAPITelecomListener.onError(11, message2, null);
                break;
        }
    }

    private class SendMSGTaskListener extends RxBaseErrorHandleTaskListener<RxSendSMSTask.Result> {

        public SendMSGTaskListener(Context context) {
            super(context);
        }

        /**
         * Progress is hidden before forwarding so the loading state started at subscription is
         * cleared on the error path too.
         */
        @Override
        protected void handleError(int errorCode, String description, Throwable throwable) {
            mAPITelecomListener.onProgress(0, false);
            mAPITelecomListener.onError(errorCode, description, throwable);
        }

        @Override
        protected void handleSuccess(RxSendSMSTask.Result result) {
            mAPITelecomListener.onProgress(0, false);
            handleSMSSuccess(result);
        }
    }
}
