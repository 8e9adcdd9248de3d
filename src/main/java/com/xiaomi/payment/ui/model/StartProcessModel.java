/*
 * Runs RxStartProcessTask on an io thread and reports the outcome to the listener on the main
 * thread. The task listener's exception dispatcher also holds a server error code handler. When
 * the server answers with code 1996, that handler reads the privacy fields from the result that
 * came with the error and calls onNoPrivacyRight. Other server codes and other failures reach
 * onError through the task listener. A successful start calls onSuccess with the result that holds
 * the new process id.
 */
package com.xiaomi.payment.ui.model;

import android.content.Context;

import com.norlatix.common.base.Model;
import com.norlatix.common.data.Session;
import com.norlatix.common.exception.rxjava.ServerErrorCodeExceptionHandler;
import com.norlatix.common.task.rxjava.RxBaseErrorHandleTaskListener;
import com.xiaomi.payment.task.rxjava.RxStartProcessTask;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Opens a payment process. The server's 1996 says the user has not agreed to the wallet's privacy
 * terms: the listener hears why and how to ask.
 */
public class StartProcessModel extends Model {

    public interface OnProcessStartListener {
        void onSuccess(RxStartProcessTask.Result result);

        void onError(int errorCode, String errorMessage, Throwable e);

        void onNoPrivacyRight(int desCode, String installParam);
    }

    public StartProcessModel(Session session) {
        super(session);
    }

    public void startProcess(final OnProcessStartListener listener) {
        RxBaseErrorHandleTaskListener<RxStartProcessTask.Result> taskListener =
                new RxBaseErrorHandleTaskListener<RxStartProcessTask.Result>(getContext()) {
                    @Override
                    protected void handleSuccess(RxStartProcessTask.Result result) {
                        listener.onSuccess(result);
                    }

                    @Override
                    protected void handleError(int errorCode, String errorMessage, Throwable throwable) {
                        listener.onError(errorCode, errorMessage, throwable);
                    }
                };
        // The handler is registered before the task is subscribed, so it is already in place when
        // the first error arrives.
        taskListener.getDispatcher().register(new ServerErrorCodeExceptionHandler(getContext()) {
            @Override
            protected boolean handleServerErrorCodeError(int errorCode, String desc, Object result) {
                // Returning false for any code other than 1996 leaves that error to the
                // dispatcher's other handling.
                if (errorCode != 1996) {
                    return false;
                }
                // Assumes the object that comes with a 1996 error is an RxStartProcessTask.Result;
                // its privacy description code and install parameter are passed on.
                RxStartProcessTask.Result process = (RxStartProcessTask.Result) result;
                listener.onNoPrivacyRight(process.mPrivacyDesCode, process.mInstallParam);
                return true;
            }
        });
        // The task needs no parameters: it is built from the context and session alone.
        Observable.create(new RxStartProcessTask(getContext(), getSession()))
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(taskListener);
    }
}
