package com.norlatix.common.exception.rxjava;

import android.content.Context;
import android.os.Bundle;

import com.norlatix.common.exception.AccountException;

/**
 * Takes the account errors: it puts the error's code and what to show of it into the bundle
 * ("errcode", "errDesc") and leaves the error to the listener; a screen that shows it its own way
 * overrides {@link #handle}.
 */
public class AccountExceptionHandler extends ExceptionHandler {

    public AccountExceptionHandler(Context context) {
        super(context);
    }

    @Override
    protected boolean accept(Throwable throwable) {
        return throwable instanceof AccountException;
    }

    @Override
    public boolean handle(Throwable throwable, Bundle bundle, ExceptionDispatcher exceptionDispatcher) {
        AccountException error = (AccountException) throwable;
        // Overwrites any "errcode" already in the bundle with the error's SDK code.
        bundle.putInt("errcode", error.getErrorCode());
        Throwable cause = error.getCause();
        // Prefers the cause's message; with no cause or no message it uses the summary text.
        bundle.putString("errDesc", cause != null && cause.getMessage() != null
                ? cause.getMessage() : mContext.getString(error.getErrorSummaryRes()));
        // False keeps the dispatch going, so later handlers and then the listener still get the
        // error.
        return false;
    }
}
