package com.norlatix.common.exception.rxjava;

import android.os.Bundle;

import java.util.ArrayList;

/** Hands an error to the registered handlers of its kind, in order, until one is done with it. */
public class ExceptionDispatcher {
    private final ArrayList<ExceptionHandler> mHandlers = new ArrayList<ExceptionHandler>();

    public void register(ExceptionHandler handler) {
        // Handlers are tried in the order they are registered, so the more specific ones must be
        // registered first.
        mHandlers.add(handler);
    }

    public boolean dispatch(Throwable throwable, Bundle bundle) {
        for (ExceptionHandler handler : mHandlers) {
            // handle runs only for a handler that accepts. All handlers share one bundle, so later
            // handlers see what earlier ones put there. With no handler done the result is false,
            // and the listener handles the error.
            if (handler.accept(throwable) && handler.handle(throwable, bundle, this)) {
                return true;
            }
        }
        return false;
    }
}
