package com.norlatix.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the wallet app's SDK (no registry serves it). There is no wallet app here: a
 * payment answers its fragment at once, as the wallet's screen would, with request code 424 and
 * the code 2 (cancelled).
 */
public class NorlatixFactory {
    private static NorlatixFactory sInstance;

    public static NorlatixFactory get(Activity activity, IAccountProvider provider) {
        if (sInstance == null) {
            sInstance = new NorlatixFactory();
        }
        return sInstance;
    }

    public static void release() {
        sInstance = null;
    }

    public void pay(final Fragment fragment, String orderInfo, Bundle extras) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                fragment.onActivityResult(424, Activity.RESULT_CANCELED, new Intent().putExtra("code", 2));
            }
        });
    }
}
