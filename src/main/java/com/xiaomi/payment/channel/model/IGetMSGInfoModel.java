package com.xiaomi.payment.channel.model;

import android.app.Activity;

import com.norlatix.common.data.SortedParameter;

/** Gets a carrier's order by text message and hands it to the carrier's SDK. */
public interface IGetMSGInfoModel {
    /**
     * The outcome comes only through the listener, never as a return value.
     */
    void getMSGInfo(SortedParameter parameter, Activity activity, IGetMSGInfoListener listener);
}
