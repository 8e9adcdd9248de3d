package com.umpay.huafubao;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

/**
 * Stand-in for the umpay SDK that charges by text message (no registry serves it). There is no
 * carrier service here: every payment answers that it failed.
 */
public class UpPay {
    private final UpPayListener mListener;

    public UpPay(Context context, UpPayListener listener) {
        mListener = listener;
    }

    public void init(Context context) {
    }

    public void payRequest(Map<String, String> order, boolean showResult, Activity activity) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mListener.onResult("1", "failed");
            }
        });
    }
}
