/*
 * Runs one pay request on the io scheduler and reports through a listener: onPayProgress comes
 * synchronously, and success or error comes later on the main thread. Before the request, the
 * order price is stored in the session's memory storage under the process id.
 */
package com.xiaomi.payment.pay.model;

import android.os.Bundle;

import com.norlatix.common.base.Model;
import com.norlatix.common.data.Connection;
import com.norlatix.common.data.Session;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.exception.ServerErrorCodeException;
import com.norlatix.common.task.rxjava.RxBaseErrorHandleTaskListener;
import com.norlatix.common.task.rxjava.RxBasePaymentTask;
import com.xiaomi.payment.data.MibiConstants;

import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Pays the order of the process from what the payer chose. A paid order's bundle is the one of a
 * paid query: status 1, the result for the caller, result code 1004; the price is kept for the
 * result screen. An error carries the server's result, where it gave one.
 */
public class DoPayModel extends Model {

    /**
     * These are the callbacks of one doPay call; onPayProgress is called before the request
     * starts.
     */
    public interface IDoPayListener {
        void onPayProgress();

        void onDoPaySuccess(Bundle result);

        void onDoPayError(int errorCode, String errorMessage, String data);
    }

    public static class Result {
        public String mResult;
    }

    private static class PayTask extends RxBasePaymentTask<Result> {
        PayTask(Session session, android.content.Context context) {
            super(context, session, Result.class);
        }

        @Override
        protected Connection getConnection(SortedParameter parameter) {
            // The four key names given to createConnection are the keys of the parameter that the
            // pay request is built from.
            return createConnection(MibiConstants.getUrl("p/pay"), parameter, "processId",
                    "useGiftcard", "usePartnerGiftcard", "discountGiftcardId");
        }

        @Override
        protected void parseResultInSuccess(JSONObject json, Result result) {
            // optString gives an empty string, not null, when the answer has no result field.
            result.mResult = json.optString("result");
        }
    }

    public DoPayModel(Session session) {
        super(session);
    }

    /**
     * The parameter must hold processId, because it keys both the stored price and the success
     * bundle.
     */
    public void doPay(long orderPrice, SortedParameter parameter, final IDoPayListener listener) {
        final String processId = parameter.getString("processId");
        // The price is stored before the request runs and is never removed here, so it stays under
        // the process id whether the payment succeeds or fails.
        getSession().getMemoryStorage().put(processId, "price", orderPrice);
        PayTask task = new PayTask(getSession(), getContext());
        task.setParams(parameter);
        listener.onPayProgress();
        // observeOn puts the callbacks on the main thread and subscribeOn runs the task on the io
        // scheduler; in RxJava the position of subscribeOn in the chain doesn't change that.
        Observable.create(task).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(new RxBaseErrorHandleTaskListener<Result>(getContext()) {
                    @Override
                    protected void handleSuccess(Result result) {
                        Bundle bundle = new Bundle();
                        bundle.putString("processId", processId);
                        bundle.putInt("status", 1);
                        bundle.putString("result", result.mResult);
                        bundle.putInt("resultCode", 1004);
                        listener.onDoPaySuccess(bundle);
                    }

                    @Override
                    protected void handleError(int errorCode, String errorMessage, Throwable throwable) {
                        // Only a server error code carries a JSON answer to read from; for any
                        // other throwable, data is null.
                        String data = throwable instanceof ServerErrorCodeException
                                ? ((ServerErrorCodeException) throwable).getResult().optString("result") : null;
                        listener.onDoPayError(errorCode, errorMessage, data);
                    }
                });
    }
}
