package com.xiaomi.payment;

import android.app.Application;

import com.norlatix.common.data.Client;

/** The payment SDK's hold on the app it runs in; its activities call {@link #init} first. */
public class PaymentApp {
    private static Application sApp;

    public static void init(Application app) {
        sApp = app;
        Client.init(app);
    }

    /**
     * Null until init has run.
     */
    public static Application getApp() {
        return sApp;
    }
}
