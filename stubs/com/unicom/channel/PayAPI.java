package com.unicom.channel;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the unicom pay SDK that charges by text message (no registry serves it). There is
 * no carrier service here: every payment answers status 2, failed.
 */
public class PayAPI {
    private static final PayAPI sInstance = new PayAPI();

    public interface UnipayPayResultListener {
        void PayResult(String orderId, int status, String message);
    }

    public static PayAPI getInstances() {
        return sInstance;
    }

    public void initSDK(Activity activity) {
    }

    public void pay(Activity activity, String appId, String cpId, String channelId, String gameName,
            String company, String softCode, String props, String money, final String orderId,
            final UnipayPayResultListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.PayResult(orderId, 2, "failed");
            }
        });
    }
}
