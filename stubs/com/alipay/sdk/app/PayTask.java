package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Stand-in for the Alipay SDK's payment (no registry serves it). There is no Alipay here: every
 * payment answers that the payer cancelled it (resultStatus 6001). Without an activity to show
 * its screen in, a payment cannot start and throws.
 */
public class PayTask {
    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    public String pay(String orderInfo, boolean showLoading) {
        if (activity == null) {
            throw new IllegalStateException("no activity to pay in");
        }
        return "resultStatus={6001};memo={cancelled};result={}";
    }
}
