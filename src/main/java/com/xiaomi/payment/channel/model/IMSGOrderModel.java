package com.xiaomi.payment.channel.model;

import android.app.Activity;
import android.os.Bundle;

import com.norlatix.common.data.SortedParameter;

/** Sends a carrier's order of a recharge by text message. */
public interface IMSGOrderModel {
    void doStartOrder(SortedParameter parameter, Activity activity, IMSGOrderListener listener);

    /**
     * Passes on the answer of a screen that the order opened, as the activity received it.
     */
    void doMSGOrderResult(int requestCode, int resultCode, Bundle result);
}
