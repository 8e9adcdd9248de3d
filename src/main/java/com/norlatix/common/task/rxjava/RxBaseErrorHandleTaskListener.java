/*
 * Subscriber base for payment tasks: onNext passes the result to handleSuccess, and onError turns
 * any error into a code and a display message, lets the handlers registered on this listener's own
 * dispatcher try it in registration order, and calls handleError only when none of them is done
 * with it.
 */
package com.norlatix.common.task.rxjava;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.norlatix.common.exception.PaymentException;
import com.norlatix.common.exception.ServerErrorCodeException;
import com.norlatix.common.exception.rxjava.ExceptionDispatcher;

import rx.Subscriber;

/**
 * Hears a payment task's observable: its result, or its error, which the dispatcher's handlers
 * may take first; an error they leave comes with its code and the message to show.
 */
public abstract class RxBaseErrorHandleTaskListener<R> extends Subscriber<R> {
    protected Context mContext;
    private final ExceptionDispatcher mDispatcher = new ExceptionDispatcher();

    public RxBaseErrorHandleTaskListener(Context context) {
        mContext = context;
    }

    public ExceptionDispatcher getDispatcher() {
        return mDispatcher;
    }

    @Override
    public void onNext(R result) {
        handleSuccess(result);
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable throwable) {
        // Filled before dispatch so handlers can read what the server said; for other errors it
        // starts empty and a handler such as the account one writes into it.
        Bundle bundle = new Bundle();
        int code;
        String message;
        if (throwable instanceof ServerErrorCodeException) {
            ServerErrorCodeException error = (ServerErrorCodeException) throwable;
            // The server's own code is used, not getErrorCode's 6: an 8000 with an empty
            // description gives the message "8000 : " followed by the server summary text.
            code = error.getServerErrorCode();
            bundle.putInt("errcode", code);
            String desc = error.getServerErrorDesc();
            if (!TextUtils.isEmpty(desc)) {
                bundle.putString("errDesc", desc);
            }
            message = code + " : " + (TextUtils.isEmpty(desc)
                    ? mContext.getString(com.norlatix.common.R.string.mibi_error_server_summary) : desc);
        } else if (throwable instanceof PaymentException) {
            PaymentException error = (PaymentException) throwable;
            code = error.getErrorCode();
            // The summary text followed by the full identifier, e.g. the network summary plus
            // "[NT3]".
            message = mContext.getString(error.getErrorSummaryRes()) + "[" + error.getFullIdentifier() + "]";
        } else {
            code = 1;
            message = mContext.getString(com.norlatix.common.R.string.mibi_error_common_summary);
        }
        if (!mDispatcher.dispatch(throwable, bundle)) {
            handleError(code, message, throwable);
        }
    }

    protected abstract void handleSuccess(R result);

    protected abstract void handleError(int errorCode, String errorMessage, Throwable throwable);
}
