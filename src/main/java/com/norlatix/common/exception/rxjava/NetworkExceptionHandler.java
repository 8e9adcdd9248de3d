package com.norlatix.common.exception.rxjava;

import android.content.Context;
import android.os.Bundle;

import com.norlatix.common.exception.NetworkException;

/**
 * Takes the network errors. By itself it leaves them to the listener; a screen that shows them
 * its own way overrides {@link #handle}.
 */
public class NetworkExceptionHandler extends ExceptionHandler {

    public NetworkExceptionHandler(Context context) {
        super(context);
    }

    @Override
    protected boolean accept(Throwable throwable) {
        return throwable instanceof NetworkException;
    }

    @Override
    public boolean handle(Throwable throwable, Bundle bundle, ExceptionDispatcher exceptionDispatcher) {
        return false;
    }
}
