package com.xiaomi.payment.pay.model;

import android.os.Bundle;

import com.norlatix.common.data.SortedParameter;

/** Checks an order with the server; its answer names the screen that pays it. */
public interface IOrderCheckModel {

    interface OnCheckAuthListener {
        /** The bundle holds the next screen ("fragment", "activity") and its arguments. */
        void onOrderCheckSuccess(Bundle bundle);

        void onError(int errorCode, String errorMessage, Bundle result);
    }

    /**
     * The answer arrives only through the listener, as one of its two calls.
     */
    void checkOrder(SortedParameter parameter, OnCheckAuthListener listener);
}
