/*
 * Runs RxUpdateDomainTask with the caller's parameters on an io thread and reports the outcome to
 * the listener on the main thread. RxBaseErrorHandleTaskListener sorts the outcome into success or
 * an error code with a message, and the model passes each case to the listener unchanged. The
 * model keeps no state, so each call to startUpdate runs its own task.
 */
package com.xiaomi.payment.ui.fragment.commonModel;

import com.norlatix.common.base.Model;
import com.norlatix.common.data.Session;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.task.rxjava.RxBaseErrorHandleTaskListener;
import com.xiaomi.payment.task.rxjava.RxUpdateDomainTask;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/** Asks the server to serve an order's payment before its process opens. */
public class UpdateDomainModel extends Model {

    public interface OnUpdateDomainListener {
        void onError(int errorCode, String errorMessage, Throwable e);

        void onSuccess(RxUpdateDomainTask.Result result);
    }

    public UpdateDomainModel(Session session) {
        super(session);
    }

    public void startUpdate(SortedParameter parameter, final OnUpdateDomainListener listener) {
        // A new task is built on each call, from this model's context and session.
        RxUpdateDomainTask task = new RxUpdateDomainTask(getContext(), getSession());
        task.setParams(parameter);
        // subscribeOn puts the task's work on the io scheduler, and observeOn delivers both
        // callbacks on the main thread, so the listener may touch views.
        Observable.create(task).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(new RxBaseErrorHandleTaskListener<RxUpdateDomainTask.Result>(getContext()) {
                    @Override
                    protected void handleSuccess(RxUpdateDomainTask.Result result) {
                        listener.onSuccess(result);
                    }

                    @Override
                    protected void handleError(int errorCode, String errorMessage, Throwable throwable) {
                        listener.onError(errorCode, errorMessage, throwable);
                    }
                });
    }
}
