package com.xiaomi.payment.channel.model;

import android.os.Bundle;

/** Hears an order by text message: a bundle with "payment_class" asks for that screen next. */
public interface IMSGOrderListener {
    void onError(int errorCode, String errorMessage, Throwable error);

    void onSuccess(Bundle result);

    /**
     * Reports how far the order has got; cancelable says whether it may still be stopped.
     */
    void onProgress(int progress, boolean cancelable);
}
