package com.norlatix.common.exception.rxjava;

import android.content.Context;
import android.os.Bundle;

/** Takes one kind of error off a task listener, before the listener's own error handling. */
public abstract class ExceptionHandler {
    protected Context mContext;

    public ExceptionHandler(Context context) {
        mContext = context;
    }

    /** Whether the error is of this handler's kind. */
    protected abstract boolean accept(Throwable throwable);

    /** Handles the error (the bundle holds what the server said of it); true when done with it. */
    public abstract boolean handle(Throwable throwable, Bundle bundle, ExceptionDispatcher exceptionDispatcher);
}
