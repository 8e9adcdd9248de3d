/*
 * Runs RxRechargeTypeTask with the caller's parameters on an io thread and reports the outcome on
 * the main thread. RxBaseErrorHandleTaskListener sorts the outcome into a result or an error code
 * with a description, and the model passes each case to the listener unchanged. The model keeps no
 * state, so each call to getRechargeType runs its own task.
 */
package com.xiaomi.payment.ui.model;

import com.norlatix.common.base.Model;
import com.norlatix.common.data.Session;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.task.rxjava.RxBaseErrorHandleTaskListener;
import com.xiaomi.payment.task.rxjava.RxRechargeTypeTask;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/** Loads the ways to recharge that the server offers ("processId", "chargeFee", "channels"). */
public class RechargeTypeModel extends Model {

    public interface OnRechargeTypeListener {
        void onError(int errorCode, String description, Throwable throwable);

        void onSuccess(RxRechargeTypeTask.Result result);
    }

    public RechargeTypeModel(Session session) {
        super(session);
    }

    public void getRechargeType(SortedParameter parameter, final OnRechargeTypeListener listener) {
        RxRechargeTypeTask task = new RxRechargeTypeTask(getContext(), getSession());
        // The parameters are passed through unchanged, so the caller must supply everything the
        // task sends.
        task.setParams(parameter);
        // The task works on the io scheduler and both listener callbacks run on the main thread.
        Observable.create(task).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(new RxBaseErrorHandleTaskListener<RxRechargeTypeTask.Result>(getContext()) {
                    @Override
                    protected void handleSuccess(RxRechargeTypeTask.Result result) {
                        listener.onSuccess(result);
                    }

                    @Override
                    protected void handleError(int errorCode, String errorMessage, Throwable throwable) {
                        listener.onError(errorCode, errorMessage, throwable);
                    }
                });
    }
}
