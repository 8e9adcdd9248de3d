package com.norlatix.common.exception.rxjava;

import android.content.Context;
import android.os.Bundle;

import com.norlatix.common.exception.ServerErrorCodeException;

/**
 * Takes the server's error codes: a frozen account (1993) and an expired process (8000) have
 * their own hooks, any other code goes to {@link #handleServerErrorCodeError} with the task's
 * result as far as the answer filled it. A hook that returns false leaves the error to the
 * listener.
 */
public class ServerErrorCodeExceptionHandler extends ExceptionHandler {

    public ServerErrorCodeExceptionHandler(Context context) {
        super(context);
    }

    @Override
    protected boolean accept(Throwable throwable) {
        return throwable instanceof ServerErrorCodeException;
    }

    @Override
    public boolean handle(Throwable throwable, Bundle bundle, ExceptionDispatcher exceptionDispatcher) {
        ServerErrorCodeException error = (ServerErrorCodeException) throwable;
        int code = error.getServerErrorCode();
        // These two codes are checked first, so they never reach handleServerErrorCodeError.
        if (code == 1993) {
            return handleAccountFrozenError();
        }
        if (code == 8000) {
            return handleProcessExpiredError();
        }
        return handleServerErrorCodeError(code, error.getServerErrorDesc(), error.getTaskResult());
    }

    protected boolean handleAccountFrozenError() {
        return false;
    }

    protected boolean handleProcessExpiredError() {
        return false;
    }

    /**
     * The result is what parseResultInError filled before the throw, or null when no result was
     * set.
     */
    protected boolean handleServerErrorCodeError(int errorCode, String desc, Object result) {
        return false;
    }
}
