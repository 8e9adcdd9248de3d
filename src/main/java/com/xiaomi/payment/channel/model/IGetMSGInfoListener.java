package com.xiaomi.payment.channel.model;

import android.os.Bundle;

/** Hears a carrier SDK's order by text message. */
public interface IGetMSGInfoListener {
    /**
     * errorCode and errorMessage describe the failure; error is the cause where one was thrown.
     */
    void onError(int errorCode, String errorMessage, Throwable error);

    void onSuccess(Bundle result);

    /**
     * Reports how far the order has got; cancelable says whether it may still be stopped.
     */
    void onProgress(int progress, boolean cancelable);
}
